package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.True;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Models a team of players, keeping track of its score, timing, position and found treasures.
 */
public class Team implements Comparable<Team>, Serializable {
	/**
	 * Serialized form is written by writeObject and readObject, so field changes must keep both in
	 * the same order.
	 */
	private static final long serialVersionUID = 6454111682917171093L;

	// Unique key for team to be used in internally for looking up teams.
	private String mId;
	// User-provided name for identifying team members.
	private String mName;
	// Playing solo mode means the team doesn't consist of multiple players with unique names, but
	// rather a single player.
	private boolean mIsFinished;
	private boolean mPlayingSolo;
	private Set<Integer> mFoundTreasures = new HashSet<Integer>();

	// Position of the team.
	private Coordinate mPosition;
	// Score earned throughout the game.
	private int mEarnedScore;
	// Adjustment added to the earned score.
	private int mScoreAdjustment;
	// Time when the team started the game.
	private long mStartTime;
	// Duration of the team in the game.
	private int mDuration;
	// Time penalty loaded from server
	private int mTimePenalty;


	public Team() {
	}

	public Team(PListDict team) {
		mId = team.getConfiguration("id").getValue();
		update(team);
	}

	public Team(String id, String name, boolean playingSolo) {
		mId = id;
		mName = name;
		mPlayingSolo = playingSolo;
	}

    /**
     * Start time, duration and time penalty are not written and come back as zero after reading.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(mId);
        out.writeObject(mName);
        if (mPosition != null) {
            out.writeDouble(mPosition.latitude);
            out.writeDouble(mPosition.longitude);
		} else {
            // A missing position is written as 0,0, which readObject turns back into null.
            out.writeDouble(0);
            out.writeDouble(0);
        }
        out.writeInt(mEarnedScore);
        out.writeInt(mScoreAdjustment);
        out.writeBoolean(mIsFinished);
        out.writeBoolean(mPlayingSolo);
        out.writeObject(mFoundTreasures);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        mId = (String) in.readObject();
        mName = (String) in.readObject();
        double lat = in.readDouble();
        double lon = in.readDouble();
        // A real position at exactly 0,0 also comes back as null.
        if (lat != 0 || lon != 0) {
            mPosition = new Coordinate(lat, lon);
        }
        mEarnedScore = in.readInt();
        mScoreAdjustment = in.readInt();
        mIsFinished = in.readBoolean();
        mPlayingSolo = in.readBoolean();
        // The found set is read back without a type check.
        mFoundTreasures = (Set<Integer>) in.readObject();
    }

	public void update(PListDict team) {
		if (team.containsKey("name")) {
			mName = team.getConfiguration("name").getValue();
		}
		// A missing score or adjustment keeps the value already held.
		mEarnedScore = PListUtils.getIntWithDefault(team, "score", mEarnedScore);
		mScoreAdjustment = PListUtils.getIntWithDefault(team, "score_adjustment", mScoreAdjustment);
		if (team.containsKey("latitude") && team.containsKey("longitude")) {
			try {
				// Latitude and longitude are parsed as float, which loses precision beyond about
				// seven digits.
				mPosition = new Coordinate(Float.parseFloat(team.getConfiguration("latitude").getValue()),
						Float.parseFloat(team.getConfiguration("longitude").getValue()));
			} catch (NumberFormatException ex) {
				mPosition = null;
			}
		}
		if (team.containsKey("has_finished")) {
			// Only the exact string "True" counts as finished; any other value clears the flag.
			mIsFinished = team.getConfiguration("has_finished").getValue().equals("True");
		}
		if (team.containsKey("playing_solo")) {
            mPlayingSolo = team.getConfigurationObject("playing_solo") instanceof True;
		}
	}

	/** Unique id of team. */
	public String getId() { return mId; }
	public void setId(String id) { mId = id; }

	/** Name of team. */
	public String getName() { return mName;	}
	public void setName(String name) { mName = name; }

