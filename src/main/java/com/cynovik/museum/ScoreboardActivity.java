/*
 * Shows one team's scoreboard for a game: a web page loaded from a scoreboard URL in an embedded
 * fragment, with the team's name, score and, when the game uses a timer, an elapsed-time clock in
 * a header above it. All team and game data arrive as intent extras built by getIntent, so the
 * header shows the values as they were when the screen was launched. updateTimerText draws the
 * clock. While a team is still playing, onResume ticks the clock once a second and onPause stops
 * it. A toolbar share item sends a separate share URL as plain text.
 */
package com.cynovik.museum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.Constants;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.game.Team;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ScoreboardActivity extends BaseNavUpActivity {
    private static final String EXTRA_GAME_INSTANCE_ID = "extra_game_instance_id";
    private static final String EXTRA_GAME_NAME = "extra_game_name";
    private static final String EXTRA_PLAYER_ID = "extra_player_id";
    private static final String EXTRA_TEAM_ID = "extra_team_id";
    private static final String EXTRA_TEAM_NAME = "extra_team_name";
    private static final String EXTRA_TEAM_SCORE = "extra_team_score";
    private static final String EXTRA_TEAM_START_TIME = "extra_team_start_time";
    private static final String EXTRA_TEAM_TIME_PENALTY = "extra_team_time_penalty";
    private static final String EXTRA_TEAM_DURATION = "extra_team_duration";
    private static final String EXTRA_GAME_FINISHED_TIME = "extra_game_finished_time";
    private static final String EXTRA_GAME_USE_TIMER = "extra_game_use_timer";

    /**
     * Shared scratch buffer for getDurationText, used by every instance of the activity; it is
     * cleared at the start of each call, and all the shown callers run on the main thread.
     */
    private static StringBuilder sBuilder = new StringBuilder();

    /**
     * Live one-second tick subscription; it is non-null only between an onResume that started a
     * running clock and the next onPause.
     */
    private Disposable mTimer;
    private SimpleWebViewFragment mFragment;
    private TextView mTimerText;

    /**
     * Builds the launch intent. team must be non-null, and its id, name, score, start time,
     * duration and time penalty are copied as extras, so later changes to the Team object never
     * reach this screen.
     */
    public static Intent getIntent(Context context, String gameInstanceId, String gameName, String playerId, boolean useTimer, long finishedTime, Team team) {
        Intent i = new Intent(context, ScoreboardActivity.class);
        i.putExtra(EXTRA_GAME_INSTANCE_ID, gameInstanceId);
        i.putExtra(EXTRA_GAME_NAME, gameName);
        i.putExtra(EXTRA_PLAYER_ID, playerId);
        i.putExtra(EXTRA_GAME_USE_TIMER, useTimer);
        i.putExtra(EXTRA_GAME_FINISHED_TIME, finishedTime);
        i.putExtra(EXTRA_TEAM_ID, team.getId());
        i.putExtra(EXTRA_TEAM_NAME, team.getName());
        i.putExtra(EXTRA_TEAM_SCORE, team.getScore());
        i.putExtra(EXTRA_TEAM_START_TIME, team.getStartTime());
        i.putExtra(EXTRA_TEAM_DURATION, team.getDuration());
        i.putExtra(EXTRA_TEAM_TIME_PENALTY, team.getTimePenalty());
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String gameInstanceId = getIntent().getStringExtra(EXTRA_GAME_INSTANCE_ID);
        String teamId = getIntent().getStringExtra(EXTRA_TEAM_ID);
        setContentView(R.layout.activity_scoreboard);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final String playerId = getIntent().getStringExtra(EXTRA_PLAYER_ID);
        // The page URL and the share URL are both built from the same game instance, team and
        // player.
        final String url = LfyMaster.getInstance().getGameManager().getScoreboardUrl(gameInstanceId, teamId, playerId);
        final String shareUrl = LfyMaster.getInstance().getGameManager().getScoreboardShareUrl(gameInstanceId, teamId, playerId);

        // Handles only the share item, which sends the share URL as plain text through a chooser;
        // any other item returns false and is left unhandled here.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_share) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                    return true;
                }
                return false;
            }
        });
        String name = getIntent().getStringExtra(EXTRA_GAME_NAME);
        setTitle(name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Added only on first creation; after recreation the restored copy is reused.
        if (savedInstanceState == null) {
            mFragment = SimpleWebViewFragment.newInstance(url, false, 0);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commit();
        } else {
            mFragment = (SimpleWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        ((TextView)findViewById(R.id.team_name)).setText(getIntent().getStringExtra(EXTRA_TEAM_NAME));
        ((TextView)findViewById(R.id.team_score)).setText(String.valueOf(getIntent().getIntExtra(EXTRA_TEAM_SCORE, 0)));
        mTimerText = findViewById(R.id.team_timer);
        // Without a timer, both the clock value and its title are hidden; updateTimerText also
        // returns early in that case.
        if(!useTimer()){
            mTimerText.setVisibility(View.GONE);
            findViewById(R.id.team_timer_title).setVisibility(View.GONE);
        }

        // When the dark navigation bar flag is set, the header switches to light text: gray titles
        // and white values.
        if (GuideApp.sIsDarkNavBar) {
            ((TextView) findViewById(R.id.team_name_title)).setTextColor(Color.LTGRAY);
            ((TextView) findViewById(R.id.team_score_title)).setTextColor(Color.LTGRAY);
            ((TextView) findViewById(R.id.team_timer_title)).setTextColor(Color.LTGRAY);
            ((TextView) findViewById(R.id.team_name)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.team_score)).setTextColor(Color.WHITE);
            mTimerText.setTextColor(Color.WHITE);
        }

        // Certain brand flavors hide this wrapper view.
        if (StringUtils.containsAny(BuildConfig.FLAVOR_brand, "outfinders", "interazioni")) {
            findViewById(R.id.unused_wrapper).setVisibility(View.GONE);
        }
    }

    /**
     * False when the caller did not pass the flag.
     */
    private boolean useTimer(){
        return getIntent().getBooleanExtra(EXTRA_GAME_USE_TIMER, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first call draws the clock at once. Only a clock that is still running returns true,
        // so finished or untimed teams get no ticker. Ticks are delivered on the main thread,
        // where the TextView may be updated.
        if(updateTimerText()) {
            mTimer = Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            updateTimerText();
                        }
                    });
        }

    }

    @Override
    protected void onPause() {
        // Disposing here stops ticks while the screen is hidden. Setting the field to null lets
        // the next onResume decide afresh whether a ticker is needed.
        super.onPause();
        if(mTimer != null){
            mTimer.dispose();
            mTimer = null;
        }
    }

    /**
     * Picks the clock source in this order. First, a nonzero stored duration plus its time
     * penalty, in seconds: 600 + 30 shows 10:30. Otherwise, with a start time, the span from the
     * start to the game's finished time. Otherwise, the span from the start to the current server
     * time, the only case that returns true to keep ticking. With no start time it shows 00:00.
     * Start, finish and server times are millisecond values divided by 1000 into whole seconds.
     */
    private boolean updateTimerText(){
        if(!useTimer())return false;
        int duration = getIntent().getIntExtra(EXTRA_TEAM_DURATION, 0);
        if(duration != 0){
            int timePenalty = getIntent().getIntExtra(EXTRA_TEAM_TIME_PENALTY, 0);
            mTimerText.setText(getDurationText(duration + timePenalty));
            return false;
        }
        long startTime = getIntent().getLongExtra(EXTRA_TEAM_START_TIME, 0);
        if(startTime != 0) {
            long finishTime = getIntent().getLongExtra(EXTRA_GAME_FINISHED_TIME, 0);
            if (finishTime != 0) {
                mTimerText.setText(getDurationText((int) ((finishTime - startTime) / 1000)));
                return false;
            }
            mTimerText.setText(getDurationText((int) ((LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis() - startTime) / 1000)));
            return true;
        } else {
            mTimerText.setText("00:00");
            return false;
        }
    }

    /**
     * Formats seconds as mm:ss and adds an hh: part only from one hour up: 125 gives 02:05 and
     * 3725 gives 01:02:05. Locale.US keeps the digits ASCII.
     */
    private String getDurationText(int seconds){
        sBuilder.setLength(0);
        if(seconds >= 3600){
            sBuilder.append(String.format(Locale.US, "%02d:", seconds/3600));
            seconds %= 3600;
        }
        sBuilder.append(String.format(Locale.US, "%02d:", seconds/60));
        seconds %= 60;
        sBuilder.append(String.format(Locale.US,"%02d", seconds));
        return sBuilder.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fragment is removed with commitAllowingStateLoss because onDestroy can run after
        // state has been saved, when a plain commit would throw; any other failure is only
        // printed.
        if(mFragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(mFragment).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void navUpInternal() {
        // The caller may name the parent activity (the indoor screen does); else the manifest's.
        if (getIntent().hasExtra(Constants.EXTRA_PARENT_ACTIVITY_CLASS)) {
            try {
                // CLEAR_TOP returns to an existing instance of the parent by finishing the
                // activities above it.
                NavUtils.navigateUpTo(this, new Intent(this, Class.forName(getIntent().getStringExtra(Constants.EXTRA_PARENT_ACTIVITY_CLASS)))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return;
            } catch (ClassNotFoundException e) {
                // If the named class cannot be loaded, control falls through to the manifest
                // parent below.
                e.printStackTrace();
            }
        }
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scoreboard_menu, menu);
        // The share item is shown only when this build flag is on; the toolbar listener handles it
        // whenever it is visible.
        if (!BuildConfig.SHOW_FACEBOOK_SHARE) {
            menu.findItem(R.id.action_share).setVisible(false);
        }
        return true;
    }
}
