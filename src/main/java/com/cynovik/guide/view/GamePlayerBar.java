/*
 * A translucent player bar for game content. It inflates its own layout, sends taps on the
 * play/pause button and on the score area to a PlayerBarCallback, and refreshes the button when it
 * is attached, updated, completed or fails. The callback supplies playback state through isPlaying
 * and getDuration, and it is also registered as a layout-change listener on the bar. For that
 * reason, setCallback must unhook the old callback before it stores a new one. updateGameProgress
 * shows either the team score or, for timed games, the team duration, and turns the found
 * treasures into an integer percent for the circular bar.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.cynovik.guide.R;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.GameInterface;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

public class GamePlayerBar extends ConstraintLayout implements PlayerBar {
    private final float mDensity;
    private final ImageView mBtnPausePlay;
    private final TextView mTeamScore;
    private final CircularProgressBar mTeamProgressBar;
    private final TextView mTeamProgressText;
    private PlayerBarCallback mCallback;

    public GamePlayerBar(Context context) {
        this(context, null);
    }

    public GamePlayerBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GamePlayerBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mDensity = getResources().getDisplayMetrics().density;

        // Get player background color from theme
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.playerBackground, value, true);
        // An alpha of 204 out of 255 keeps the theme's player background about 80% opaque.
        setBackgroundColor(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), value.resourceId), 204));

        // Inflating with attachToRoot set to true places the layout's views under this
        // ConstraintLayout, so the findViewById lookups below must come after this call.
        LayoutInflater.from(context).inflate(R.layout.layout_game_player_bar, this, true);

        mBtnPausePlay = findViewById(R.id.btn_play_pause);
        mTeamScore = findViewById(R.id.team_score);
        mTeamProgressBar = findViewById(R.id.game_progress);
        mTeamProgressText = findViewById(R.id.game_progress_text);

        // Pause and play button
        mBtnPausePlay.setOnClickListener(view -> doPauseResume());
        mTeamScore.setOnClickListener(view -> {
            if (mCallback != null) {
                mCallback.showScoreboard();
            }
        });
        findViewById(R.id.framelayout).setOnClickListener(view -> {
            if (mCallback != null) {
                mCallback.showScoreboard();
            }
        });
    }

    /**
     * There are three states. Playing shows the pause image (level 1). Stopped with a positive
     * duration shows the play image (level 0). Stopped with a duration of zero or less hides the
     * button. Nothing changes while no callback is set.
     */
    private void updatePausePlay() {
        if (mCallback == null) {
            return;
        }

        if (mCallback.isPlaying()) {
            mBtnPausePlay.setVisibility(VISIBLE);
            mBtnPausePlay.setImageLevel(1);
            mBtnPausePlay.setContentDescription(getResources().getString(R.string.btn_pause_audio));
        } else if (mCallback.getDuration() <= 0) {
            // Hide button if content has no audio
            mBtnPausePlay.setVisibility(GONE);
        } else {
            mBtnPausePlay.setVisibility(VISIBLE);
            mBtnPausePlay.setImageLevel(0);
            mBtnPausePlay.setContentDescription(getResources().getString(R.string.btn_play_audio));
        }
    }

    private void doPauseResume() {
        if (mCallback == null) {
            return;
        }

        if (mCallback.isPlaying()) {
            mCallback.pause();
        } else {
            mCallback.start();
        }
        // isPlaying is read again after start or pause, so the icon follows whatever state the
        // callback now reports.
        updatePausePlay();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // setCallback does not refresh the button, so a callback set before attachment first
        // affects the button here.
        updatePausePlay();
    }

    @Override
    public void onComplete() {
        updatePausePlay();
    }

    @Override
    public void onError() {
        // An error is handled like a non-transitioning update: only the play/pause button is
        // refreshed.
        update(false);
    }

    @Override
    public void update(boolean transitioning) {
        updatePausePlay();
    }

    @Override
    public void updateGameProgress(GameProgress gameProgress) {
        GameInterface game = gameProgress.getGame();
        // show the team duration instead of the score when the game uses a timer
        if (!game.useTimer()) {
            mTeamScore.setText(String.valueOf(gameProgress.getTeamScore()));
        } else {
            // The width change is made on the existing params object, and only when params exist,
            // so no requestLayout is issued here.
            if (mTeamScore.getLayoutParams() != null) {
                mTeamScore.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            ViewCompat.setBackground(mTeamScore, null);
            mTeamScore.setText(gameProgress.getTeamDuration());
        }

        // update progress bar
        int treasureCount = gameProgress.getFoundTreasures().size();
        int totalTreasure = game.getTreasureCount();
        // Integer percent, rounded down: 2 of 3 treasures gives 66, so 100 appears only when every
        // treasure is found. A game without treasures shows 0.
        int progress = totalTreasure == 0 ? 0 : treasureCount * 100 / totalTreasure;
        mTeamProgressText.setText(progress + "%");
        // For example, 3 of 4 treasures gives 3 * 100 / 4 = 75.
        mTeamProgressBar.setProgress(progress);
        // reduce font size if max progress
        if (progress == 100) {
            // setTextSize(float) takes scaled pixels. Nothing here sets the size back, so a bar
            // that has reached 100 keeps the smaller text.
            mTeamProgressText.setTextSize(13);
        }
    }

    @Override
    public void setContent(Content content, String description) {
        // No implement
    }

    @Override
    public void setTreasureStatus(String status) {
        // No implement
    }

    @Override
    public void setShowPreviousNext(PreviousNextButtonState state) {
        // No implement
    }

    @Override
    public void setVideo(boolean havePlayer) {
        // No implement
    }

    @Override
    public void setShowOnlyPlayer(boolean showOnlyPlayer) {
        // No implement
    }

    @Override
    public void setCallback(PlayerBarCallback callback) {
        // Passing the current callback again does nothing, which keeps it from being added twice
        // as a layout-change listener.
        if (mCallback == callback) {
            return;
        }

        if (mCallback != null) {
            // The old callback is detached from layout changes before it is replaced. Passing null
            // only clears the callback.
            removeOnLayoutChangeListener(mCallback);
        }

        mCallback = callback;

        if (mCallback != null) {
            addOnLayoutChangeListener(callback);
        }
    }
}
