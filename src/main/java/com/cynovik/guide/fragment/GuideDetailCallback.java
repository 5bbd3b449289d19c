/*
 * Connects the guide detail screen to audio playback, tour and game start-up, purchases and the
 * nickname dialog. The activity given to the constructor must also implement
 * GuideDetailFrag.ActivityCallback, which supplies the current fragment, guide indexes and, for
 * the nested dialogs, this callback object. Starting a guide runs from startGuide into one of
 * three dialogs or directly into restartTour or joinGame, and from joinGame into startGame, which
 * launches the tour or game activity. A single MediaPlayer is shared by every fragment shown by
 * the activity; mCurrentAudioGuide and mCurrentAudioLocale record what it holds. The host must
 * forward onActivityResult for payments to arrive and call destroy to release the player.
 */
package com.cynovik.guide.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.TourGuideActivity;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.game.TreasureHuntActivity;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.util.ListMaterialDialogBuilder;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;
import com.cynovik.museum.IndoorGuideActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.GameInstance;
import com.cynovik.sdk.core.model.Guide;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as fragment callback, payment result delegate and MediaPlayer completion listener at
 * once; the constructor registers this object on the player it creates.
 */
public class GuideDetailCallback implements GuideDetailFrag.FragCallback, IPaymentResultDelegate, MediaPlayer.OnCompletionListener {
    private static final String TAG = GuideDetailCallback.class.getName();

    /**
     * Asks whether an outdoor tour should use GPS. Both the positive and negative buttons launch
     * TourGuideActivity and differ only in the LocaleTourGPS extra; the neutral cancel button has
     * no case in the switch and only closes the dialog.
     */
    public static final class StartTourDialog extends DialogFragment implements DialogInterface.OnClickListener {
        static final String ARG_GUIDE_INDEX = "index";
        static final String ARG_GUIDE_LOCALE = GuideDetailCallback.ARG_GUIDE_LOCALE;

        /**
         * Only the list index and locale code go into the arguments, so the dialog can be rebuilt
         * from its Bundle; the guide object is looked up again in onCreateDialog.
         */
        public static StartTourDialog newInstance(int index, LfyCatalogItem.LocaleResource locale) {
            StartTourDialog dialog = new StartTourDialog();
            final Bundle args = new Bundle();
            args.putInt(ARG_GUIDE_INDEX, index);
            args.putString(ARG_GUIDE_LOCALE, locale.getLocaleCode());
            dialog.setArguments(args);
            return dialog;
        }

        private LfyCatalogItem mGuide;
        private LfyCatalogItem.LocaleResource mLocale;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // The host activity must implement GuideDetailFrag.ActivityCallback or the cast
            // throws, and the stored index must still resolve to the same guide through getGuide.
            mGuide = ((GuideDetailFrag.ActivityCallback) getActivity()).getGuide(getArguments().getInt(ARG_GUIDE_INDEX));
            mLocale = mGuide.getLocale(getArguments().getString(ARG_GUIDE_LOCALE));

            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(mLocale.getTitle())
                    .setMessage(R.string.dialog_msg_start_tour)
                    .setPositiveButton(R.string.dialog_btn_use_gps, this)
                    .setNegativeButton(R.string.dialog_btn_no_gps, this)
                    .setNeutralButton(R.string.cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE:
                    final Intent intent = new Intent(getActivity(), TourGuideActivity.class);
                    intent.putExtra("com.cynovik.guide.id", mGuide.getId());
                    intent.putExtra("com.cynovik.guide.locale", mLocale.getLocaleCode());
                    // True for the positive "use GPS" button, false for the negative button that
                    // shares this branch.
                    intent.putExtra("LocaleTourGPS", which == DialogInterface.BUTTON_POSITIVE);
                    startActivity(intent);
                    break;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // The references are dropped on detach and are filled in again the next time
            // onCreateDialog runs.
            mGuide = null;
            mLocale = null;
        }
    }

    /**
     * Offers to start a new game or resume the current one for a guide. The positive button picks
     * its path by offline, paid and locked state; the negative button always goes to joinGame.
     */
    public static final class JoinGameDialog extends DialogFragment implements DialogInterface.OnClickListener {
        static final String ARG_GUIDE_INDEX = "index";
        static final String ARG_GUIDE_LOCALE = GuideDetailCallback.ARG_GUIDE_LOCALE;

