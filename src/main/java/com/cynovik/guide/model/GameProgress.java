/*
 * Tracks one team's progress through a treasure game: which treasure stations it has found, the
 * result of each challenge at those stations, its reward items, its earned coupons and the game
 * status, and tells registered listeners about each change. Callers report events through
 * treasureFound, treasureOpened, challengeFinished, treasureFoundSentToServer and finishGame. Each
 * of these updates in-memory state, credits points to the Team and then fires the matching
 * callback. updateTreasuresFromServer merges finds reported by the server without firing
 * callbacks. storeProgress writes the state to a SharedPreferences editor, and restoreProgress
 * reads the same keys back and then recomputes coupons without callbacks.
 */
package com.cynovik.guide.model;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.GameInterface;
import com.cynovik.sdk.core.model.game.Challenge;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GameProgress {
    private static final String TAG = GameProgress.class.getName();
    private static final String STORED_PROGRESS_TEAM_SCORE = "STORED_PROGRESS_TEAM_SCORE";
    private static final String STORED_PROGRESS_TEAM_SCORE_ADJUSTMENT = "STORED_PROGRESS_TEAM_SCORE_ADJUSTMENT";
    private static final String STORED_PROGRESS_TEAM_START_TIME = "STORED_PROGRESS_TEAM_START_TIME";
    private static final String STORED_PROGRESS_TEAM_DURATION = "STORED_PROGRESS_TEAM_DURATION";
    private static final String STORED_PROGRESS_FOUND_TREASURES = "STORED_PROGRESS_FOUND_TREASURES";
    private static final String STORED_PROGRESS_OPENED_TREASURE = "STORED_PROGRESS_OPENED_TREASURE";
    private static final String STORED_PROGRESS_INVISIBLE_POTION = "STORED_PROGRESS_INVISIBLE_POTION";
    private static final String STORED_PROGRESS_EXTRA_TREASURE = "STORED_PROGRESS_EXTRA_TREASURE";
    private static final String STORED_PROGRESS_GAME_STATUS = "STORED_PROGRESS_GAME_STATUS";
    private static final String STORED_PROGRESS_WINNER = "STORED_PROGRESS_WINNER";
    private static final String STORED_PROGRESS_FINISH_TIME = "STORED_PROGRESS_FINISH_TIME";
    /**
     * Shared by all instances through getDurationText, which clears it before each use and copies
     * the text out with toString before returning.
     */
    private static StringBuilder sBuilder = new StringBuilder();

    private GameInterface mGame;
    private Team mMyTeam;
    private GameStatus mGameStatus = GameStatus.GAME_IN_PROGRESS;
    private ChallengeStation mLastOpenTreasure;
    private int mInvisiblePotionNumber = 0;
    private int mExtraTreasureNumber = 0;
    /**
     * Keyed by coupon id and kept in the order earned; entries are never removed.
     */
    private Map<String, Coupon> mEarnedCoupons = new LinkedHashMap<>();
    /**
     * Keyed by station id; insertion order is the order treasures were found, storeProgress writes
     * them in that order, and restore rebuilds the same order.
     */
    private Map<String, TreasureStatus> mFoundTreasures = new LinkedHashMap<>();
    /**
     * Being a set, a listener registered twice is notified once, and callbacks run in no fixed
     * order.
     */
    private HashSet<GameProgressChangeListener> mGameProgressChangeListeners = new HashSet<>();
    private long mGameFinishTime;
    private String mWinner;

    /**
     * Reward names compared with a challenge's reward ext name; addRewardItem rejects any other
     * name and canUseRewardItem reports it unusable.
     */
    public static final String EXT_NAME_ELIXIR_INVISIBLE = "elixir_invisible";
    public static final String EXT_NAME_EXTRA_TREASURE = "extra_treasure";

    /**
     * Saved by ordinal in storeProgress, so reordering or inserting constants changes how saved
     * progress is read back.
     */
    public enum GameStatus {
        GAME_IN_PROGRESS,
        TEAM_FINISHED,
        GAME_OVER
    }

    public GameProgress(@NonNull GameInterface game, @NonNull Team team) {
        mGame = game;
        mMyTeam = team;
    }

    /**
     * Notifies listeners only when the status really changes, passing the status it replaced.
     */
    public void setGameStatus(GameStatus gameStatus) {
        if (mGameStatus != gameStatus) {
            GameStatus previous = mGameStatus;
            mGameStatus = gameStatus;
            invokeOnGameStatusChanged(previous);
        }
    }

    /**
     * Runs at most once: after GAME_OVER, later calls do nothing. The status is set directly, so
     * only onGameFinished fires, not onGameStatusChanged. A blank winner leaves any earlier or
     * restored winner in place. The finish time comes from the server clock, and getTeamDuration
     * later uses it to freeze the elapsed time.
     */
    public void finishGame(String winner) {
        if (mGameStatus != GameStatus.GAME_OVER) {
            mGameStatus = GameStatus.GAME_OVER;
            if (StringUtils.isNotBlank(winner)) {
                mWinner = winner;
            }
            mGameFinishTime = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis();
            invokeOnGameFinished();
        }
    }

    public GameInterface getGame() {
        return mGame;
    }

    public String getTeamName() {
        return mMyTeam.getName();
    }

    public int getTeamScore() {
        return mMyTeam.getScore();
    }

    /**
     * Formats seconds as MM:SS and adds an HH: prefix only from one hour up, so 3725 gives
     * 01:02:05 and 125 gives 02:05. Hours are not capped, so 360000 gives 100:00:00.
     */
    private String getDurationText(int duration) {
        sBuilder.setLength(0);
        if (duration >= 3600) {
            sBuilder.append(String.format(Locale.US, "%02d:", duration / 3600));
            duration %= 3600;
        }
        sBuilder.append(String.format(Locale.US, "%02d:", duration / 60));
        duration %= 60;
        sBuilder.append(String.format(Locale.US, "%02d", duration));
        return sBuilder.toString();
    }

    /**
     * Returns an empty string unless the game uses a timer and the team has a start time. A
     * recorded team duration takes priority and has the time penalty added, so 600 s plus a 30 s
     * penalty shows 10:30. Otherwise the time runs from the start time to the game finish time, or
     * to the current server time while the game is unfinished.
     */
    public String getTeamDuration() {
        if (mGame != null && mGame.useTimer() && mMyTeam != null) {
            int duration = mMyTeam.getDuration();
            if (duration != 0) {
                return getDurationText(duration + mMyTeam.getTimePenalty());
            } else {
                long startTime = mMyTeam.getStartTime();
                if (startTime != 0) {
                    long gameFinishTime = getGameFinishTime();
                    if (gameFinishTime != 0) {
                        // Start and finish times are in milliseconds, so the difference is divided
                        // by 1000 to get seconds before formatting.
                        return getDurationText((int) ((gameFinishTime - startTime) / 1000));
                    } else {
                        return getDurationText((int) ((LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis() - startTime) / 1000));
                    }
                }
            }
        }

        return "";
    }

    public String getWinner() {
        return mWinner;
    }

    public long getGameFinishTime() {
        return mGameFinishTime;
    }

    public GameStatus getGameStatus() {
        return mGameStatus;
    }

    /**
     * Only the first find of a station id counts: a repeat neither credits score again nor
     * notifies. The station's own score is credited here, and challenge scores are added later by
     * challengeFinished.
     */
    public void treasureFound(ChallengeStation station) {
        if (!mFoundTreasures.containsKey(station.getId())) {
            station.setCompleted(true);
            mFoundTreasures.put(station.getId(), new TreasureStatus(station));
            mMyTeam.scoreEarned(station.getScore());
            invokeOnTreasureFound();
        }
    }

    /**
     * Adds treasures the server lists for the team that are missing locally. Ids are matched by
     * their decimal string form, and ids the game does not know are skipped. No score is added and
     * no listener is called.
     */
    public void updateTreasuresFromServer() {
        Collection<Integer> serverTreasures = mMyTeam.getFoundTreasures();
        for (Integer treasureId : serverTreasures) {
            if (!mFoundTreasures.containsKey(treasureId.toString())) {
                ChallengeStation station = mGame.getTreasure(treasureId.toString());
                if (station != null) {
                    station.setCompleted(true);
                    // Each merged treasure is marked completed and already sent, with every
                    // challenge recorded as wrong. That also moves its next-challenge index to the
                    // challenge count.
                    TreasureStatus status = new TreasureStatus(station);
                    status.treasureFoundSentToServer();
                    for (int i = 0; i < station.getChallenges().length; ++i) {
                        status.setChallengeResult(i, false);
                    }
                    mFoundTreasures.put(station.getId(), status);
                }
            }
        }
        // Moves only from in progress to team finished, without notifying, so a game that is
        // already over stays over.
        if (mGameStatus == GameStatus.GAME_IN_PROGRESS && mMyTeam.isFinished()) {
            mGameStatus = GameStatus.TEAM_FINISHED;
        }
    }

    /**
     * Remembers the most recently opened station, whether or not it has been found; restore brings
     * it back by id.
     */
    public void treasureOpened(ChallengeStation station) {
        mLastOpenTreasure = station;
        invokeOnTreasureOpened();
    }

    public ChallengeStation getLastOpenedTreasure() {
        return mLastOpenTreasure;
    }

    /**
     * Out-of-range indices are logged to Crashlytics and ignored, and so are stations not yet
     * found. A correct answer credits the challenge score, minus the hint penalty when a hint was
     * used (10 with a penalty of 3 gives 7), and grants the challenge's reward item. A wrong
     * answer only records the result. Listeners are notified in both cases.
     */
    public void challengeFinished(ChallengeStation station, int challengeIndex, boolean isCorrectAnswer, boolean hintUsed) {
        if (challengeIndex < 0 || challengeIndex >= station.getChallenges().length) {
            FirebaseCrashlytics.getInstance().log("invalid challenge index: " + challengeIndex + ", length: " + station.getChallenges().length + ", treasure id: " + station.getId());
            return;
        }
        if (mFoundTreasures.containsKey(station.getId())) {
            TreasureStatus treasureStatus = mFoundTreasures.get(station.getId());
            treasureStatus.setChallengeResult(challengeIndex, isCorrectAnswer);
            if (isCorrectAnswer) {
                Challenge challenge = station.getChallenges()[challengeIndex];
                mMyTeam.scoreEarned(challenge.getScore() + (hintUsed ? -challenge.getScorePenaltyForHint() : 0));
                // Runs after scoring. An unsupported reward name throws RuntimeException here, and
                // onChallengeFinished is then not fired.
                addRewardItem(challenge);
            }
            invokeOnChallengeFinished();
        }
    }

    /**
     * Acts only on stations already found; the flag set here is saved with that treasure's status.
     */
    public void treasureFoundSentToServer(ChallengeStation station) {
        if (mFoundTreasures.containsKey(station.getId())) {
            mFoundTreasures.get(station.getId()).treasureFoundSentToServer();
            invokeOnTreasureFoundSent();
        }
    }

    /**
     * Fires onNewCouponEarned once for each coupon that is newly earned.
     */
    public void checkCoupons() {
        checkCoupons(true);
    }

    /**
     * A coupon is earned once its requirement is met: for TREASURE coupons the number of found
     * treasures counts, for SCORE coupons the team score, so a SCORE coupon with requirement 50 is
     * earned when the score reaches 50. Earned coupons stay earned even if the score later drops,
     * other coupon types are never earned here, and a null coupon list earns nothing.
     */
    private void checkCoupons(boolean invokeListeners) {
        List<Coupon> coupons = mGame.getCoupons();
        if (coupons != null) {
            for (Coupon coupon : coupons) {
                if (!mEarnedCoupons.containsKey(coupon.getId())) {
                    if (coupon.getType() == Coupon.CouponType.TREASURE && mFoundTreasures.size() >= coupon.getRequirement()) {
                        mEarnedCoupons.put(coupon.getId(), coupon);
                        if (invokeListeners) {
                            invokeOnNewCouponEarned(coupon);
                        }
                    } else if (coupon.getType() == Coupon.CouponType.SCORE && mMyTeam.getScore() >= coupon.getRequirement()) {
                        mEarnedCoupons.put(coupon.getId(), coupon);
                        if (invokeListeners) {
                            invokeOnNewCouponEarned(coupon);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unknown names return false.
     */
    public boolean canUseRewardItem(String extName) {
        if (extName.equals(EXT_NAME_ELIXIR_INVISIBLE)) {
            return mInvisiblePotionNumber > 0;
        } else if (extName.equals(EXT_NAME_EXTRA_TREASURE)) {
            return mExtraTreasureNumber > 0;
        }
        return false;
    }

    /**
     * Challenges without a reward item id grant nothing. Each reward adds one to the matching
     * counter and then fires onRewardItemNumberChanged with its name.
     */
    private void addRewardItem(Challenge challenge) {
        if (challenge.getRewardItemId() != null) {
            String extName = challenge.getRewardItemExtName();
            if (extName.equals(EXT_NAME_ELIXIR_INVISIBLE)) {
                mInvisiblePotionNumber += 1;
            } else if (extName.equals(EXT_NAME_EXTRA_TREASURE)) {
                mExtraTreasureNumber += 1;
            } else {
                throw new RuntimeException("Unsupported reward item " + extName);
            }
            invokeOnRewardItemNumberChanged(extName);
        }
    }

    /**
     * Counters never go below zero: a use is refused and returns false when the counter is zero or
     * the name is unknown.
     */
    public boolean useRewardItem(String extName) {
        if (canUseRewardItem(extName)) {
            if (extName.equals(EXT_NAME_ELIXIR_INVISIBLE)) {
                mInvisiblePotionNumber -= 1;
            } else if (extName.equals(EXT_NAME_EXTRA_TREASURE)) {
                mExtraTreasureNumber -= 1;
            }
            invokeOnRewardItemNumberChanged(extName);
            return true;
        }
        return false;
    }

    public int getInvisiblePotionNumber() {
        return mInvisiblePotionNumber;
    }

    public int getExtraTreasureNumber() {
        return mExtraTreasureNumber;
    }

    public Collection<TreasureStatus> getFoundTreasures() {
        return mFoundTreasures.values();
    }

    public Collection<Coupon> getEarnedCoupons() {
        // Read-only wrapper, in the order the coupons were earned.
        return Collections.unmodifiableCollection(mEarnedCoupons.values());
    }

    /**
     * Returns null for a treasure that has not been found.
     */
    public TreasureStatus getTreasureStatus(String treasureId) {
        return mFoundTreasures.get(treasureId);
    }

    /**
     * Only stages values on the editor, so the caller must apply or commit it. Found treasures are
     * stored as a count under the base key plus one id per indexed key (the base key followed by
     * 0, 1 and so on), and each TreasureStatus adds its own keys per id. The team's earned score
     * is stored rather than getScore. Coupons are not stored because restore recomputes them.
     */
    public void storeProgress(@NonNull SharedPreferences.Editor editor) {
        editor.putInt(STORED_PROGRESS_TEAM_SCORE, mMyTeam.getEarnedScore());
        editor.putInt(STORED_PROGRESS_TEAM_SCORE_ADJUSTMENT, mMyTeam.getScoreAdjustment());
        editor.putLong(STORED_PROGRESS_TEAM_START_TIME, mMyTeam.getStartTime());
        editor.putInt(STORED_PROGRESS_TEAM_DURATION, mMyTeam.getDuration());
        editor.putInt(STORED_PROGRESS_FOUND_TREASURES, mFoundTreasures.size());
        int i = 0;
        for (Map.Entry<String, TreasureStatus> statusEntry : mFoundTreasures.entrySet()) {
            editor.putString(STORED_PROGRESS_FOUND_TREASURES + i, statusEntry.getKey());
            statusEntry.getValue().storeProgress(editor);
            ++i;
        }
        // Stores a null id when nothing has been opened yet.
        editor.putString(STORED_PROGRESS_OPENED_TREASURE, mLastOpenTreasure != null ? mLastOpenTreasure.getId() : null);
        editor.putInt(STORED_PROGRESS_INVISIBLE_POTION, mInvisiblePotionNumber);
        editor.putInt(STORED_PROGRESS_EXTRA_TREASURE, mExtraTreasureNumber);
        editor.putInt(STORED_PROGRESS_GAME_STATUS, mGameStatus.ordinal());
        editor.putString(STORED_PROGRESS_WINNER, mWinner);
        editor.putLong(STORED_PROGRESS_FINISH_TIME, mGameFinishTime);
    }

    /**
     * Null listeners are ignored.
     */
    public void addGameProgressChangeListener(GameProgressChangeListener listener) {
        if (listener != null) {
            mGameProgressChangeListeners.add(listener);
        }
    }

    public void removeGameProgressChangeListener(GameProgressChangeListener listener) {
        if (listener != null) {
            mGameProgressChangeListeners.remove(listener);
        }
    }

    /**
     * Each invoke method iterates the listener set directly, so a callback must not add or remove
     * listeners while it runs.
     */
    private void invokeOnTreasureFound() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onTreasureFound(this);
        }
    }

    private void invokeOnTreasureOpened() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onTreasureOpened(this);
        }
    }

    private void invokeOnChallengeFinished() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onChallengeFinished(this);
        }
    }

    private void invokeOnTreasureFoundSent() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onTreasureFoundSent(this);
        }
    }

    private void invokeOnRewardItemNumberChanged(String extName) {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onRewardItemNumberChanged(this, extName);
        }
    }

    private void invokeOnGameStatusChanged(GameStatus previousStatus) {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onGameStatusChanged(this, previousStatus);
        }
    }

    private void invokeOnGameFinished() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            // Passes the stored winner, which can be an earlier one when finishGame got a blank
            // name.
            listener.onGameFinished(this, mWinner);
        }
    }

    private void invokeOnNewCouponEarned(Coupon coupon) {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onNewCouponEarned(coupon);
        }
    }

    /**
     * Rebuilds progress from the keys written by storeProgress and drops treasures whose ids the
     * game no longer knows. A team field from storage is applied only when the stored value is
     * non-zero and the team's own value is still zero, so values already set on the team take
     * priority. Coupons are recomputed last, without callbacks, because they depend on the
     * restored treasures and score.
     */
    private GameProgress(@NonNull GameInterface game, @NonNull Team team, @NonNull SharedPreferences sharedPreferences) {
        this(game, team);
        int treasuresFound = sharedPreferences.getInt(STORED_PROGRESS_FOUND_TREASURES, 0);
        for (int i = 0; i < treasuresFound; ++i) {
            String treasureId = sharedPreferences.getString(STORED_PROGRESS_FOUND_TREASURES + i, null);
            ChallengeStation treasure = game.getTreasure(treasureId);
            if (treasure != null) {
                treasure.setCompleted(true);
                TreasureStatus treasureStatus = TreasureStatus.restoreProgress(treasure, sharedPreferences);
                mFoundTreasures.put(treasureId, treasureStatus);
            }
        }
        mLastOpenTreasure = game.getTreasure(sharedPreferences.getString(STORED_PROGRESS_OPENED_TREASURE, null));
        mInvisiblePotionNumber = sharedPreferences.getInt(STORED_PROGRESS_INVISIBLE_POTION, 0);
        mExtraTreasureNumber = sharedPreferences.getInt(STORED_PROGRESS_EXTRA_TREASURE, 0);
        // A missing status reads as ordinal 0, which is in progress. The team is then marked
        // finished for any other status.
        mGameStatus = GameStatus.values()[sharedPreferences.getInt(STORED_PROGRESS_GAME_STATUS, 0)];
        mMyTeam.setFinished(mGameStatus != GameStatus.GAME_IN_PROGRESS);
        int score = sharedPreferences.getInt(STORED_PROGRESS_TEAM_SCORE, 0);
        if (score != 0 && mMyTeam.getEarnedScore() == 0) {
            mMyTeam.setEarnedScore(score);
        }
        int scoreAdjustment = sharedPreferences.getInt(STORED_PROGRESS_TEAM_SCORE_ADJUSTMENT, 0);
        if (scoreAdjustment != 0 && mMyTeam.getScoreAdjustment() == 0) {
            mMyTeam.setScoreAdjustment(scoreAdjustment);
        }
        long startTime = sharedPreferences.getLong(STORED_PROGRESS_TEAM_START_TIME, 0);
        if (startTime != 0 && mMyTeam.getStartTime() == 0) {
            mMyTeam.setStartTime(startTime);
        }
        int duration = sharedPreferences.getInt(STORED_PROGRESS_TEAM_DURATION, 0);
        if (duration != 0 && mMyTeam.getDuration() == 0) {
            mMyTeam.setDuration(duration);
        }
        mWinner = sharedPreferences.getString(STORED_PROGRESS_WINNER, null);
        mGameFinishTime = sharedPreferences.getLong(STORED_PROGRESS_FINISH_TIME, 0);
        checkCoupons(false);
    }

    @NonNull
    public static GameProgress restoreProgress(@NonNull GameInterface game, @NonNull Team myTeam, @NonNull SharedPreferences sharedPreferences) {
        // The only way to reach the restoring constructor.
        return new GameProgress(game, myTeam, sharedPreferences);
    }

    /**
     * Per-treasure record of which challenges were answered correctly, the index of the next
     * challenge, and whether the find has been sent to the server.
     */
    public static class TreasureStatus {
        private ChallengeStation mTreasure;
        private static final String STORED_PROGRESS_CHALLENGE_RESULT = "CHALLENGE_RESULT_%s";
        private static final String STORED_PROGRESS_NEXT_CHALLENGE = "LAST_CHALLENGE_%s";
        private static final String STORED_PROGRESS_TREASURE_FOUND_SENT = "TREASURE_FOUND_SENT_%s";
        private long mChallengeResult;               // bitmap where each bit represents result of corresponding challenge (1 for correct answer, 0 for wrong answer)
        /**
         * One past the last challenge index answered; results at or above it are left out of
         * totals.
         */
        private int mNextChallenge;
        private boolean mTreasureFoundSent;

        public TreasureStatus(ChallengeStation treasure) {
            this(treasure, 0, 0, false);
        }

        private TreasureStatus(ChallengeStation treasure, long challengeResult, int nextChallenge, boolean treasureFoundSent) {
            mTreasure = treasure;
            mChallengeResult = challengeResult;
            mNextChallenge = nextChallenge;
            mTreasureFoundSent = treasureFoundSent;
        }

        /**
         * Sets or clears the result bit and moves the next index to one past this challenge.
         * Answering challenge 2 sets it to 3 even if 0 and 1 were skipped, and answering a lower
         * index later moves it back down.
         */
        void setChallengeResult(int challengeIndex, boolean isCorrectAnswer) {
            long flag = 1 << challengeIndex;
            if (isCorrectAnswer) {
                mChallengeResult |= flag;
            } else {
                mChallengeResult &= ~flag;
            }
            mNextChallenge = challengeIndex + 1;
        }

        public boolean getChallengeResult(int challengeIndex) {
            // Bit i is set when challenge i was answered correctly.
            return (mChallengeResult & (1 << challengeIndex)) != 0;
        }

        public int getNextChallengeIndex() {
            return mNextChallenge;
        }

        public ChallengeStation getTreasure() {
            return mTreasure;
        }

        public boolean isTreasureFoundSent() {
            return mTreasureFoundSent;
        }

        /**
         * Adds the station score and the scores of correctly answered challenges below the next
         * index; hint penalties are not subtracted. With a station score of 20, challenge scores
         * 5, 10 and 15, bits 101 and next index 3, the total is 20 + 5 + 15 = 40.
         */
        public int getTotalScore() {
            int score = mTreasure.getScore();
            for (int i = 0; i < mNextChallenge; ++i) {
                if (getChallengeResult(i)) {
                    score += mTreasure.getChallenges()[i].getScore();
                }
            }
            return score;
        }

        /**
         * Counts the same bits, so the example above gives 2.
         */
        public int getSolvedChallengeNumber() {
            int solved = 0;
            for (int i = 0; i < mNextChallenge; ++i) {
                if (getChallengeResult(i)) {
                    ++solved;
                }
            }
            return solved;
        }

        void treasureFoundSentToServer() {
            mTreasureFoundSent = true;
        }

        /**
         * Keys include the treasure id, so id 7 gives CHALLENGE_RESULT_7.
         */
        void storeProgress(SharedPreferences.Editor editor) {
            editor.putLong(getChallengeResultKey(mTreasure.getId()), mChallengeResult);
            editor.putInt(getNextChallengeKey(mTreasure.getId()), mNextChallenge);
            editor.putBoolean(getTreasureFoundSentKey(mTreasure.getId()), mTreasureFoundSent);
        }

        /**
         * A missing sent flag defaults to true, so a treasure with no stored status counts as
         * already reported; the result bits and the next index default to zero.
         */
        static TreasureStatus restoreProgress(ChallengeStation treasure, @NonNull SharedPreferences sharedPreferences) {
            return new TreasureStatus(treasure, sharedPreferences.getLong(getChallengeResultKey(treasure.getId()), 0), sharedPreferences.getInt(getNextChallengeKey(treasure.getId()), 0)
                    , sharedPreferences.getBoolean(getTreasureFoundSentKey(treasure.getId()), true));
        }

        private static String getChallengeResultKey(String treasureId) {
            return String.format(STORED_PROGRESS_CHALLENGE_RESULT, treasureId);
        }

        private static String getNextChallengeKey(String treasureId) {
            return String.format(STORED_PROGRESS_NEXT_CHALLENGE, treasureId);
        }

        private static String getTreasureFoundSentKey(String treasureId) {
            return String.format(STORED_PROGRESS_TREASURE_FOUND_SENT, treasureId);
        }
    }

    /**
     * Callbacks run synchronously on whichever thread called the GameProgress method that
     * triggered them.
     */
    public interface GameProgressChangeListener {
        void onTreasureFound(@NonNull GameProgress gameProgress);
        void onTreasureOpened(@NonNull GameProgress gameProgress);
        void onChallengeFinished(@NonNull GameProgress gameProgress);
        void onTreasureFoundSent(@NonNull GameProgress gameProgress);
        void onRewardItemNumberChanged(@NonNull GameProgress gameProgress, String extName);
        void onGameStatusChanged(@NonNull GameProgress gameProgress, GameStatus previousStatus);
        void onGameFinished(@NonNull GameProgress gameProgress, String winner);
        void onNewCouponEarned(Coupon newCoupon);
    }
}
