/*
 * Builds one game from a plist dictionary. The constructor reads the id and the boolean flags,
 * then builds the treasures, then the routes, and finally stores the team map. initTreasures must
 * run before initRoutes, because routes find their end treasures by waypoint id in mTreasures and
 * remove targets from mIsolatedTreasures. The team map is shared state: updateTeams merges server
 * data into it, and getTeams exposes a read-only view of it.
 */
package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.True;
import com.cynovik.sdk.core.model.GameInterface;
import com.cynovik.sdk.core.model.Guide;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class Game extends Guide implements GameInterface {
	private static final String PLIST_KEY_TREASURES = "waypoints";
	private static final String PLIST_KEY_LOCALE_CODE = "language_code";

	private static final String PLIST_KEY_IS_TEST = "is_test";
	private static final String PLIST_KEY_ROUTES = "waypoint_routes";
	private static final String PLIST_KEY_START_ROUTES = "start_routes";

	private static final String PLIST_KEY_FROM_WAYPOINT = "from_waypoint";
	private static final String PLIST_KEY_TO_WAYPOINT = "to_waypoint";

    private static final String NAME_BACKGROUND_LOCATION_SERVICE = "background_location_service";
    private static final String NAME_USE_TIMER = "use_timer";

    private boolean mBackgroundLocationService = false;
	private boolean mOffline;
	private boolean mUseTimer;
    private boolean mUseOnlineScoreboard;

    private String mId;

	private boolean mIsTest;

	// This  map is sorted by the treasure id string.
	private Map<String, Treasure> mTreasures;
	// These are treasures that don't have any routes leading into them.
	private HashSet<Treasure> mIsolatedTreasures;
    private Map<String, Team> mTeams;
	private GameRoute mStartRoute;

	/**
	 * mTeams keeps the caller's map itself rather than a copy, so later updateTeams calls change
	 * that same map.
	 */
	public Game(PListDict dict, boolean offline, Map<String, Team> teamList) {
		super(dict.getConfiguration("id").getValue(), dict);
        mId = dict.getConfiguration("id").getValue();
		mOffline = offline;
		// A flag turns on only when the stored object is a True instance; any other object, or
		// null, leaves the field false.
		if (dict.getConfigurationObject(PLIST_KEY_IS_TEST) instanceof True) {
			mIsTest = true;
		}
        if (dict.getConfigurationObject(NAME_BACKGROUND_LOCATION_SERVICE) instanceof True) {
            mBackgroundLocationService = true;
        }
        if (dict.getConfigurationObject(NAME_USE_TIMER) instanceof True) {
            mUseTimer = true;
        }
        if (dict.getConfigurationObject("use_online_scoreboard") instanceof True) {
            mUseOnlineScoreboard = true;
        }
        initTreasures(dict);
        initRoutes(dict);
        mTeams = teamList;
	}

	public Game(PListDict dict, PListArray teamList) {
        // Used for online play: offline is false and the team map is built from the plist array.
        this(dict, false, getTeams(teamList));
	}

    public Game(PListDict dict, Team myTeam) {
        // Pass true for offline, initialize empty map for teams.
        this(dict, true, new HashMap<String, Team>());
        // This runs after this(...), so mTeams is already the new empty HashMap and the game
        // starts with only the player's team.
        mTeams.put(myTeam.getId(), myTeam);
    }

    /**
     * Each element is cast to PListDict and keyed by its id. If two entries share an id, the later
     * one replaces the earlier. A null or empty array gives an empty map.
     */
    public static HashMap<String, Team> getTeams(PListArray teamList) {
        HashMap<String, Team> teams = new HashMap<String, Team>();
        if (teamList != null && teamList.size() != 0) {
            for (int i = 0; i < teamList.size(); i++) {
                Team team = new Team((PListDict) teamList.get(i));
                teams.put(team.getId(), team);
            }
        }
        return teams;
    }



	public boolean useBackgroundLocationService() {
		return mBackgroundLocationService;
	}

    @Override
    public boolean useTimer() {
        return mUseTimer;
    }

    @Override
    public boolean isOffline() {
        return mOffline;
    }

    @Override
    protected File getGuideRoot() {
		return LfyResource.getGuideFiles(mId, getLocaleCode(), "");
    }

    @Override
    public void updateTeams(Map<String, Team> teamList) {
        // Teams with a matching id are replaced and all other teams are kept, so no team is ever
        // removed here.
        mTeams.putAll(teamList);
    }

    @Override
    public void updateTeams(PListArray teamList, String myTeamId) {
        // Delegates to the static form, passing this game's own team map.
        updateTeams(mTeams, teamList, myTeamId);
    }

    /**
     * The player's own team takes the full server state, including timing and found treasures;
     * other teams only take name, score, position and flags. Indoor games keep their teams the
     * same way.
     */
    public static void updateTeams(Map<String, Team> teams, PListArray teamList, String myTeamId) {
        // Updates the games teams based on a list of teams and the id of your team
        int length = teamList.size();
        // Teams missing from teamList stay unchanged, and ids not seen before are added.
        for (int i = 0; i < length; ++i) {
            PListDict teamDict = (PListDict) teamList.get(i);
            String teamId = teamDict.getConfiguration("id").getValue();
            // The id match ignores case, while teams lookups that follow are case sensitive.
            if (StringUtils.equalsIgnoreCase(teamId, myTeamId)) {
                // An existing own team gets updateMyTeamFromServer. A new one is built through
                // Team(dict), which only applies update(), so its timing and found treasures
                // arrive on the next call.
                if (teams.containsKey(teamId)) {
                    teams.get(teamId).updateMyTeamFromServer(teamDict);
                } else {
                    teams.put(teamId, new Team(teamDict));
                }
            } else {
                if (!teams.containsKey(teamId)) {
                    Team team = new Team(teamDict);
                    teams.put(teamId, team);
                } else {
                    teams.get(teamId).update(teamDict);
                }
            }
        }
    }

    @Override
	public String getId() {
		return mId;
	}

    public boolean isTestGame() {
        return mIsTest;
    }

    @Override
	public String getLocale() {
		return getLocaleCode();
	}

	public Map<String, Treasure> getTreasures() {
		return mTreasures;
	}

    @Override
    public boolean isIndoor() {
        return false;
    }

    @Override
    public Map<String, Team> getTeams() {
        // Unmodifiable view of the teams.
		return Collections.unmodifiableMap(mTeams);
	}

	@Override
	public Treasure getTreasure(String id) {
		// A TreeMap with natural ordering throws on a null key, so a null id returns null before
		// the map is read.
		return id != null ? mTreasures.get(id) : null;
	}

    @Override
    public int getTreasureCount() {
        return mTreasures.size();
    }

	public boolean useOnlineScoreboard() {
		return mUseOnlineScoreboard;
	}

	public GameRoute getStartRoute() {
		return mStartRoute;
	}

	public HashSet<Treasure> getIsolatedTreasures() {
		return mIsolatedTreasures;
	}

	private void initTreasures(PListDict dict) {
		PListArray data = dict.getConfigurationArray(PLIST_KEY_TREASURES);
		int length = data.size();
		// Because keys are compared as strings, "10" sorts before "9".
		mTreasures = new TreeMap<String, Treasure>();
		mIsolatedTreasures = new HashSet<Treasure>();
		for (int i = 0; i < length; ++i) {
			Treasure treasure = new Treasure(mId, getLocaleCode(), (PListDict) data.get(i));
			// If an id repeats, the later treasure replaces the earlier one in the map.
			mTreasures.put(treasure.getId(), treasure);
			// Tentatively assume the treasure is isolated until we see a route leading into it.
			mIsolatedTreasures.add(treasure);
		}
	}

	private void initRoutes(PListDict dict) {
		PListArray routes = dict.getConfigurationArray(PLIST_KEY_ROUTES);
		// Routes are optional. Without them, every treasure stays in the isolated set.
		if (routes != null) {
			int length = routes.size();
			for (int i = 0; i < length; ++i) {
				GameRoute route;
				Treasure treasureFrom, treasureTo;
				PListDict routeDict = (PListDict) routes.get(i);
				// Both ends are looked up by waypoint id string in the treasure map that
				// initTreasures just filled.
				treasureFrom = mTreasures.get(routeDict.getConfiguration(PLIST_KEY_FROM_WAYPOINT).getValue());
				treasureTo = mTreasures.get(routeDict.getConfiguration(PLIST_KEY_TO_WAYPOINT).getValue());
				route = new GameRoute(treasureFrom, treasureTo, this, routeDict);
				// The route is stored only on its source treasure; its target is only taken out of
				// the isolated set. For example, routes 1→2 and 2→3 leave only treasure 1
				// isolated.
				treasureFrom.addRoute(route);
				mIsolatedTreasures.remove(treasureTo);
			}
		}
		PListArray startRoutes = dict.getConfigurationArray(PLIST_KEY_START_ROUTES);
		// Only the first start_routes entry is used, and it has no endpoints. mStartRoute stays
		// null when the list is missing or empty.
		if (startRoutes != null && startRoutes.size() > 0) {
			mStartRoute = new GameRoute(null, null, this, (PListDict) startRoutes.get(0));
		}
	}

}
