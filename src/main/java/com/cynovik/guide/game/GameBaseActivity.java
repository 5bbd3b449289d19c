/*
 * Base activity for one team's game screen. restoreGame or restoreGameFromPref must succeed first,
 * because most other methods use the progress, team and game state it sets up. It restores team
 * and progress state from a preferences file kept for each game instance, and tracks which
 * challenge of the last opened treasure comes next. It launches a ChallengeBase activity for each
 * challenge and hears back through EventBus results handled on the main thread. When online it
 * queues treasure-found, challenge-result and team-finished requests with
 * PersistedRequestsManager. Each progress change rewrites the stored state. Finishing ranks the
 * teams, then a Handler polls every two seconds until the finish dialog can be shown.
 */
package com.cynovik.guide.game;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.game.challenge.ChallengeBase;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.manager.PersistedRequestsManager;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.model.GameProgress.TreasureStatus;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;
import com.cynovik.guide.util.Utils;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.GameInterface;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Challenge;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("HandlerLeak")
public abstract class GameBaseActivity extends AppCompatActivity {
	
	private static final String TAG = "GameBaseActivity";

	/**
	 * Message code for the finish polling loop in mHandler; finishGame posts it and handleMessage
	 * re-posts it while the dialog must wait.
	 */
	private static final int MESSAGE_FINISH_GAME = 3;

	/**
	 * The keys and value below are read from the server dictionary in refreshTeams: the team list,
	 * and a status compared against FINISHED.
	 */
	private static final String PLIST_KEY_TEAMS_INFO = "teams_info";
	private static final String PLIST_KEY_STATUS_CODE = "status_code";
	private static final String STATUS_CODE_FINISHED = "FINISHED";
	/**
	 * Saved as "ONGOING" or "FINISHED" by storeProgress and read back by restoreGameFromPref,
	 * which defaults to "ONGOING".
	 */
	private static final String PREF_KEY_GAME_STATUS = "PREF_KEY_GAME_STATUS";
	/**
	 * Reward item name deducted from GameProgress once the server confirms the request in
	 * hideMyPosition.
	 */
	public static final String EXT_NAME_ELIXIR_INVISIBLE = "elixir_invisible";
	private static final String PREF_KEY_TEAM_ID = "PREF_KEY_TEAM_ID";
	private static final String PREF_KEY_PLAYER_ID = "PREF_KEY_PLAYER_ID";
	private static final String PREF_KEY_TEAMS = "PREF_KEY_TEAMS";
	/**
	 * The Gson type token lets the stored teams JSON be read back as a Map of Team objects instead
	 * of plain maps.
	 */
	private static final TypeToken<Map<String, Team>> teamMapType = new TypeToken<Map<String, Team>>() {};

	private static final String PREF_KEY_IS_ORGANIZER = "PREF_KEY_IS_ORGANIZER";
	private GameInterface mGame;
	/**
	 * Index into mLastOpenTreasure's challenges of the challenge to launch or record next.
	 * treasureFound sets it to 0, startChallengeForTreasure sets it from the stored status, and
	 * goBackToGame resets it to -1, which challengeFinished treats as no active sequence.
	 */
	private int mNextChallenge = -1;
	private String mGameId;
	private String mGameLocale;

