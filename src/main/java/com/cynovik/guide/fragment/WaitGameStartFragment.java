/*
 * Joins a game instance when attached, then polls the server for the list of joined teams, passing
 * everything to the host activity through WaitGameStartCallback. onAttach finds the game from the
 * guid argument and starts joinGame, whose result arrives on the main thread. A fresh join reports
 * teamJoined and starts polling. A rejoin reports rejoinGame with the restored state and does not
 * start polling itself. Polling is started in onResume and stopped in onPause and onDestroy, but
 * resumePulling does nothing until the join observer is disposed. Each poll refreshes the team log
 * and, once the status is no longer NOT_STARTED, also reports gameStarted.
 */
package com.cynovik.guide.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.game.Settings;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.RejoinGameResult;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

@SuppressLint("HandlerLeak")
public class WaitGameStartFragment extends Fragment {
    WaitGameStartCallback mCallback;
    private static final String TAG = "WaitGameStartFragment";
    private static final String ARG_GAME_ID = "arg_game_id";
    private static final String ARG_NICK_NAME = "arg_nick_name";
    private static final String ARG_EMAIL = "arg_email";
    private static final String ARG_METADATA = "arg_metadata";
    private static final String ARG_PLAYING_SOLO = "arg_playing_solo";
    private static final String ARG_TEAM_ID = "arg_team_id";
    private static final String ARG_PLAYER_ID = "arg_player_id";

    private static final String PLIST_KEY_JOINED_TEAMS = "joined_teams";
    private static final String PLIST_KEY_IS_ORGANIZER = "is_organizer";

    private LfyCatalogItem mGame;
    int mGameInstanceId;
    private Disposable mPullJoinedTeams;