        static JoinGameDialog newInstance(int index, LfyCatalogItem.LocaleResource locale) {
            JoinGameDialog dialog = new JoinGameDialog();
            final Bundle args = new Bundle();
            args.putInt(ARG_GUIDE_INDEX, index);
            args.putString(ARG_GUIDE_LOCALE, locale.getLocaleCode());
            dialog.setArguments(args);
            return dialog;
        }

        private LfyCatalogItem mGuide;
        private LfyCatalogItem.LocaleResource mLocale;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            mGuide = ((GuideDetailFrag.ActivityCallback) getActivity()).getGuide(getArguments().getInt(ARG_GUIDE_INDEX));
            mLocale = mGuide.getLocale(getArguments().getString(ARG_GUIDE_LOCALE));
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(mLocale.getTitle())
                    .setMessage(R.string.start_new_or_join_game)
                    .setPositiveButton(R.string.start_new_game, this)
                    .setNegativeButton(R.string.resume_game, this)
                    .setNeutralButton(R.string.cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final GuideDetailFrag.ActivityCallback activity = (GuideDetailFrag.ActivityCallback) getActivity();
            final LfyCatalogItem.LocaleResource locale = mLocale;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Offline games keep team name, email, team and progress under the guide id as
                    // a string; these are cleared first so joinGame begins without the earlier
                    // team.
                    if (mGuide.isOffline()) {
                        String gameCode = String.valueOf(mGuide.getId());
                        Settings.getInstance().clearTeamNameForGame(gameCode);
                        Settings.getInstance().clearEmailForGame(gameCode);
                        Settings.getInstance().clearGameTeam(gameCode);
                        Settings.clearGameProcess(getActivity(), gameCode);
                        activity.getCallback().joinGame(mGuide, locale);
                    } else if (!mGuide.isFree()) {
                        activity.getCallback().buyGuide(mGuide);
                    } else {
                        // A locked free game is only reset and rejoined when the reset-dialog
                        // build flag is on; otherwise a new instance is requested from the server
                        // through createGameInstance(LfyCatalogItem).
                        if (BuildConfig.SHOW_RESET_DIALOG_BEFORE_GAME && mGuide.isLocked()) {
                            GuideApp.reset(requireContext());
                            activity.getCallback().joinGame(mGuide, locale);
                        } else {
                            activity.getCallback().createGameInstance(mGuide);
                        }
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Resuming reuses whatever team and game info are stored; as the last case it
                    // needs no break.
                    activity.getCallback().joinGame(mGuide, locale);
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mGuide = null;
            mLocale = null;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }
    }

    /**
     * Shown by startGuide when an outdoor tour has a saved stop point. ARG_GUIDE_LOCALE here
     * resolves to the enclosing class's constant, the same key onCreateDialog reads.
     */
    public static final class ContinueTourDialog extends DialogFragment implements DialogInterface.OnClickListener {
        static final String ARG_GUIDE_INDEX = "index";

        public static ContinueTourDialog newInstance(int index, LfyCatalogItem.LocaleResource locale) {
            ContinueTourDialog dialog = new ContinueTourDialog();
            final Bundle args = new Bundle();
            args.putInt(ARG_GUIDE_INDEX, index);
            args.putString(ARG_GUIDE_LOCALE, locale.getLocaleCode());
            dialog.setArguments(args);
            return dialog;
        }

