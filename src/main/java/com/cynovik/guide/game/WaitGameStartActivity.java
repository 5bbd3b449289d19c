/*
 * Runs the waiting room shown before a treasure-hunt game starts. It finds the guide from the
 * intent extras and takes a team name and email, either saved ones or from NicknameDialog. After a
 * location-permission check it either launches TreasureHuntActivity directly for offline guides,
 * or adds a WaitGameStartFragment. That fragment reports progress back through refreshLog,
 * teamJoined, gameStarted, joinError and rejoinGame. The callbacks share mStartGameIntent and
 * mGameStarted: once an intent exists, it is launched at once if the organizer already asked the
 * server to start, and otherwise the start button is shown. Errors that arrive while paused are
 * deferred until onResume.
 */
package com.cynovik.guide.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.NetworkErrorDialog;
import com.cynovik.guide.fragment.NicknameDialog;
import com.cynovik.guide.fragment.WaitGameStartFragment;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Game;
import com.cynovik.sdk.core.model.game.Team;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.commons.lang3.StringUtils;

public class WaitGameStartActivity extends BaseNavUpActivity implements NicknameDialog.NicknameCallback, WaitGameStartFragment.WaitGameStartCallback
{
    private static final String TAG = WaitGameStartActivity.class.getSimpleName();
    LfyCatalogItem mGuide;
    LfyCatalogItem.LocaleResource mLocale;
    WaitGameStartFragment mWaitGameFrag;
    /**
     * Starts as true so that an error reported before the first onResume is deferred rather than
     * shown as a dialog.
     */
    boolean mPaused = true;
    /**
     * Set by networkError while the activity is paused; onResume reads it and then clears it.
     */
    boolean mShowJoinError = false;
    /**
     * Built by gameStarted or rejoinGame. Once it is non-null, pressing the start button just
     * launches it instead of asking the server to start the game.
     */
    private Intent mStartGameIntent = null;
    /**
     * Set when the start request is subscribed and cleared by networkError. While it is true, a
     * ready intent is launched immediately instead of waiting for a tap.
     */
    private boolean mGameStarted = false;

    private static final String PLIST_KEY_TEAM_ID = "id";
    private static final String PLIST_KEY_TEAM_NAME = "name";

    /**
     * Holds the same ids as mJoinedTeams. refreshLog uses it to skip duplicates and to compare its
     * size with the server list.
     */
    private HashSet<Integer> mJoinedTeamIds = new HashSet<>(10);
    private ArrayList<Pair<Integer, String>> mJoinedTeams = new ArrayList<>(10); //Pair<teamId, teamName>
    String mNickName;
    String mEmail;
    String mPlayerId;
    String mTeamId;
    boolean mPlayingSolo;
    private TextView mTitleBarHint;
    private TextView mBtnStartGame;

    /**
     * Only the guide id and locale code are passed; onCreate looks the guide up again in the
     * catalog by that id.
     */
    public static void startSelf(Activity parent, LfyCatalogItem guide, LfyCatalogItem.LocaleResource locale)
    {
        Intent intent = new Intent(parent, WaitGameStartActivity.class);
        intent.putExtra("com.cynovik.treasurehunt.GAME_ID", guide.getId());
        intent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", locale.getLocaleCode());

        parent.startActivity(intent);
    }