	/**
	 * Screen-level state, separate from GameProgress.GameStatus. It is OTHER before restore,
	 * PLAYING on the map, CHALLENGING while a found treasure's challenges are pending, and
	 * FINISHED once the finish dialog has been shown.
	 */
	public enum GameStatus {
		PLAYING, CHALLENGING, OTHER, FINISHED
	}
	/**
	 * Lets refreshTeams show the team-finished dialog once; teamFinished sets it back to true.
	 */
	private boolean mShowTeamFinishedShare = true;
	private GameStatus mGameStatus = GameStatus.OTHER;
	protected GameProgress mGameProgress;
	protected String mTeamId;
	protected String mPlayerId;
	protected Team mMyTeam;
	protected Map<String, Team> mTeams;
	private LfyMaster.LfyGameManager mGameManager;
	protected int mGameInstanceId;
	/**
	 * Holds only the direct retrying requests from hideMyPosition and endGame. Each
	 * GameProgressObserver removes itself on success or error, so a size of 0 means none are
	 * pending, which the finish loop waits for.
	 */
	private CompositeDisposable mServerRequests = new CompositeDisposable();
	private ChallengeStation mLastOpenTreasure;
	/**
	 * True between onResume and onPause; decides whether a new coupon is shown at once or waits in
	 * mNewCoupons.
	 */
	private boolean mResumed = false;
	/**
	 * FIFO of earned coupons not yet shown; onResume and onNewCouponEarned each poll one from the
	 * head.
	 */
	private Queue<Coupon> mNewCoupons = new LinkedList<>();

	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context with the app's chosen locale so resources and strings resolve in
		// that language.
		Context context = GuideApp.localeManager.setLocale(base);
		super.attachBaseContext(context);
	}

	/**
	 * Finish loop. While the screen is CHALLENGING or OTHER, or while online requests are pending,
	 * it re-posts itself every 2000 ms. Only in PLAYING with nothing pending does it show the
	 * finish dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after finish() has started are dropped, so no dialog is shown
			// on a closing activity.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
				case MESSAGE_FINISH_GAME:
					if (mGameStatus == GameStatus.FINISHED) {
						Log.e(TAG, "GAME HAS FINISHED");
						return;
					}
					// A challenge in progress (CHALLENGING) or a state not yet restored (OTHER)
					// postpones the finish dialog by two seconds instead of interrupting.
					if (mGameStatus != GameStatus.PLAYING) {
						Log.i(TAG, "Game status is not playing: " + mGameStatus);
						mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH_GAME, 2000);
					} else if (mGame.isOffline() || mServerRequests.size() == 0) {
						removeDialog(R.id.dialog_waiting_finishing);
						// Setting FINISHED before the dialog makes any later finish message return
						// at the first check, so the dialog and onGameFinished run once.
						mGameStatus = GameStatus.FINISHED;
						showDialog(R.id.dialog_game_finished);
						onGameFinished();
					} else {
						Log.i(TAG, "Challenge Result is not empty.");
						showDialog(R.id.dialog_waiting_finishing);
						mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH_GAME, 2000);
					}
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Hooks for the concrete game screen. The scoreboard URL also replaces the placeholder link in
	 * game-over texts, and hasMoreTreasures decides in goBackToGame whether the team is done.
	 */
	protected abstract String getGameCode();
	protected abstract String getOpenScoreboardUrl();
	protected abstract void onGameFinished();
	protected abstract void onGameGoingToFinish();
	protected abstract void onRewardItemNumberChanged();
	protected abstract void onGameStatusChanged();
	protected abstract boolean hasMoreTreasures();
	protected abstract void onTeamsUpdated();
	protected abstract void onTreasureChallengeFinished(TreasureStatus status);

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Queued finish polls are cancelled so handleMessage cannot run on a destroyed activity.
		mHandler.removeMessages(MESSAGE_FINISH_GAME);

		if (!mServerRequests.isDisposed()) {
			mServerRequests.dispose();
		}
		// Progress exists only once restoreGame has passed its early return, which is also where
		// the result listener gets subscribed. The final state is written so restoreGameFromPref
		// can pick it up later.
		if (mGameProgress != null) {
			mEventListener.dispose();
			storeProgress();
		}
	}

	/**
	 * Writes into the preferences file for this game instance: progress through GameProgress, plus
	 * organizer flag, teams as JSON, finished flag, team id and player id. apply() commits in the
	 * background. It needs mGameProgress set, and is called from onDestroy and from every progress
	 * listener callback.
	 */
	private void storeProgress() {
		SharedPreferences pref = Settings.getGameProcessPref(this, String.valueOf(mGameInstanceId));
		SharedPreferences.Editor edit = pref.edit();
		mGameProgress.storeProgress(edit);
		edit.putBoolean(PREF_KEY_IS_ORGANIZER, mIsOrganizer);
		edit.putString(PREF_KEY_TEAMS, new Gson().toJson(mTeams));
		// Every status except GAME_OVER, TEAM_FINISHED included, is saved as "ONGOING".
		edit.putString(PREF_KEY_GAME_STATUS, mGameProgress.getGameStatus() != GameProgress.GameStatus.GAME_OVER ? "ONGOING" : "FINISHED");
		edit.putString(PREF_KEY_TEAM_ID, mTeamId);
		edit.putString(PREF_KEY_PLAYER_ID, mPlayerId);
		edit.apply();
	}
	
	/**
	 * Returns null when no teams were stored or the JSON fails to parse; the parse error is only
	 * printed.
	 */
	public Map<String, Team> restoreTeams(int gameInstanceId) {
		SharedPreferences pref = Settings.getGameProcessPref(this, String.valueOf(gameInstanceId));
		String teams = pref.getString(PREF_KEY_TEAMS, null);
		if (teams != null) {
			try {
				return new Gson().fromJson(teams, teamMapType.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns false and leaves the screen unrestored when the saved teams are missing or do not
	 * contain the saved team id. Otherwise the score, start time and duration come from that saved
	 * team, and a missing organizer flag defaults to true.
	 */
	protected boolean restoreGameFromPref(GameInterface game, int gameInstanceId) {
		Map<String, Team> teams = restoreTeams(gameInstanceId);
		if (teams == null) {
			return false;
		}
		SharedPreferences pref = Settings.getGameProcessPref(this, String.valueOf(gameInstanceId));
		String teamId = pref.getString(PREF_KEY_TEAM_ID, null);
		String playerId = pref.getString(PREF_KEY_PLAYER_ID, null);

		if (teamId != null && teams.containsKey(teamId)) {
			Team team = teams.get(teamId);
			game.updateTeams(teams);
			return restoreGame(game, gameInstanceId, pref.getString(PREF_KEY_GAME_STATUS, "ONGOING"), teamId, playerId,
					pref.getBoolean(PREF_KEY_IS_ORGANIZER,true), team.getEarnedScore(), team.getStartTime(), team.getDuration());
		} else {
			return false;
		}
	}

	/**
	 * Returns false for an online game with instance id 0, or when teamId is null. The manager,
	 * ids and organizer flag are assigned before that check either way. For offline games the game
	 * id is parsed as the instance id, so it must be an integer string or parseInt throws.
	 */
	protected boolean restoreGame(GameInterface game, int gameInstanceId, String status, String teamId, String playerId, boolean isOrganizer, int score, long startTime, int duration) {
		mGameManager = LfyMaster.getInstance().getGameManager();
		mTeamId = teamId;
		mPlayerId = playerId;
		mIsOrganizer = isOrganizer;
		// && binds tighter than ||, so this reads (id 0 and online) or no team id.
		if (gameInstanceId == 0 && !game.isOffline() || mTeamId == null) {
			return false;
		}

		mGameId = game.getId();
		mGameLocale = game.getLocale();
		if (game.isOffline()) {
			mGameInstanceId = Integer.parseInt(mGameId);
		} else {
			mGameInstanceId = gameInstanceId;
		}
		mGame = game;

		mTeams = mGame.getTeams();
		mMyTeam = mTeams.get(mTeamId);
		// Online games overwrite the team's score and timing with the passed values; offline games
		// keep what the game object holds.
		if (!mGame.isOffline()) {
			mMyTeam.setEarnedScore(score);
			mMyTeam.setStartTime(startTime);
			mMyTeam.setDuration(duration);
		}
		
		// Keyed by mGameInstanceId, so an offline game's progress lives under its parsed game id.
		SharedPreferences gameProcessPref = Settings.getGameProcessPref(this, String.valueOf(mGameInstanceId));
		mGameProgress = GameProgress.restoreProgress(mGame, mMyTeam, gameProcessPref);
		mLastOpenTreasure = mGameProgress.getLastOpenedTreasure();
		
		// A game saved as finished is finished again. The posted finish message is handled later
		// on the main thread, after mGameStatus becomes PLAYING below, so the dialog appears on
		// the loop's first turn.
		if (StringUtils.equals(status, "FINISHED")) {
			finishGame();
		}

		mGameStatus = GameStatus.PLAYING;
		// Every progress change writes the whole state back; coupon, status and reward-item
		// changes are also forwarded to this activity.
		mGameProgress.addGameProgressChangeListener(new GameProgress.GameProgressChangeListener(){

			@Override
			public void onTreasureFound(GameProgress gameProgress) {
				storeProgress();
			}

			@Override
			public void onTreasureOpened(GameProgress gameProgress) {
				storeProgress();
			}

			@Override
			public void onChallengeFinished(GameProgress gameProgress) {
				storeProgress();
			}

			@Override
			public void onTreasureFoundSent(GameProgress gameProgress) {
				storeProgress();
			}

			@Override
			public void onNewCouponEarned(Coupon coupon) {
				storeProgress();

				GameBaseActivity.this.onNewCouponEarned(coupon);
			}

			@Override
			public void onGameStatusChanged(GameProgress gameProgress, GameProgress.GameStatus status) {
				GameBaseActivity.this.onGameStatusChanged();
				storeProgress();
			}

			@Override
			public void onRewardItemNumberChanged(GameProgress gameProgress, String s) {
				storeProgress();
				GameBaseActivity.this.onRewardItemNumberChanged();
			}

			@Override
			public void onGameFinished(GameProgress gameProgress, String winners) {
				// The team is marked finished and the catalog entry for this game, if any, is told
				// the game is over before the state is saved.
				mMyTeam.setFinished(true);
				LfyCatalogItem guide = LfyMaster.getInstance().getCatalogManager().findGuideById(mGameId);
				if (guide != null) {
					guide.gameFinished();
				}
				storeProgress();
			}
		});

		// Challenge screens post ChallengeResultEvents; they reach mEventListener on the main
		// thread until onDestroy disposes it.
		EventBus.getInstance().subscribeFor(ChallengeBase.ChallengeResultEvent.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(mEventListener);

		return true;
	}

	/**
	 * Read-only results that continue just advance and open the next challenge read-only.
	 * Otherwise a real result is recorded before the index moves. For example, answering challenge
	 * 1 of 3 records index 1, moves to 2 and, if continuing, launches challenge 2. Without
	 * continuing, indoor games return to the map.
	 */
	private DisposableObserver<ChallengeBase.ChallengeResultEvent> mEventListener = new DisposableObserver<ChallengeBase.ChallengeResultEvent>() {
		@Override
		public void onComplete() {

		}

		@Override
		public void onError(Throwable e) {

		}

		@Override
		public void onNext(ChallengeBase.ChallengeResultEvent challengeResultEvent) {
			if (challengeResultEvent.continueChallenge && challengeResultEvent.readOnly) {
				mNextChallenge++;
				startNextChallenge(true);
			} else {
				if (challengeResultEvent.result != null && !challengeResultEvent.readOnly) {
					challengeFinished(challengeResultEvent.result);
					// The increment comes after challengeFinished because that method reads
					// challenges[mNextChallenge] for the one just answered.
					mNextChallenge++;
				}
				if (challengeResultEvent.continueChallenge) {
					startNextChallenge(false);
				} else if (mGame.isIndoor()) {
					goBackToGame();
				}
			}
		}
	};
	
	protected void hideMyPosition() {
		// Offline games send nothing and deduct no potion.
		if (!mGame.isOffline()) {
			// The request is tried up to 3 times. The potion is deducted locally only after the
			// server confirms.
			Disposable disposable = RequestUtil.backOffRetrySingle(mGameManager.useElixirInvisible(mTeamId, mGameInstanceId), 3, 2)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeWith(new GameProgressObserver<Boolean>() {
						@Override
						public void onSuccess(Boolean value) {
							super.onSuccess(value);
							// super.onSuccess removes this request from mServerRequests before the
							// potion is deducted.
							mGameProgress.useRewardItem(EXT_NAME_ELIXIR_INVISIBLE);
						}
					});
			mServerRequests.add(disposable);
		}
	}

	/**
	 * Offline games finish locally right away. Online games only ask the server to stop the
	 * instance; in this class the online finish is otherwise reached through refreshTeams when the
	 * server reports FINISHED.
	 */
	protected void endGame() {
		if (mGame.isOffline()) {
			finishGame();
		} else {
			Disposable disposable = RequestUtil.backOffRetrySingle(mGameManager.stopGameInstance(mTeamId, mGameInstanceId), 3, 2)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeWith(new GameProgressObserver<>());

			mServerRequests.add(disposable);
		}
	}

	/**
	 * Ranks teams in map iteration order. With a timer, teams with duration 0 are skipped, and the
	 * lowest duration plus time penalty wins. Example: A 600+60=660, B 0 (skipped), C 620: delta
	 * 660-620=40>0, so C leads; had C been 660, the result is "A, C". Without a timer the highest
	 * score wins. If no team qualifies the winner string is empty.
	 */
	private void finishGame() {
		onGameGoingToFinish();
		Team first = null;
		StringBuilder winner = new StringBuilder();
		for (Team team : mTeams.values()) {
			if (first == null) {
				if (!mGame.useTimer() || team.getDuration() != 0) {
					winner.setLength(0);
					winner.append(team.getName());
					first = team;
				}
			} else if (mGame.useTimer() && team.getDuration() == 0) {
				continue;
			} else {
				int delta;
				if (mGame.useTimer()) {
					int firstTime = first.getDuration() + first.getTimePenalty();
					int teamTime = team.getDuration() + team.getTimePenalty();
					delta = firstTime - teamTime;
				} else {
					delta = team.getScore() - first.getScore();
				}
				if (delta > 0) {
					winner.setLength(0);
					winner.append(team.getName());
					first = team;
				} else if (delta == 0) {
					winner.append(", ").append(team.getName());
				}
			}
		}
		mGameProgress.finishGame(winner.toString());
		// Hands off to the finish loop instead of showing the dialog, so open challenges and
		// pending requests are waited for.
		mHandler.sendEmptyMessage(MESSAGE_FINISH_GAME);

	}

	/**
	 * With an active index, records the result in GameProgress and, online, queues a request. The
	 * score is 0 when wrong, else the challenge score minus the hint penalty: 10 with penalty 3
	 * and a hint used gives 7. Time and score penalties are sent only when a hint was used. The
	 * treasure status event is posted even when no index is active.
	 */
	protected void challengeFinished(ChallengeBase.ChallengeResult result) {
		Challenge[] challenges = null;
		if (mNextChallenge >= 0) {
			challenges = mLastOpenTreasure.getChallenges();

			mGameProgress.challengeFinished(mLastOpenTreasure, mNextChallenge, result.correct, result.hintUsed);

			if (!mGame.isOffline()) {
				int score = 0;
				if (result.correct) {
					score = challenges[mNextChallenge].getScore();
					if (result.hintUsed) {
						score -= challenges[mNextChallenge].getScorePenaltyForHint();
					}
				}
				PersistedRequestsManager.getInstance().addRequest(new ChallengeResultRequest(
						mGameInstanceId, mMyTeam.getId(), mPlayerId, mMyTeam.getEarnedScore(), mMyTeam.getPosition(),
						challenges[mNextChallenge].getId(), result.correct, result.uploadedImage,
						result.uploadedVideo, score, result.description,
						result.hintUsed ? challenges[mNextChallenge].getTimePenaltyForHint() : 0,
						result.hintUsed ? challenges[mNextChallenge].getScorePenaltyForHint() : 0
				));
			}
			EventUtil.logChallengeCompleted(this, getGameId(),
					mGame.isIndoor() ? EventUtil.GuideType.INDOOR : EventUtil.GuideType.OUTDOOR, mGame.isOffline(),
					String.valueOf(mGameInstanceId), challenges[mNextChallenge].getId(), mTeamId, result.correct);
		}

		TreasureStatus status = getTreasureStatus(mLastOpenTreasure.getId());
		// Once the next index has passed the last challenge, e.g. index 3 of 3, the screen leaves
		// CHALLENGING.
		if (status.getTreasure().getChallenges().length <= status.getNextChallengeIndex() && mGameStatus == GameStatus.CHALLENGING) {
			mGameStatus = GameStatus.PLAYING;
		}

		EventBus.getInstance().post(new TreasureFoundActivity.TreasureStatusEvent(mLastOpenTreasure, status));
	}
	
	/**
	 * Turns an underscore name into a class name, "multiple_choice" into "MultipleChoice". Every
	 * segment must be non-empty, because substring(0,1) throws on an empty one, as from "" or
	 * "a__b".
	 */
	public static String convertToClassName(String challengeName) {
		String[] split = challengeName.split("_");
		StringBuilder builder = new StringBuilder();
		for(String word:split) {
			builder.append(word.substring(0,1).toUpperCase());
			builder.append(word.substring(1));
		}
		return builder.toString();
	}

	/**
	 * With a stored status while in progress, play resumes at the stored index: with 4 challenges,
	 * index 2 opens challenge 2 to be answered, and index 4 replays all from 0 read-only. When the
	 * game is not in progress, challenges replay read-only from 0. A treasure with no status while
	 * in progress sends indoor games back to the map.
	 */
	protected void startChallengeForTreasure() {
		String treasureId = mLastOpenTreasure.getId();
		TreasureStatus status = mGameProgress.getTreasureStatus(treasureId);
		if (status != null && mGameProgress.getGameStatus() == GameProgress.GameStatus.GAME_IN_PROGRESS) {
			mNextChallenge = status.getNextChallengeIndex();
			if (mNextChallenge == mLastOpenTreasure.getChallenges().length) {
				// all challenges are done: show them again from the first one as read-only
				mNextChallenge = 0;
				startNextChallenge(true);
			} else {
				startNextChallenge(false);
			}
		} else if (mGameProgress.getGameStatus() != GameProgress.GameStatus.GAME_IN_PROGRESS) {
			mNextChallenge = 0;
			startNextChallenge(true);
		} else if (mGame.isIndoor()) {
			goBackToGame();
		}
	}

	/**
	 * Duration is whole seconds on the server clock: start 1,000,000 ms and now 1,125,500 ms gives
	 * 125. A start time of 0 leaves the duration unchanged. Setting the share flag lets
	 * refreshTeams show the finished dialog.
	 */
	protected void teamFinished() {
		mGameProgress.setGameStatus(GameProgress.GameStatus.TEAM_FINISHED);
		mMyTeam.setFinished(true);
		if (mMyTeam.getStartTime() != 0) {
			long duration = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis() - mMyTeam.getStartTime();
			mMyTeam.setDuration((int) (duration / 1000));
		}
		if (!mGame.isOffline()) {
			PersistedRequestsManager.getInstance().addRequest(new TeamFinishedRequest(mTeamId, mGameInstanceId));
		}
		EventUtil.logGameFinished(this, mGameId,
				mGame.isIndoor() ? EventUtil.GuideType.INDOOR : EventUtil.GuideType.OUTDOOR, mGame.isOffline(),
				String.valueOf(mGameInstanceId), mTeamId);
		mShowTeamFinishedShare = true;
	}
	
	/**
	 * Launches challenge mNextChallenge of the open treasure. The fragment class comes from the
	 * challenge name, and challenges_left counts the current one: index 1 of 3 sends 2. Read-only
	 * launches also carry the stored result for that index, false without a status. Past the last
	 * index, indoor games return to the map and outdoor ones do nothing.
	 */
	private void startNextChallenge(boolean readOnly) {
		TreasureStatus status = mGameProgress.getTreasureStatus(mLastOpenTreasure.getId());
		Challenge[] challenges = mLastOpenTreasure.getChallenges();
		int numOfChallenges = challenges.length;
		if (mNextChallenge < numOfChallenges) {
			Intent intent = new Intent(this, ChallengeBase.class);

			if(readOnly) {
				intent.putExtra("com.cynovik.guide.game.readonly", true);
				intent.putExtra("com.cynovik.guide.game.challenge_result",
						status != null && status.getChallengeResult(mNextChallenge));
			}

			// Keep the treasure id to keep track of different treasures
			intent.putExtra("com.cynovik.treasurehunt.TREASURE_ID", mLastOpenTreasure.getId());
			intent.putExtra("CHALLENGE_ID", challenges[mNextChallenge].getId());
			intent.putExtra("CHALLENGE_TYPE", challenges[mNextChallenge].getChallengeName());
			intent.putExtra("CHALLENGE_PARAMETER", challenges[mNextChallenge].getChallengeParameter());
			intent.putExtra("fragment_class", "com.cynovik.guide.game.challenge." +
					convertToClassName(challenges[mNextChallenge].getChallengeName()));
			intent.putExtra("com.cynovik.guide.game.challenges_left", numOfChallenges - mNextChallenge);
			intent.putExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", mGameInstanceId);
			intent.putExtra("com.cynovik.treasurehunt.GAME_ID", mGameId);
			intent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", mGameLocale);
			intent.putExtra("com.cynovik.treasurehunt.CHALLENGE_SCORE", challenges[mNextChallenge].getScore());
			intent.putExtra("com.cynovik.treasurehunt.CHALLENGE_SCORE_PENALTY", challenges[mNextChallenge].getScorePenaltyForHint());
			intent.putExtra("com.cynovik.treasurehunt.CHALLENGE_TIME_PENALTY", challenges[mNextChallenge].getTimePenaltyForHint());
			intent.putExtra("com.cynovik.guide.intent.CHALLENGE_TEMPLATE", challenges[mNextChallenge].getChallengeTemplate());

			Log.d(TAG, "starting next challenge: " + mNextChallenge + ", readonly: " + readOnly);
			startActivity(intent);
		} else if (mGame.isIndoor()) {
			goBackToGame();
		}
	}

	/**
	 * Request kept by PersistedRequestsManager. The finish time is read from the server clock once
	 * in the constructor, so every build() of this object sends that same time.
	 */
	public static class TeamFinishedRequest implements PersistedRequestsManager.RequestBuilder<Boolean> {
		private static final long serialVersionUID = -7169393387328926183L;
		private long teamFinishedTime;
		private String teamId;
		private int gameInstanceId;

		public TeamFinishedRequest(String myTeamId, int gameId) {
			this.teamFinishedTime = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis();
			this.teamId = myTeamId;
			this.gameInstanceId = gameId;
		}

		@Override
		public Single<Boolean> build() {
			return LfyMaster.getInstance().getGameManager().sendTeamFinished(teamFinishedTime, teamId, gameInstanceId);
		}
	}

	/**
	 * Found time is captured at construction like TeamFinishedRequest; the map turns any
	 * successful reply into true, so only an error counts as failure.
	 */
	public static class TreasureFoundRequest implements PersistedRequestsManager.RequestBuilder<Boolean> {
		private static final long serialVersionUID = -6827443669036021673L;
		private long treasureFoundTime;
		private final boolean isIndoor;
		private final int gameInstanceId;
		private final String teamId;
		private final String playerId;
		private final int teamScore;
		private final Coordinate teamPosition;
		private final String treasureId;
		private final int scoreEarned;
		private final String description;

		public TreasureFoundRequest(boolean isIndoor, int gameInstanceId, String teamId, String playerId, int teamScore, Coordinate teamPosition, String treasureId, int scoreEarned, String description) {
			this.treasureFoundTime = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis();
			this.isIndoor = isIndoor;
			this.gameInstanceId = gameInstanceId;
			this.teamId = teamId;
			this.playerId = playerId;
			this.teamScore = teamScore;
			this.teamPosition = teamPosition;
			this.treasureId = treasureId;
			this.scoreEarned = scoreEarned;
			this.description = description;
		}

		@Override
		public Single<Boolean> build() {
			return LfyMaster.getInstance().getGameManager().sendTreasureFound(treasureFoundTime, isIndoor, gameInstanceId, teamId, playerId, teamScore, teamPosition, treasureId, scoreEarned, description)
					.map(aBoolean -> true);
		}
	}

	/**
	 * Carries the challenge outcome, optional image and video files, and hint penalties that
	 * challengeFinished computed; build() sends them unchanged.
	 */
	public static class ChallengeResultRequest implements PersistedRequestsManager.RequestBuilder<Boolean> {
		private static final long serialVersionUID = 5573784796654975781L;
		private final int gameInstanceId;
		private final String teamId;

		private final String playerId;
		private final int teamScore;
		private final Coordinate teamPosition;
		private final String challengeId;
		private final boolean challengeResult;
		private final File uploadedImage;
		private final File uploadedVideo;
		private final int scoreEarned;
		private final String description;
		private final int timePenalty;
		private final int scorePenalty;

		public ChallengeResultRequest(int gameInstanceId, String teamId, String playerId, int teamScore, Coordinate teamPosition, String challengeId, boolean challengeResult, File uploadedImage, File uploadedVideo, int scoreEarned, String description, int timePenalty, int scorePenalty) {
			this.gameInstanceId = gameInstanceId;
			this.teamId = teamId;
			this.playerId = playerId;
			this.teamScore = teamScore;
			this.teamPosition = teamPosition;
			this.challengeId = challengeId;
			this.challengeResult = challengeResult;
			this.uploadedImage = uploadedImage;
			this.uploadedVideo = uploadedVideo;
			this.scoreEarned = scoreEarned;
			this.description = description;
			this.timePenalty = timePenalty;
			this.scorePenalty = scorePenalty;
		}

		@Override
		public Single<Boolean> build() {
			return LfyMaster.getInstance().getGameManager().sendChallengeResult(gameInstanceId, teamId, playerId, teamScore, teamPosition, challengeId, challengeResult, uploadedImage, uploadedVideo, scoreEarned, description, timePenalty, scorePenalty);
		}
	}

	/**
	 * Does nothing without an open treasure. The first time a treasure's find is reported, this
	 * restarts the team timer, queues the request online, finishes the team when hasMoreTreasures
	 * is false, and marks the find as sent. It then checks coupons, returns to PLAYING and calls
	 * the hook with a status that may be null.
	 */
	protected void goBackToGame() {
		if (mLastOpenTreasure == null) {
			return;
		}
		TreasureStatus status = mGameProgress.getTreasureStatus(mLastOpenTreasure.getId());
		mNextChallenge = -1;
		if (status != null && !status.isTreasureFoundSent()) {
			Log.d(TAG, "sending found treasure task: " + mLastOpenTreasure.getId());
			mMyTeam.setStartTime(LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis());
			if (!mGame.isOffline()) {
				PersistedRequestsManager.getInstance().addRequest(new TreasureFoundRequest(
						mGame.isIndoor(), mGameInstanceId, mMyTeam.getId(), mPlayerId, mMyTeam.getEarnedScore(),
						mMyTeam.getPosition(), mLastOpenTreasure.getId(), mLastOpenTreasure.getScore(),
						mLastOpenTreasure.getTitle()
				));
			}
			if (!hasMoreTreasures()) {
				teamFinished();
			}
			// Marking the find as sent makes later calls for this treasure skip this block, so the
			// request is queued once.
			mGameProgress.treasureFoundSentToServer(mLastOpenTreasure);
		}
		
		checkCoupons();
		mGameStatus = GameStatus.PLAYING;
		onTreasureChallengeFinished(status);
	}

	protected void checkCoupons() {
		if (mGameProgress != null) {
			mGameProgress.checkCoupons();
		}
	}

	/**
	 * Every coupon is queued. When resumed, the head is shown at once; that is the oldest waiting
	 * coupon, not necessarily this one.
	 */
	void onNewCouponEarned(Coupon coupon) {
		Log.d(TAG, "new coupon earned: " + coupon.getId() + ", resumed: " + mResumed);
		mNewCoupons.add(coupon);
		if(mResumed) {
			startActivity(new Intent(this, CouponActivity.class)
					.putExtra("extra_coupon", mNewCoupons.poll()));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		Log.d(TAG, "onResume, newCoupon size: " + mNewCoupons.size());
		// Only one coupon is shown per resume; returning from CouponActivity resumes this screen
		// again, which shows the next one.
		if (!mNewCoupons.isEmpty()) {
			startActivity(new Intent(this, CouponActivity.class)
					.putExtra("extra_coupon", mNewCoupons.poll()));
		}
	}

	@Override
	protected void onPause() {
		mResumed = false;
		super.onPause();
	}

	protected String getWinner() {
		return mGameProgress.getWinner();
	}

	/**
	 * False before progress exists.
	 */
	protected boolean canUseRewardItem(String items) {
		return mGameProgress != null && mGameProgress.canUseRewardItem(items);
	}

	protected int getInvisiblePotionNumber() {
		return mGameProgress != null ? mGameProgress.getInvisiblePotionNumber() : 0;
	}
	

	private boolean mIsOrganizer = false;

	protected boolean isOrganizer() {
		return mIsOrganizer;
	}

	/**
	 * TEAM_FINISHED still counts as running; only GAME_OVER does not.
	 */
	protected boolean isGameRunning() {
		return mGameProgress.getGameStatus() != GameProgress.GameStatus.GAME_OVER;
	}

	protected GameStatus getGameStatus() {
		return mGameStatus;
	}
	
	protected GameProgress.GameStatus getGameProgressStatus() {
		return mGameProgress.getGameStatus();
	}

	public GameProgress getGameProgress() {
		return mGameProgress;
	}

	protected String getGameId() {
		return mGameId;
	}

	protected String getGameLocale() {
		return mGameLocale;
	}

	protected TreasureStatus getTreasureStatus(String treasureId) {
		return mGameProgress.getTreasureStatus(treasureId);
	}

	protected int getScore() {
		return mMyTeam != null ? mMyTeam.getScore() : 0;
	}

	/**
	 * The stored position is what the challenge and treasure requests send as the team position.
	 */
	protected void updateTeamPosition(Coordinate myPosition) {
		if (mMyTeam != null) {
			mMyTeam.setPosition(myPosition);
		}
	}

	/**
	 * Must be called before startChallengeForTreasure, challengeFinished or goBackToGame, which
	 * all read the open treasure.
	 */
	protected void setLastOpenTreasure(ChallengeStation openTreasure) {
		mLastOpenTreasure = openTreasure;
		mGameProgress.treasureOpened(openTreasure);
	}
	
	protected ChallengeStation getLastOpenTreasure() {
		return mLastOpenTreasure;
	}
	
	/**
	 * Accepts a treasure only the first time and only while the game is in progress; otherwise it
	 * returns false with no change. A treasure without challenges does not enter CHALLENGING, but
	 * the index still starts at 0.
	 */
	protected boolean treasureFound(ChallengeStation treasure) {
		if (mGameProgress.getTreasureStatus(treasure.getId()) == null && mGameProgress.getGameStatus() == GameProgress.GameStatus.GAME_IN_PROGRESS) {
			if (treasure.getChallenges().length > 0) {
				mGameStatus = GameStatus.CHALLENGING;
			} 
			mNextChallenge = 0;
			mGameProgress.treasureFound(treasure);
			return true;
		}
		return false;
	}
	
	protected boolean isTreasureFound(ChallengeStation treasure) {
		return mGameProgress.getTreasureStatus(treasure.getId()) != null;
	}
	
	private void updateTeams(PListArray teamList) {
		// The server list is merged using this team's id, then treasure states are refreshed from
		// the server before subclasses are told.
		mGame.updateTeams(teamList, mMyTeam.getId());
		mGameProgress.updateTreasuresFromServer();
		onTeamsUpdated();
	}


	/**
	 * Applies a server update: teams first, then a local finish when the server status is FINISHED
	 * and progress is not already GAME_OVER. A null dictionary skips straight to the one-time
	 * team-finished dialog.
	 */
	protected void refreshTeams(PListDict pDict) {
		if (pDict != null) {
			PListArray teams = pDict.getConfigurationArray(PLIST_KEY_TEAMS_INFO);
			updateTeams(teams);
			if (mGameProgress.getGameStatus() != GameProgress.GameStatus.GAME_OVER
					&& pDict.getConfiguration(PLIST_KEY_STATUS_CODE).getValue().equals(STATUS_CODE_FINISHED)) {
				finishGame();
			}
		}

		if (mShowTeamFinishedShare && mGameProgress != null && mGameProgress.getGameStatus() == GameProgress.GameStatus.TEAM_FINISHED) {
			mShowTeamFinishedShare = false;

			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
					.setTitle(getGameOverTitle(mGame))
					.setMessage("", null)
					.setMessage(getGameOverMessage(mGame))
					.setPositiveButton(R.string.blog_close, (dialog, which) -> dialog.dismiss());
			// The share button sends the scoreboard share URL for this instance, team and player
			// as plain text through a chooser.
			if (BuildConfig.SHOW_FACEBOOK_SHARE) {
				builder.setNegativeButton(R.string.share, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						String message = LfyMaster.getInstance().getGameManager().getScoreboardShareUrl(String.valueOf(mGameInstanceId), mTeamId, mPlayerId);
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
					}
				});
			}
			builder.show();
		}
	}

	/**
	 * The dialogs of the finish poll; the scoreboard button opens the link that the game-over
	 * texts give, which the game screen takes.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused, so the winner text is fixed when
		// this dialog is first shown.
		if (id == R.id.dialog_game_finished) {
			CharSequence message = getGameOverMessage(mGame);
			if (StringUtils.isNotBlank(getWinner())) {
				message = TextUtils.concat(message, "\n\n", getString(R.string.hunt_winner, getWinner()));
			}
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(getGameOverTitle(mGame))
					.setMessage(message)
					.setPositiveButton(R.string.ok, null)
					.setNeutralButton(R.string.hunt_scoreboard, (d, which) ->
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getOpenScoreboardUrl()))))
					.create();
			// Game-over texts may link to the scoreboard.
			dialog.setOnShowListener(d -> ((TextView) dialog.findViewById(android.R.id.message))
					.setMovementMethod(LinkMovementMethod.getInstance()));
			return dialog;
		} else if (id == R.id.dialog_waiting_finishing) {
			// Non-cancelable so it stays up until the finish loop removes it.
			return new AlertDialog.Builder(this)
					.setMessage(R.string.hunt_waiting_finishing)
					.setCancelable(false)
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Falls back to the default title when the game gives a blank one.
	 */
	protected String getGameOverTitle(GameInterface game) {
		return StringUtils.isNotBlank(game.getGameOverTitle()) 
				? game.getGameOverTitle() : getString(R.string.game_over);
	}

	/**
	 * The placeholder scoreboard link in the subtitle is replaced by the subclass's URL before the
	 * text is turned into HTML or plain text; a blank subtitle uses the default message.
	 */
	protected CharSequence getGameOverMessage(GameInterface game) {
		String subtitle = game.getGameOverSubtitle();
		return StringUtils.isNotBlank(subtitle)
				? Utils.getTextOrHtml(subtitle.replace("\"cynovik://scoreboard\">", "\"" + getOpenScoreboardUrl() + "\">"))
				: getString(R.string.dialog_message_game_over);
	}

	/**
	 * Removes itself from mServerRequests on either outcome, which ends the finish loop's wait.
	 * Subclasses that override onSuccess must call super, as hideMyPosition does, or the loop
	 * keeps waiting.
	 */
	class GameProgressObserver<T> extends DisposableSingleObserver<T> {

		@Override
		public void onSuccess(T t) {
			mServerRequests.remove(this);
		}

		@Override
		public void onError(Throwable e) {
			mServerRequests.remove(this);
		}
	}
}