	/** Location of team. */
	public Coordinate getPosition() { return mPosition;	}
	public void setPosition(Coordinate position) { mPosition = position; }

	/** Score of the team, including adjustments. */
	public int getScore() { return mEarnedScore + mScoreAdjustment;	}
	/** Earned score, excluding adjustments.	 */
	public int getEarnedScore() { return mEarnedScore; }

    public long getStartTime() { return mStartTime; }
    
    /**
     * Only the first non-zero start time sticks; later calls are ignored until it is zero again.
     */
    public void setStartTime(long startTime) {
    	if (mStartTime == 0) {
    		mStartTime = startTime;
    	}
    }

    /**
     * Like the start time, the duration is set once and later calls are ignored while it is
     * non-zero.
     */
    public void setDuration(int dur) {
    	if(mDuration == 0) {
    		mDuration = dur;
    	}
    }
    
    public int getDuration(){
    	return mDuration;
    }    
    
    public int getTimePenalty(){
    	return mTimePenalty;
    }

    public void setTimePenalty(int time)
    {
    	mTimePenalty = time;
    }
	/** Set earned score. */
	public void setEarnedScore(int score) {
		mEarnedScore = score;
	}

	/** Adds the given points to the earned score. */
	public void scoreEarned(int points) {
		mEarnedScore += points;
	}

	/**
	 * Set user adjusted score to a set value.
	 */
	public void setScoreAdjustment(int scoreAdjustment) {
		mScoreAdjustment = scoreAdjustment;
	}

	/** Can be negative. */
	public int getScoreAdjustment() { return mScoreAdjustment; }

	/** Updates this team's score, timing, found treasures and finished state from server data. */
	public void updateMyTeamFromServer(PListDict team) {
		mEarnedScore = PListUtils.getIntWithDefault(team, "score", mEarnedScore);
		mScoreAdjustment = PListUtils.getIntWithDefault(team, "score_adjustment", mScoreAdjustment);
		mDuration = PListUtils.getIntWithDefault(team, "game_duration", mDuration);
		mTimePenalty = PListUtils.getIntWithDefault(team, "time_penalty", mTimePenalty);
		if (team.containsKey("start_time")) {
			try {
				// The server start time replaces any value set earlier, unlike setStartTime.
				mStartTime = Long.parseLong(team.getConfiguration("start_time").getValue());
			} catch (NumberFormatException ex) {
				// Keep the previous start time.
			}
		}

		if (team.containsKey("found_treasures")) {
			PListArray treasures = team.getConfigurationArray("found_treasures");
			// Found treasures are only added, never removed, so a server list that shrinks leaves
			// old ids in place.
			for (int i = 0; i < treasures.size(); ++i) {
				PListDict treasureDict = (PListDict) treasures.get(i);
				mFoundTreasures.add(treasureDict.getConfigurationInteger("id").getValue());
			}
		}
		if (team.containsKey("has_finished")) {
			mIsFinished = team.getConfiguration("has_finished").getValue().equals("True");
		}
	}

	public boolean isFinished() { return mIsFinished; }
	public void setFinished(boolean isFinished) {this.mIsFinished = isFinished;	}

	public boolean isPlayingSolo() { return mPlayingSolo; }
	public void setPlayingSolo(boolean playingSolo) { mPlayingSolo = playingSolo; }

	public Set<Integer> getFoundTreasures()
	{
		// The set is returned directly, so changes by callers alter this team.
		return mFoundTreasures;
	}

	/** Orders teams by earned score, highest first, then by id. */
	@Override
	public int compareTo(Team team) {
		// Only earned score is compared, so adjustments do not change the order.
		if (this.mEarnedScore < team.mEarnedScore) {
			return 1;
		} else if (this.mEarnedScore > team.mEarnedScore) {
			return -1;
		} else {
			// A team with a null id throws here when scores tie.
			return this.mId.compareTo(team.mId);
		}
	}
}