    @Override
    protected void navUpInternal()
    {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Finishes before setContentView when the id is unknown, so no later code sees a null
        // mGuide.
        mGuide = LfyMaster.getInstance().getCatalogManager().findGuideById(getIntent().getStringExtra("com.cynovik.treasurehunt.GAME_ID"));
        if(mGuide == null){
            finish();
            return;
        }
        mLocale = mGuide.getLocale(getIntent().getStringExtra("com.cynovik.treasurehunt.GAME_LOCALE"));

        // Online guides need game info, because its invitation code and instance id are read
        // throughout this class, so the screen closes without it.
        if (!mGuide.isOffline()) {
            if (mGuide.getGameInfo() == null) {
                finish();
                return;
            }
        }

        setContentView(R.layout.wait_game_start);
        setTitle(R.string.get_ready);
        mTitleBarHint = findViewById(R.id.title_bar_hint);
        ListView joinedTeams = findViewById(R.id.joined_teams);
        joinedTeams.setAdapter(mAdapter);

        mBtnStartGame = findViewById(R.id.start_game_instance);
        mBtnStartGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // If the game is already known to be ongoing, enter it. Otherwise ask the server
                // to start the instance.
                if (mStartGameIntent != null) {
                    startActivity(mStartGameIntent);
                    finish();
                } else {
                    setTitle(R.string.title_starting_game);
                    mTitleBarHint.setText(R.string.hint_starting_game);
                    // While the request is pending, polling is suspended, the button is disabled
                    // and mGameStarted is set. On success polling resumes, so the next gameStarted
                    // callback sees mGameStarted and launches the game. On failure networkError
                    // clears the flag again.
                    LfyMaster.getInstance().getGameManager().startGameInstance(mGuide.getGameInfo().gameInstanceId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe((Disposable disposable) -> {
                                mWaitGameFrag.suspendPulling();
                                mBtnStartGame.setEnabled(false);
                                mBtnStartGame.setText(R.string.title_starting_game);
                                mGameStarted = true;
                            })
                            .subscribe(b -> {
                                mWaitGameFrag.resumePulling();
                            }, (Throwable throwable) -> {
                                networkError();
                            });
                }
            }
        });

        View myImageButton = findViewById(R.id.button_share);

        // Offline guides have no invitation code, so the team name is stored under the guide id as
        // a string.
        if (mGuide.isOffline()) {
            mTitleBarHint.setVisibility(View.GONE);
            findViewById(R.id.invitation_code_container).setVisibility(View.GONE);
            findViewById(R.id.title_joined_teams).setVisibility(View.GONE);
            mNickName = Settings.getInstance().getTeamNameForCode(String.valueOf(mGuide.getId()));
            if (myImageButton != null) {
                myImageButton.setVisibility(View.GONE);
            }
        } else {
            final String invitationCode = mGuide.getGameInfo().invitationCode;

            TextView invCode = findViewById(R.id.invitation_code);
            invCode.setText(HtmlCompat.fromHtml(getString(R.string.invitation_code_text, invitationCode), HtmlCompat.FROM_HTML_MODE_LEGACY));
            mNickName = Settings.getInstance().getTeamNameForCode(invitationCode);
            mEmail = Settings.getInstance().getTeamEmailForCode(invitationCode);

            if (myImageButton != null) {
                myImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        // The shared text is the server path with the app id as a query parameter
                        // and the invitation code in the fragment after "#/sharing/".
                        intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US, "%s?app_name=%s#/sharing/%s", LfyMaster.getInstance().getServerPath(), LfyMaster.getInstance().getAppId(), invitationCode));
                        startActivity(Intent.createChooser(intent, getString(R.string.share)));

                    }
                });
            }
        }

        // If the saved team name is missing, or an email is required but missing, fall back to the
        // global nickname and email. The dialog is skipped only when the build disables it and
        // both values are present. Otherwise the saved values are reused without asking.
        if (StringUtils.isBlank(mNickName) || (shouldAskForEmail() && StringUtils.isBlank(mEmail))) {
            mNickName = Settings.getInstance().getNickName();
            mEmail = Settings.getInstance().getEmail();
            if (!BuildConfig.SHOW_NICK_NAME_DIALOG && StringUtils.isNotBlank(mNickName) && StringUtils.isNotBlank(mEmail)) {
                onEnterNickName(null, mNickName, mEmail, false);
            } else {
                new NicknameDialog().show(getSupportFragmentManager(), "nickname_dialog");
            }
        } else {
            onEnterNickName(null, mNickName, mEmail, false);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mPaused = false;
        // Shows an error that was deferred while the activity was paused.
        if (mShowJoinError) {
            joinError(null);
            mShowJoinError = false;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mPaused = true;
        // Clearing the flag here means only an error that arrives during the current pause is
        // replayed on the next resume.
        mShowJoinError = false;
    }

    /**
     * Appends to both collections and redraws the list. It does not check for duplicates itself;
     * refreshLog filters before calling it.
     */
    private void addLog(String msg, Integer id)
    {
        mJoinedTeamIds.add(id);
        mJoinedTeams.add(new Pair(id, msg));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshLog(PListArray teams, boolean isOrganizer)
    {
        // Only the list sizes are compared. The server list is scanned only when they differ, and
        // only ids not yet seen are added. For example, with 3 known teams and 4 listed, just the
        // new one is appended.
        int newSize = teams.size();
        int oldSize = mJoinedTeamIds.size();

        if (newSize != oldSize) {
            for (int i = 0; i < newSize; i++) {
                PListDict team = (PListDict)teams.get(i);
                // Integer.decode also accepts hex ("0x" or "#") and treats a leading 0 as octal,
                // so "010" becomes 8.
                Integer id = Integer.decode(team.getConfiguration(PLIST_KEY_TEAM_ID).getValue());
                String name = team.getConfiguration(PLIST_KEY_TEAM_NAME).getValue();
                if (!mJoinedTeamIds.contains(id))
                    addLog(name, id);
            }
        }

        // Runs on every poll, so the hint and button follow the latest organizer flag even when no
        // team changed.
        enableStartButton(isOrganizer);
    }

    private void enableStartButton(boolean isOrganizer)
    {
        mTitleBarHint.setText(isOrganizer ? R.string.title_bar_hint_organizer : R.string.title_bar_hint_player);
        // Non-organizers get INVISIBLE, so the layout keeps its space. gameStarted later reads
        // this visibility to decide whether the user is the organizer.
        mBtnStartGame.setVisibility(isOrganizer ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void joinError(Throwable throwable)
    {
        // Looks up the team saved by gameStarted for this invitation code. If there is none, a
        // network error is shown. Otherwise a single-team map is rebuilt and the game is
        // re-entered with score 0, an empty status and zero times.
        Settings.GameInstanceTeam gameInstanceTeam = Settings.getInstance().getGameInstanceTeam(mGuide.getGameInfo().invitationCode);
        if (gameInstanceTeam == null) {
            networkError();
        } else {
            HashMap<String, Team> teams = new HashMap<>();
            Team team = new Team(gameInstanceTeam.teamId, mNickName, gameInstanceTeam.playingSolo);
            teams.put(gameInstanceTeam.teamId, team);
            rejoinGame(
                    teams,
                    gameInstanceTeam.teamId,
                    gameInstanceTeam.playerId,
                    0,
                    gameInstanceTeam.isOrganizer,
                    "",
                    0,
                    0);
        }
    }

    private void networkError()
    {
        // Clearing mGameStarted stops a later gameStarted or rejoinGame from launching without a
        // fresh tap.
        mGameStarted = false;
        if (mPaused) {
            mShowJoinError = true;
        } else {
            NetworkErrorDialog
                    .newInstance(true)
                    .setNoNetworkErrorMessage(R.string.dialog_no_network_general_error_message)
                    .show(getSupportFragmentManager(), "error_dialog");
        }
    }

    @Override
    public void gameStarted(String gameStatus, PListArray teams, long startTime, int duration)
    {
        // Only the first "ONGOING" report builds the intent, because mStartGameIntent is null only
        // until then. The organizer flag is taken from the start button's visibility. The team is
        // saved so that joinError can rejoin later. If this user pressed start, the game opens
        // now; otherwise the button is shown so the player can tap in.
        if (gameStatus != null && gameStatus.equals("ONGOING") && mStartGameIntent == null) {
            Intent intent = new Intent(this, TreasureHuntActivity.class);
            intent.putExtra("com.cynovik.treasurehunt.GAME_ID", mGuide.getId());
            String invitationCode = mGuide.getGameInfo().invitationCode;
            intent.putExtra("com.cynovik.treasurehunt.GAME_CODE", invitationCode);
            intent.putExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", mGuide.getGameInfo().gameInstanceId);
            intent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", mLocale.getLocaleCode());
            intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_ID", mTeamId);
            intent.putExtra("com.cynovik.treasurehunt.USER_PLAYER_ID", mPlayerId);
            intent.putExtra("com.cynovik.treasurehunt.JOINED_TEAMS", Game.getTeams(teams));
            boolean isOrganizer = mBtnStartGame.getVisibility() == View.VISIBLE;
            intent.putExtra("com.cynovik.treasurehunt.IS_ORGANIZER", isOrganizer);

            Settings.getInstance().saveGameInstanceTeam(invitationCode,
                    new Settings.GameInstanceTeam(mTeamId, mPlayerId, isOrganizer, mPlayingSolo));

            // Logs the previous value, which is null on this path.
            Log.i(TAG, "gameStarted: " + mStartGameIntent);
            mStartGameIntent = intent;

            if (mGameStarted) {
                startActivity(intent);
                finish();
            } else {
                enableStartButton(true);
            }
        } else {
            // Later reports that are not "ONGOING" keep the button shown once an intent is ready.
            if (mStartGameIntent != null) {
                enableStartButton(true);
            }
        }
    }

    @Override
    public String getNickName()
    {
        return mNickName;
    }

    @Override
    public String getEmail()
    {
        return mEmail;
    }

    @Override
    public String getDisclaimer(NicknameDialog nicknameDialog)
    {
        return mLocale.getLoginDisclaimer();
    }

    @Override
    public boolean shouldAskForEmail()
    {
        return mGuide.needsLogin();
    }

    @Override
    public boolean shouldDisableNickname()
    {
        // Once a team name is saved for this invitation code it is locked, so a returning team
        // keeps the same name.
        return !mGuide.isOffline() && StringUtils.isNotBlank(Settings.getInstance().getTeamNameForCode(mGuide.getGameInfo().invitationCode));
    }

    @Override
    public boolean canPlaySolo()
    {
        // Solo play is offered only for online guides.
        return !mGuide.isOffline();
    }

    @Override
    public void onCancel(NicknameDialog dialog)
    {
        finish();
    }

    /**
     * Reached only through the permissions dispatcher, after location access is granted. Offline
     * guides launch at once as team "0" with organizer rights. Online guides attach the waiting
     * fragment, which then drives the callbacks.
     */
    void startGame()
    {
        if (mGuide.isOffline()) {
            Intent intent = new Intent(this, TreasureHuntActivity.class);
            intent.putExtra("com.cynovik.treasurehunt.GAME_ID", mGuide.getId());
            intent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", mLocale.getLocaleCode());
            intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_ID", "0");
            intent.putExtra("com.cynovik.treasurehunt.IS_ORGANIZER", true);
            startActivity(intent);
            setResult(Activity.RESULT_FIRST_USER);
            finish();
        } else {
            mWaitGameFrag = WaitGameStartFragment.getInstance(mGuide.getId(), mNickName, mEmail, Settings.getInstance().getMetadata(), mPlayingSolo, 0, null);

            // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws if
            // this runs after the activity state was saved, for example from a permission result.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mWaitGameFrag)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onEnterNickName(NicknameDialog dialog, String nickName, String email, boolean playingSolo)
    {
        // Called from the dialog and also directly from onCreate with a null dialog. It stores the
        // name, and the email for online guides, under the same key onCreate reads, then gates
        // startGame on location permission.
        mNickName = nickName;
        mEmail = email;
        mPlayingSolo = playingSolo;
        if(mGuide.isOffline()) {
            Settings.getInstance().setTeamNameForCode(String.valueOf(mGuide.getId()), mNickName);
        } else {
            Settings.getInstance().setTeamNameForCode(mGuide.getGameInfo().invitationCode, mNickName);
            Settings.getInstance().setTeamEmailForCode(mGuide.getGameInfo().invitationCode, mEmail);
        }

        WaitGameStartActivityPermissionsDispatcher.startGameWithPermissionCheck(WaitGameStartActivity.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the dispatcher route the location request result to startGame or to one of the
        // denial handlers.
        WaitGameStartActivityPermissionsDispatcher.onRequestPermissionsResult(WaitGameStartActivity.this, requestCode, grantResults);
    }

    void onLocationPermissionDenied()
    {
        showLocationPermissionDialog(false);
    }

    void onLocationPermissionNeverAsk()
    {
        showLocationPermissionDialog(true);
    }

    /**
     * With neverAsk set, OK opens this app's system settings page and closes the screen. Without
     * it, OK asks for the permission again. Cancel always closes the screen.
     */
    void showLocationPermissionDialog(boolean neverAsk)
    {
        new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.dialog_title_permission_required, null)
                .message(R.string.dialog_message_location_needed, null, null)
                .positiveButton(R.string.ok, null, new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog materialDialog) {
                        if (neverAsk) {
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri uri = Uri.fromParts("package", LfyMaster.getInstance().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            finish();
                        } else {
                            WaitGameStartActivityPermissionsDispatcher.startGameWithPermissionCheck(WaitGameStartActivity.this);
                        }
                        return null;
                    }
                })
                .negativeButton(R.string.cancel, null, new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog materialDialog) {
                        finish();
                        return null;
                    }
                })
                .show();
    }

    @Override
    public void teamJoined(String teamId, String teamName, String playerId)
    {

        // Records the user's own team and player ids so that gameStarted can put them into the
        // launch intent. The team id must parse as an integer, or Integer.decode throws
        // NumberFormatException.
        if(mGuide != null && mGuide.getGameInfo() != null) {
            EventUtil.logGameJoined(this, mGuide.getGameInfo().invitationCode, EventUtil.GuideType.OUTDOOR, teamName, true, null);
        }

        mTeamId = teamId;
        mPlayerId = playerId;
        addLog(teamName, Integer.decode(mTeamId));
    }

    @Override
    public void rejoinGame(PListArray teams, String userTeamId, String playerId, int score, boolean isOrganizer, String gameStatus, long startTime, int duration, long groupStartTime, int teamCount)
    {
        // Converts the plist teams to a map. groupStartTime and teamCount are not passed on.
        HashMap<String, Team> hashMap = Game.getTeams(teams);
        rejoinGame(hashMap, userTeamId, playerId, score, isOrganizer, gameStatus, startTime, duration);
    }

    /**
     * Builds the full launch intent, including score, status and times. As in gameStarted, it
     * launches only if the user already pressed start, and otherwise shows the button; unlike
     * gameStarted, it saves no team.
     */
    private void rejoinGame(HashMap<String, Team> teams, String userTeamId, String playerId, int score, boolean isOrganizer, String gameStatus, long startTime, int duration)
    {
        Intent intent = new Intent(this, TreasureHuntActivity.class);
        intent.putExtra("com.cynovik.treasurehunt.GAME_ID", mGuide.getId());
        intent.putExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", mGuide.getGameInfo().gameInstanceId);
        intent.putExtra("com.cynovik.treasurehunt.GAME_CODE", mGuide.getGameInfo().invitationCode);
        intent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", mLocale.getLocaleCode());
        intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_ID", userTeamId);
        intent.putExtra("com.cynovik.treasurehunt.USER_PLAYER_ID", playerId);
        intent.putExtra("com.cynovik.treasurehunt.JOINED_TEAMS", teams);
        intent.putExtra("com.cynovik.treasurehunt.IS_ORGANIZER", isOrganizer);
        intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_SCORE", score);
        intent.putExtra("com.cynovik.treasurehunt.GAME_STATUS", gameStatus);
        intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_START_TIME", startTime);
        intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_GAME_DURATION", duration);
        setResult(Activity.RESULT_FIRST_USER);

        Log.i(TAG, "rejoinGame: " + mStartGameIntent);
        mStartGameIntent = intent;

        if (mGameStarted) {
            startActivity(intent);
            finish();
        } else {
            mBtnStartGame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Team ids serve as row ids, which is why hasStableIds returns true.
     */
    private BaseAdapter mAdapter = new BaseAdapter()
    {
        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public int getCount()
        {
            return mJoinedTeams.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mJoinedTeams.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return mJoinedTeams.get(position).first;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
                view = LayoutInflater.from(WaitGameStartActivity.this).inflate(R.layout.layout_wait_team_item, parent, false);

            String name = mJoinedTeams.get(position).second;
            // The team id picks the badge drawable level: id 1 gives 0, id 5 gives 4, and id 127
            // wraps back to 0.
            int badge = (mJoinedTeams.get(position).first - 1) % 126;
            // Two row layouts are handled: separate name and badge views, or a row that is itself
            // a TextView whose left compound drawable carries the badge level.
            if (GuideApp.isBotox()) {
                TextView teamName = view.findViewById(R.id.team_name);
                teamName.setText(name);
                ImageView teamBadge = view.findViewById(R.id.team_badge);
                teamBadge.setImageLevel(badge);
            } else {
                TextView textView = (TextView)view;
                textView.setText(name);
                Drawable[] drawables = textView.getCompoundDrawables();
                drawables[0].setLevel(badge);
            }

            return view;
        }
    };
}