        private LfyCatalogItem mGuide;
        private LfyCatalogItem.LocaleResource mLocale;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            mGuide = ((GuideDetailFrag.ActivityCallback) getActivity()).getGuide(getArguments().getInt(ARG_GUIDE_INDEX));
            mLocale = mGuide.getLocale(getArguments().getString(ARG_GUIDE_LOCALE));

            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(mLocale.getTitle())
                    .setPositiveButton(R.string.dialog_continue_tour, this)
                    .setNegativeButton(R.string.dialog_restart_tour, this)
                    .setNeutralButton(R.string.cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Unlike StartTourDialog, this launch sends no LocaleTourGPS extra.
                    EventUtil.logTourResumed(getActivity(), mGuide.getId(), EventUtil.GuideType.OUTDOOR);
                    final Intent intent = new Intent(getActivity(), TourGuideActivity.class);
                    intent.putExtra("com.cynovik.guide.id", mGuide.getId());
                    intent.putExtra("com.cynovik.guide.locale", mLocale.getLocaleCode());
                    startActivity(intent);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Restarting sets the saved stop point to 0 and removes the pin usage entry.
                    // For guide 42 and locale "en" the keys are "42_en_StopPoint" and
                    // "42_en_pin_usage", the same stop point key startGuide reads. apply updates
                    // the in-memory preferences at once, so restartTour already sees the reset
                    // value.
                    SharedPreferences localStopPoints = getActivity().getSharedPreferences("LocaleTourStopPoint", Context.MODE_PRIVATE);
                    String spKey = mGuide.getId() + "_" + mLocale.getLocaleCode() + "_StopPoint";
                    localStopPoints.edit().putInt(spKey, 0).remove(mGuide.getId() + "_" + mLocale.getLocaleCode() + "_pin_usage").apply();
                    ((GuideDetailFrag.ActivityCallback) getActivity()).getCallback().restartTour(mGuide, mLocale);
                    break;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mGuide = null;
            mLocale = null;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }
    }

    /**
     * Bundle key for the locale code, shared by the three dialogs and by the NicknameDialog
     * arguments read in getNickNameDialogLocale.
     */
    static final String ARG_GUIDE_LOCALE = "locale";

    FragmentActivity mActivity;
    LfyMaster.LfyDownloadManager mDownloadManager;
    LfyMaster.LfyPaymentManager mPaymentManager;
    /**
     * The same object as mActivity, cast once in the constructor.
     */
    @NonNull
    GuideDetailFrag.ActivityCallback mCallback;
    MediaPlayer mAudioPlayer;
    /**
     * Guide whose audio is loaded in mAudioPlayer; set only after a successful prepare and start,
     * and compared by reference in onCompletion.
     */
    LfyCatalogItem mCurrentAudioGuide;
    LfyCatalogItem.LocaleResource mCurrentAudioLocale;

    Intent mIndoorIntent;

    /**
     * Throws ClassCastException if the activity does not implement
     * GuideDetailFrag.ActivityCallback.
     */
    public GuideDetailCallback(FragmentActivity activity) {
        mActivity = activity;
        mCallback = (GuideDetailFrag.ActivityCallback) activity;
        mDownloadManager = LfyMaster.getInstance().getDownloadManager();
        mPaymentManager = LfyMaster.getInstance().getPaymentManager();
        mAudioPlayer = new MediaPlayer();
        mAudioPlayer.setOnCompletionListener(this);
    }

    /**
     * Unhooks this listener and releases the player; no audio method may be called afterwards.
     */
    public void destroy() {
        mAudioPlayer.setOnCompletionListener(null);
        mAudioPlayer.release();
    }

    public void onPause() {
    }