    /**
     * Every key is always put, even when null; Bundle.getString with a default returns the default
     * for a stored null, so passing a null nickName makes onAttach use Settings.getNickName().
     */
    public static WaitGameStartFragment getInstance(String gameGuid, String nickName, String email, String metadata, boolean playingSolo, int teamId, String playerId) {
        WaitGameStartFragment fragment = new WaitGameStartFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GAME_ID, gameGuid);
        args.putString(ARG_NICK_NAME, nickName);
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_METADATA, metadata);
        args.putBoolean(ARG_PLAYING_SOLO, playingSolo);
        args.putInt(ARG_TEAM_ID, teamId);
        args.putString(ARG_PLAYER_ID, playerId);
        fragment.setArguments(args);
        return fragment;
    }


    private final DisposableSingleObserver<JoinGameResult> mJoinGameSubscriber = new DisposableSingleObserver<JoinGameResult>() {

        @Override
        public void onSuccess(JoinGameResult joinGameResult) {
            // RejoinGameResult is checked first because it carries the extra restored fields (team
            // score, status, start times) that rejoinGame needs.
            if (joinGameResult instanceof RejoinGameResult) {
                mGame.gameFinished();
                mCallback.rejoinGame(((RejoinGameResult) joinGameResult).joinedTeams, joinGameResult.teamId, joinGameResult.playerId, ((RejoinGameResult) joinGameResult).teamScore, ((RejoinGameResult) joinGameResult).isOrganizer, ((RejoinGameResult) joinGameResult).gameStatus,
                        ((RejoinGameResult) joinGameResult).startTime, ((RejoinGameResult) joinGameResult).gameDuration, ((RejoinGameResult) joinGameResult).instanceStartTime, ((RejoinGameResult) joinGameResult).instanceDuration);
                dispose();
            } else {
                mCallback.teamJoined(joinGameResult.teamId, joinGameResult.teamName, joinGameResult.playerId);
                // Disposing must come before resumePulling, which starts polling only when this
                // observer reports isDisposed.
                dispose();
                resumePulling();
            }
        }

        @Override
        public void onError(Throwable e) {
            mCallback.joinError(e);
        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mGame = LfyMaster.getInstance().getCatalogManager().findGuideById(getArguments().getString(ARG_GAME_ID));
        String nickName = getArguments().getString(ARG_NICK_NAME, Settings.getInstance().getNickName());
        String email = getArguments().getString(ARG_EMAIL, Settings.getInstance().getEmail());
        String metadata = getArguments().getString(ARG_METADATA, Settings.getInstance().getMetadata());
        boolean playingSolo = getArguments().getBoolean(ARG_PLAYING_SOLO, false);
        int teamId = getArguments().getInt(ARG_TEAM_ID, 0);
        String playerId = getArguments().getString(ARG_PLAYER_ID);

        // When the guid matches no game, the activity is finished and mCallback is never set.
        // Because the join observer stays undisposed, resumePulling will not start polling.
        if (mGame == null) {
            getActivity().finish();
            return;
        }

        mGameInstanceId = mGame.getGameInfo().gameInstanceId;
        LfyMaster.getInstance()
                .getGameManager()
                .joinGame(mGameInstanceId, nickName, email, Settings.getInstance().getUserId(), metadata, playingSolo, teamId, playerId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mJoinGameSubscriber);

        // Assigned after subscribing, but results are delivered through the main-thread scheduler,
        // which runs them only after onAttach returns, so the handlers see a non-null callback.
        // The host context must implement WaitGameStartCallback or this cast throws.
        mCallback = (WaitGameStartCallback) context;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops any join result still pending so its handlers cannot run against the callback
        // cleared on the next line.
        mJoinGameSubscriber.dispose();
        mCallback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        suspendPulling();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumePulling();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also stops polling here because onDestroy can follow without another onPause;
        // suspendPulling is safe to call when nothing is running.
        suspendPulling();
    }


    public void suspendPulling() {
        if (mPullJoinedTeams != null) {
            mPullJoinedTeams.dispose();
            // Clearing the field lets resumePulling start a new poll; a non-null field means one
            // is already running.
            mPullJoinedTeams = null;
        }

    }

    public void resumePulling() {
        // Polling starts only once the join request has completed.
        if (mPullJoinedTeams == null) {
            if (mJoinGameSubscriber.isDisposed()) {
                // The joined-teams request is repeated through RequestUtil.repeatSingle with the
                // argument 10. Network work runs on the io scheduler and results are consumed on
                // the main thread.
                mPullJoinedTeams = RequestUtil.<PListDict>repeatSingle(LfyMaster.getInstance().getGameManager().getJoinedTeams(mGameInstanceId), 10).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(mConsumeTeamInfo);
            }
        }
    }


    public interface WaitGameStartCallback {
        void refreshLog(PListArray joinedTeams, boolean isOrganizer);

        void teamJoined(String teamId, String teamName, String playerId);

        void rejoinGame(PListArray arrayOfJoinedTeam, String teamId, String playerId, int teamScore, boolean isOrganizer, String gameStatus, long startTime, int gameDuration, long instanceStartTime, int instanceDuration);

        void joinError(Throwable e);

        void gameStarted(String newStatus, PListArray joinedTeams, long startedAtTimestamp, int instanceDuration);
    }


    private Consumer<PListDict> mConsumeTeamInfo = new Consumer<PListDict>() {
        @Override
        public void accept(PListDict pListDict) throws Exception {
            // While the status_code is NOT_STARTED, only the team log is refreshed. Any other
            // status also refreshes the log and then triggers gameStarted with that status.
            if (pListDict.getConfiguration("status_code").getValue().equals("NOT_STARTED")) {
                // mCallback is null after onDetach, so late poll results are ignored.
                if (mCallback != null) {
                    // is_organizer counts only when its value is exactly "True"; "true" or "1" is
                    // read as false.
                    mCallback.refreshLog(pListDict.getConfigurationArray(PLIST_KEY_JOINED_TEAMS), pListDict.getConfiguration(PLIST_KEY_IS_ORGANIZER).getValue().equals("True"));
                }
            } else {
                if (mCallback != null) {
                    if (!getActivity().isFinishing()) {
                        PListArray joinedTeams = pListDict.getConfigurationArray(PLIST_KEY_JOINED_TEAMS);
                        mCallback.refreshLog(joinedTeams, pListDict.getConfiguration(PLIST_KEY_IS_ORGANIZER).getValue().equals("True"));

                        // Stays 0 when instance_start_time is missing or unparsable, so "abc"
                        // gives 0 and "1500" gives 1500.
                        long instanceStartTime = 0L;
                        if (pListDict.containsKey("instance_start_time")) {
                            try {
                                instanceStartTime = Long.parseLong(pListDict.getConfiguration("instance_start_time").getValue());
                            } catch (NumberFormatException e) {
                            }
                        }
                        // instance_duration falls back to 0 when absent, in the same way as the
                        // start time above.
                        mCallback.gameStarted(pListDict.getConfiguration("status_code").getValue(), joinedTeams, instanceStartTime, PListUtils.getIntWithDefault(pListDict, "instance_duration", 0));
                    }
                }
            }
        }
    };
}