    /**
     * Passes every activity result unfiltered to the payment manager; without this call the
     * purchase started in buyGuide gets no result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mPaymentManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean playAudio(GuideDetailFrag thisFrag, LfyCatalogItem.LocaleResource locale) {
        final LfyCatalogItem thisGuide = thisFrag.getGuide();

        if (!mDownloadManager.isDownloadedAudio(thisGuide, locale)) {
            return false;
        }

        // Resume the already loaded audio; on failure fall back to reloading it
        if (mCallback.getCurrentFrag() == thisFrag && locale.equals(mCurrentAudioLocale)) {
            try {
                mAudioPlayer.start();
                return true;
            } catch (Exception e) {
                // Any failure to resume falls through to a full reload below instead of returning.
                e.printStackTrace();
            }
        }

        // reset returns the player to idle from any state (playing, paused or completed), which
        // setDataSource requires.
        mAudioPlayer.reset();

        try {
            mAudioPlayer.setDataSource(LfyResource.getGuideAudio(thisGuide, locale).getAbsolutePath());
            // prepare is synchronous and blocks until the local file is ready to play.
            mAudioPlayer.prepare();
            mAudioPlayer.start();
            // Only updated after start succeeds; on IOException both fields keep their earlier
            // values while the player stays reset.
            mCurrentAudioGuide = thisGuide;
            mCurrentAudioLocale = locale;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        GuideDetailFrag currentFrag = mCallback.getCurrentFrag();
        if (currentFrag != null && currentFrag.getGuide() == mCurrentAudioGuide) {
            currentFrag.audioPlayed(mCurrentAudioLocale);
        }
    }

    @Override
    public boolean pauseAudio(GuideDetailFrag thisFrag, LfyCatalogItem.LocaleResource locale) {
        // Pauses only when isAudioPlaying is true for this fragment and locale; returns false when
        // nothing matching plays or when pause throws.
        if (!isAudioPlaying(thisFrag, locale)) {
            return false;
        }
        try {
            mAudioPlayer.pause();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isAudioPlaying(GuideDetailFrag thisFrag, LfyCatalogItem.LocaleResource locale) {
        // The guide is not compared: fragment identity plus an equal locale and an active player
        // are all required.
        return mCallback.getCurrentFrag() == thisFrag && locale.equals(mCurrentAudioLocale) && mAudioPlayer.isPlaying();
    }

    @Override
    public GuideDetailFrag.GuideStatus getGuideStatus(GuideDetailFrag thisFrag, LfyCatalogItem.LocaleResource locale) {
        final LfyCatalogItem thisGuide = thisFrag.getGuide();
        // With no upgrade available the guide counts as installed; only a game that still needs an
        // instance returns CREATE_GAME instead of DOWNLOADED.
        if (!mDownloadManager.isItemUpgradeAvailable(thisGuide, locale)) {
            if (thisGuide.getItemType() == LfyCatalogItem.ItemType.INDOOR &&
                    thisGuide.isGame() && CatalogManager.getInstance().shouldStartGame(thisGuide)) {
                return GuideDetailFrag.GuideStatus.CREATE_GAME;
            }
            // Online outdoor games without game info have no instance yet; offline outdoor games
            // never need one.
            if (thisGuide.isOutdoorGame() && !thisGuide.isOffline() && thisGuide.getGameInfo() == null) {
                return GuideDetailFrag.GuideStatus.CREATE_GAME;
            }
            return GuideDetailFrag.GuideStatus.DOWNLOADED;
        }
        LfyMaster.DownloadEvent downloadEvent = mDownloadManager.getDownloadStatus(thisGuide, locale);

        // Other download event types fall through to the checks below as if no download were
        // running.
        if (downloadEvent != null) {
            if (downloadEvent instanceof LfyMaster.DownloadEventStart) {
                return GuideDetailFrag.GuideStatus.STARTING_DOWNLOAD;
            } else if (downloadEvent instanceof LfyMaster.DownloadEventUnzipping) {
                return GuideDetailFrag.GuideStatus.UNZIPPING;
            } else if (downloadEvent instanceof LfyMaster.DownloadEventProgress ||
                    downloadEvent instanceof LfyMaster.DownloadEventBaseInfo) {
                return GuideDetailFrag.GuideStatus.DOWNLOADING;
            }
        }
        // An unbought guide shows BUY even when it would otherwise need a game instance.
        if (!mPaymentManager.isGuideBought(thisGuide)) {
            return GuideDetailFrag.GuideStatus.BUY;
        }

        if (thisGuide.isOutdoorGame() && !thisGuide.isOffline() && thisGuide.getGameInfo() == null) {
            return GuideDetailFrag.GuideStatus.CREATE_GAME;
        }

        // Some version is already on the device, so the newer one is offered as an upgrade.
        if (mDownloadManager.isDownloadedItem(thisGuide, locale)) {
            return GuideDetailFrag.GuideStatus.UPGRADE_AVAILABLE;
        }
        return GuideDetailFrag.GuideStatus.AVAILABLE;
    }

    @Override
    public void buyGuide(LfyCatalogItem thisGuide) {
        // Passes this object as delegate, so the outcome arrives in the onPayment methods at the
        // end of this class.
        mPaymentManager.pay(mActivity, thisGuide, this);
    }

    @Override
    public LfyMaster.LfyDownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    @Override
    public void createGameInstance(GuideDetailFrag thisFrag) {
        final LfyCatalogItem thisGuide = thisFrag.getGuide();
        if (!thisGuide.isGame()) {
            throw new RuntimeException("Start game getting a tour instance instead of game or indoor");
        }
        createGameInstance(thisGuide);
    }

    @Nullable
    private GuideDetailFrag checkCurrentFragIsGuide(LfyCatalogItem guide) {
        GuideDetailFrag currentFrag = mCallback.getCurrentFrag();
        if (currentFrag != null && guide.equals(currentFrag.getGuide())) {
            return currentFrag;
        }
        return null;
    }

    /**
     * The Disposable from subscribe is not kept, hence the lint suppression; the request runs to
     * completion and cannot be cancelled from here.
     */
    @SuppressLint("CheckResult")
    void createGameInstance(LfyCatalogItem game) {
        // The purchase receipt and store name go with the creation request.
        String receipt = LfyMaster.getInstance().getPaymentManager().getReceiptForProduct(game);
        LfyMaster.getInstance().getGameManager()
                .createGameInstance(game, receipt, LfyMaster.getInstance().getPaymentManager().getStoreName())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String instanceCode) throws Exception {
                        // For indoor games the catalog is told the game started or locked whether
                        // the request succeeds or fails.
                        if (game.getItemType() == LfyCatalogItem.ItemType.INDOOR) {
                            CatalogManager.getInstance().gameStartedOrLocked(game);
                        }
                        GuideDetailFrag currentFrag = checkCurrentFragIsGuide(game);
                        if (currentFrag != null) {
                            currentFrag.gameStarted(true);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        if (game.getItemType() == LfyCatalogItem.ItemType.INDOOR) {
                            CatalogManager.getInstance().gameStartedOrLocked(game);
                        }
                        GuideDetailFrag currentFrag = checkCurrentFragIsGuide(game);
                        if (currentFrag != null) {
                            // An HTTP 403 from the server means the game is locked; every other
                            // error is sent to Crashlytics and shown as a failed start. Nothing is
                            // shown when another guide is on screen.
                            if (t instanceof InvalidResponseCodeException && ((InvalidResponseCodeException) t).code() == 403) {
                                currentFrag.gameLocked();
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(t);
                                t.printStackTrace();
                                currentFrag.gameStarted(false);
                            }
                        }
                    }
                });
    }

    @Override
    public void startGuide(GuideDetailFrag thisFrag, LfyCatalogItem.LocaleResource locale) {
        final LfyCatalogItem thisGuide = thisFrag.getGuide();
        switch (thisGuide.getItemType()) {
            case INDOOR:
                final LfyCatalogItem.GameInfo gameInfo = thisGuide.getGameInfo();
                if (thisGuide.isGame() && gameInfo != null) {
                    if (BuildConfig.SHOW_RESET_DIALOG_BEFORE_GAME) {
                        // The dialog gets the guide's index, which it turns back into the guide
                        // through the activity's getGuide.
                        JoinGameDialog.newInstance(mCallback.indexOfGuide(thisGuide), locale)
                                .show(mActivity.getSupportFragmentManager(), "join_game_dialog");
                    } else {
                        joinGame(thisGuide, locale);
                    }
                } else {
                    mActivity.startActivity(IndoorGuideActivity.startTour(mActivity, thisGuide, locale));
                }
                break;
            case OUTDOOR:
                if (thisGuide.isGame()) {
                    // An outdoor game joins directly when it is offline with no stored team,
                    // locked, or just joined; in every other case the player chooses between a new
                    // game and resuming.
                    if (thisGuide.isOffline() && Settings.getInstance().getTeamNameForCode(String.valueOf(thisGuide.getId())) == null) {
                        joinGame(thisGuide, locale);
                    } else if (thisGuide.isLocked()) {
                        joinGame(thisGuide, locale);
                    } else if (thisGuide.getGameInfo() != null && thisGuide.getGameInfo().justJoined) {
                        joinGame(thisGuide, locale);
                    } else {
                        JoinGameDialog.newInstance(mCallback.indexOfGuide(thisGuide), locale)
                                .show(mActivity.getSupportFragmentManager(), "join_game_dialog");
                    }
                } else {
                    final SharedPreferences localStopPoints = mActivity.getSharedPreferences("LocaleTourStopPoint", Context.MODE_PRIVATE);
                    // For guide 42 and locale "en" this prefix is "42_en_"; adding "StopPoint"
                    // gives the key that ContinueTourDialog resets, and the default 0 means no
                    // saved progress.
                    String spKey = thisGuide.getId() + "_" + locale.getLocaleCode() + "_";
                    if (localStopPoints.getInt(spKey + "StopPoint", 0) == 0) {
                        restartTour(thisGuide, locale);
                    } else {
                        ContinueTourDialog.newInstance(mCallback.indexOfGuide(thisGuide), locale)
                                .show(mActivity.getSupportFragmentManager(), "continue_dialog");
                    }
                }
                break;
        }
    }

    /**
     * Logs the start and opens the tour without GPS when the downloaded tour disables location
     * detection; if no tour data is found or detection is enabled, StartTourDialog asks instead.
     */
    void restartTour(LfyCatalogItem guide, LfyCatalogItem.LocaleResource locale) {
        EventUtil.logTourStarted(mActivity, guide.getId(), EventUtil.GuideType.OUTDOOR);
        Guide info = LfyResource.getTour(guide.getId(), locale.getLocaleCode());
        if (info != null && info.isDisableLocationDetection()) {
            final Intent intent = new Intent(mActivity, TourGuideActivity.class);
            intent.putExtra("com.cynovik.guide.id", guide.getId());
            intent.putExtra("com.cynovik.guide.locale", locale.getLocaleCode());
            intent.putExtra("LocaleTourGPS", false);
            mActivity.startActivity(intent);
        } else {
            StartTourDialog.newInstance(mCallback.indexOfGuide(guide), locale)
                    .show(mActivity.getSupportFragmentManager(), "start_tour_dialog");
        }
    }

    /**
     * Online games need game info and return early with a warning without it. The stored team name
     * is keyed by the guide id as a string for offline games and by the invitation code for online
     * ones.
     */
    void joinGame(final LfyCatalogItem game, final LfyCatalogItem.LocaleResource locale) {
        final LfyCatalogItem.GameInfo gameInfo = game.getGameInfo();
        if (!game.isOffline() && gameInfo == null) {
            Log.w(TAG, "joinGame called when gameInfo is null, game: " + game.getDefaultLocale().getTitle());
            return;
        }
        String teamName, email;
        if (game.isOffline()) {
            String gameCode = String.valueOf(game.getId());
            teamName = Settings.getInstance().getTeamNameForCode(gameCode);
            email = null;
        } else {
            teamName = Settings.getInstance().getTeamNameForCode(gameInfo.invitationCode);
            email = Settings.getInstance().getTeamEmailForCode(gameInfo.invitationCode);
        }
        // In PRE_GENERATE mode a teamId of 0 means no team is assigned. Without a team list the
        // redeem fragment is placed over the content; with one, the player picks a team from a
        // list.
        if ("PRE_GENERATE".equals(game.getTeamMode()) && gameInfo != null) {
            if (gameInfo.teamId == 0) {
                if (gameInfo.teams == null) {
                    // commitAllowingStateLoss lets the fragment be added even after the activity
                    // saved its state, at the cost of the transaction being lost if the activity
                    // is recreated.
                    mActivity.getSupportFragmentManager()
                            .beginTransaction()
                            .add(android.R.id.content, new RedeemFragment(), "redeem_fragment")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commitAllowingStateLoss();
                } else {
                    final List<String> teams = new ArrayList<>();
                    for (GameInstance.GameTeam team : gameInfo.teams) {
                        teams.add(team.getName());
                    }

                    new ListMaterialDialogBuilder(mActivity)
                            .title(R.string.dialog_title_select_team)
                            .listItems(teams, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Names were added in the order of gameInfo.teams, so the same
                                    // index picks the matching team id below.
                                    String teamName = teams.get(which);
                                    Settings.getInstance().setTeamNameForCode(gameInfo.invitationCode, teamName);
                                    startGame(game, locale, teamName, null, false, gameInfo.teams.get(which).getId(), null);
                                }
                            }).show();
                }
            } else {
                // user has a pre assigned team
                final List<GameInstance.GameTeam> all = gameInfo.teams;
                GameInstance.GameTeam team = null;
                // A preassigned team is looked up by id to get its name and id; if it is not in
                // the list, the stored name and the raw teamId are used, and startGame returns
                // silently if that name is blank.
                if (all != null) {
                    for (GameInstance.GameTeam oneTeam : all) {
                        if (oneTeam.getId() == gameInfo.teamId) {
                            team = oneTeam;
                            break;
                        }
                    }
                }
                if (team != null) {
                    startGame(game, locale, team.getName(),  null, false, team.getId(), gameInfo.playerId);
                } else {
                    startGame(game, locale, teamName, null, false, gameInfo.teamId, gameInfo.playerId);
                }
            }
        } else if (!StringUtils.isBlank(teamName) && (!shouldAskForEmail() || !StringUtils.isBlank(email))) {
            startGame(game, locale, teamName, email, false, 0, null);
        } else if (!BuildConfig.SHOW_NICK_NAME_DIALOG &&
                StringUtils.isNotBlank(teamName) &&
                StringUtils.isNotBlank(email)) {
            startGame(game, locale, teamName, email, false, 0, null);
        } else {
            // Falls back to the account-wide nickname and email only when the build flag turns the
            // nickname dialog off; otherwise the dialog asks, and onEnterNickName or onCancel
            // continue from there.
            final String userName = Settings.getInstance().getNickName();
            final String userEmail = Settings.getInstance().getEmail();
            if (!BuildConfig.SHOW_NICK_NAME_DIALOG &&
                    StringUtils.isNotBlank(userName) &&
                    StringUtils.isNotBlank(userEmail)) {
                startGame(game, locale, userName, userEmail, false, 0, null);
            } else {
                NicknameDialog dialog = new NicknameDialog();
                // A new fragment usually has no arguments, so a fresh Bundle is made to carry the
                // locale code.
                Bundle bundle = dialog.getArguments();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putString(ARG_GUIDE_LOCALE, locale.getLocaleCode());
                dialog.setArguments(bundle);
                dialog.show(mActivity.getSupportFragmentManager(), "nickname_dialog");
            }
        }
    }

    /**
     * Does nothing for a blank nickname. When the build requires login and no user id is stored,
     * it logs in or registers first and launches from the success callback. Outdoor games receive
     * team and player ids; indoor games get only name, email and solo mode.
     */
    void startGame(final LfyCatalogItem tour, final LfyCatalogItem.LocaleResource locale,
                   final String nickName, final String email, boolean playSolo, int teamId, String playerId) {
        if (StringUtils.isBlank(nickName)) {
            return;
        }

        if (BuildConfig.LOGIN_BEFORE_GAME) {
            final String userId = Settings.getInstance().getUserId();
            if (StringUtils.isBlank(userId)) {
                LfyMaster.getInstance().getGameManager()
                        .loginOrRegister(nickName, email)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<String>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onSuccess(String s) {
                                // The returned id is stored, so later starts skip the login step.
                                Settings.getInstance().setUserId(s);
                                if (tour.isOutdoorGame()) {
                                    mActivity.startActivity(TreasureHuntActivity.startGame(mActivity, tour, locale, nickName, email, playSolo, teamId, playerId));
                                } else {
                                    mActivity.startActivity(IndoorGuideActivity.startGame(mActivity, tour, locale, nickName, email, playSolo));
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On a failed login no game starts; only the network error dialog
                                // is shown.
                                NetworkErrorDialog.newInstance(false).show(
                                        mActivity.getSupportFragmentManager(),
                                        "network_error_dialog"
                                );
                            }
                        });
                // Without this return the activity would be launched a second time before login
                // finishes.
                return;
            }
        }

        if (tour.isOutdoorGame()) {
            mActivity.startActivity(TreasureHuntActivity.startGame(mActivity, tour, locale, nickName, email, playSolo, teamId, playerId));
        } else {
            mActivity.startActivity(IndoorGuideActivity.startGame(mActivity, tour, locale, nickName, email, playSolo));
        }
    }

    /**
     * Uses the locale code the dialog was created with and falls back to the guide's default
     * locale when it is absent.
     */
    private LfyCatalogItem.LocaleResource getNickNameDialogLocale(final NicknameDialog dialog, final LfyCatalogItem guide) {
        LfyCatalogItem.LocaleResource locale;
        final Bundle args = dialog.getArguments();
        if (args != null && args.getString(ARG_GUIDE_LOCALE) != null) {
            locale = guide.getLocale(args.getString(ARG_GUIDE_LOCALE));
        } else {
            locale = guide.getDefaultLocale();
        }
        return locale;
    }

    @Nullable
    @Override
    public String getNickName() {
        return Settings.getInstance().getNickName();
    }

    @Nullable
    @Override
    public String getEmail() {
        return Settings.getInstance().getEmail();
    }

    @Nullable
    @Override
    public String getDisclaimer(final NicknameDialog dialog) {
        // No current fragment means no guide, so no disclaimer is shown.
        final LfyCatalogItem guide = getCurrentGuide();
        if (guide == null) {
            return null;
        }
        final LfyCatalogItem.LocaleResource locale = getNickNameDialogLocale(dialog, guide);
        return locale.getLoginDisclaimer();
    }

    @Override
    public boolean shouldAskForEmail() {
        final LfyCatalogItem guide = getCurrentGuide();
        // An email is required only when the guide shown on screen needs login.
        return guide != null && guide.needsLogin();
    }

    @Override
    public boolean shouldDisableNickname() {
        final LfyCatalogItem guide = getCurrentGuide();
        if (guide == null) {
            return false;
        }
        // Same key choice as joinGame: guide id as a string offline, invitation code online. A
        // stored team name locks the nickname field.
        String gameCode = guide.isOffline() ? String.valueOf(guide.getId()) : guide.getGameInfo().invitationCode;
        return StringUtils.isNotBlank(Settings.getInstance().getTeamNameForCode(gameCode));
    }

    @Override
    public boolean canPlaySolo() {
        final LfyCatalogItem guide = getCurrentGuide();
        // Solo play is offered only for online games.
        return guide != null && !guide.isOffline();
    }

    @Override
    public void onCancel(NicknameDialog dialog) {
        final LfyCatalogItem guide = getCurrentGuide();
        if (guide == null) return;
        if (!guide.isOutdoorGame()) {
            mActivity.startActivity(IndoorGuideActivity.startTour(mActivity, guide, getNickNameDialogLocale(dialog, guide)));
        }
    }

    @Override
    public void onEnterNickName(NicknameDialog dialog, String nickName, String email, boolean playSolo) {
        final LfyCatalogItem guide = getCurrentGuide();
        if (guide != null && guide.getGameInfo() != null) {
            Settings.getInstance().setTeamNameForCode(guide.getGameInfo().invitationCode, nickName);
            Settings.getInstance().setTeamEmailForCode(guide.getGameInfo().invitationCode, email);
            startGame(guide, getNickNameDialogLocale(dialog, guide), nickName, email, playSolo, 0, null);
        } else if (guide != null && guide.isOffline()) {
            Settings.getInstance().setTeamNameForCode(guide.getId(), nickName);
            startGame(guide, getNickNameDialogLocale(dialog, guide), nickName, null, playSolo, 0, null);
        }
    }

    /**
     * All NicknameDialog callbacks act on whatever guide the current fragment shows at the time
     * they run, not on the guide that opened the dialog.
     */
    private LfyCatalogItem getCurrentGuide() {
        final GuideDetailFrag detailFrag = mCallback.getCurrentFrag();
        return detailFrag != null ? detailFrag.getGuide() : null;
    }

    @Override
    public void onPaymentCanceled(String sku) {
        Log.i(TAG, "payment cancel");
    }

    @Override
    public void onPaymentFailed(String sku, String message) {
        Log.e(TAG, "payment failed " + message);
    }

    @Override
    public void onPaymentSucceeded(String sku, final String signature) {
        Log.i(TAG, "payment succeed, productId: " + sku);
        if (mActivity != null && mCallback != null) {
            final GuideDetailFrag frag = mCallback.getCurrentFrag();
            if (frag != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        frag.resetInstall();
                    }
                });
            }
        }
    }
}
