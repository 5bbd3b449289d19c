/*
 * Builds its controls from R.layout.media_controller and drives a VideoViewControl through them.
 * show() makes the bar visible, refreshes the play icon and starts two posted runnables:
 * mShowProgress, which updates the seek bar once a second, and mFadeOut, which applies the
 * timeout. hide() and detaching from the window cancel both. While the user drags the seek bar,
 * the updater stops and each move seeks the player directly; releasing the bar restarts the normal
 * timeout. setAnchorView must come before show(), which does nothing without an anchor.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.cynovik.guide.R;

import java.util.Locale;

/**
 * Play/pause, seek bar, times and (for a video) a full-screen button over the bottom of its anchor
 * view. Shown for a few seconds by show(), or until hide() with show(0).
 */
public class MediaController extends FrameLayout {
    /**
     * Milliseconds the controls stay up after show() or a touch.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    /**
     * Drives a VideoView for the controller; the host decides what full screen means.
     */
    public abstract static class VideoViewControl {
        private final VideoView mVideoView;

        public VideoViewControl(VideoView videoView) {
            mVideoView = videoView;
        }

        public void start() {
            mVideoView.start();
        }

        public void pause() {
            mVideoView.pause();
        }

        public boolean isPlaying() {
            return mVideoView.isPlaying();
        }

        public int getDuration() {
            return mVideoView.getDuration();
        }

        public int getCurrentPosition() {
            return mVideoView.getCurrentPosition();
        }

        public void seekTo(int position) {
            mVideoView.seekTo(position);
        }

        /**
         * Called by the full-screen button, which is shown only for a video.
         */
        public abstract void toggleFullscreen();

        public abstract boolean isFullscreen();
    }

    private VideoViewControl mPlayer;
    private View mAnchor;
    private ImageButton mPauseButton;
    private ImageButton mFullscreenButton;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mEndTime;
    /**
     * True between show() and hide(); the updater checks it before rescheduling itself.
     */
    private boolean mShowing;
    /**
     * True while the thumb is held, so that neither the updater nor setProgress moves the bar.
     */
    private boolean mDragging;
    private boolean mVideo;

    /**
     * Posted by show() when the timeout is not zero.
     */
    private final Runnable mFadeOut = this::hide;

    /**
     * Updates the seek bar and times once a second while shown and playing.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            int position = setProgress();
            if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
                // Aims at the next whole second: at position 2350 the next run is 650 ms later, at
                // 3000, so the seconds label changes on time. Pausing, hiding or dragging ends the
                // loop, and show() restarts it.
                postDelayed(this, 1000 - (position % 1000));
            }
        }
    };

    public MediaController(Context context) {
        super(context);
        // The layout is inflated into this view, but a view built in code gets no onFinishInflate
        // call, so it is made here to bind the children.
        View.inflate(context, R.layout.media_controller, this);
        onFinishInflate();
        // Hidden until show() is called.
        setVisibility(View.GONE);
    }

    /**
     * Binds the controls once the children exist.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mPauseButton = findViewById(R.id.media_controller_pause);
        mFullscreenButton = findViewById(R.id.media_controller_fullscreen);
        mProgress = findViewById(R.id.media_controller_progress);
        mCurrentTime = findViewById(R.id.media_controller_time_current);
        mEndTime = findViewById(R.id.media_controller_time);

        mPauseButton.setOnClickListener(v -> {
            if (mPlayer == null) {
                return;
            }
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
            // The icon follows the new state, and the tap restarts the timeout.
            updatePausePlay();
            show(DEFAULT_TIMEOUT);
        });
        mFullscreenButton.setOnClickListener(v -> {
            if (mPlayer != null) {
                mPlayer.toggleFullscreen();
            }
        });
        // The bar runs 0..1000 of the duration.
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Stays shown while dragging.
                show(0);
                mDragging = true;
                // Stops the updater so it does not pull the thumb away from the finger.
                removeCallbacks(mShowProgress);
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Changes made by setProgress() arrive with fromUser false and must not seek the
                // player back.
                if (!fromUser || mPlayer == null) {
                    return;
                }
                // The long product avoids int overflow: a 50-minute duration of 3,000,000 ms times
                // 1000 exceeds the int range. Progress 250 of a 200,000 ms video seeks to 50,000.
                long position = (long) mPlayer.getDuration() * progress / 1000;
                mPlayer.seekTo((int) position);
                mCurrentTime.setText(stringForTime((int) position));
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                mDragging = false;
                // show() also reposts the updater, which stopped when dragging began.
                show(DEFAULT_TIMEOUT);
            }
        });
    }

    /**
     * The controller places itself over the bottom of the anchor (inside it when the anchor is a
     * ViewGroup, else in the anchor's parent). An anchor that is in no layout yet gets it when it
     * is set again from its place, as a VideoView does when its video opens.
     */
    public void setAnchorView(View view) {
        mAnchor = view;
        // A non-ViewGroup anchor with no parent yields a null host.
        ViewGroup host = view instanceof ViewGroup ? (ViewGroup) view : (ViewGroup) view.getParent();
        // Already in the right place, so nothing needs to move.
        if (host == getParent()) {
            return;
        }
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // With no host the controller stays detached; the bottom gravity takes effect when the
        // host is a FrameLayout.
        if (host != null) {
            host.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    public void setMediaPlayer(VideoViewControl player) {
        mPlayer = player;
        updatePausePlay();
    }

    /**
     * A video gets the full-screen button.
     */
    public void setVideo(boolean video) {
        mVideo = video;
        updatePausePlay();
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controls for timeout ms; 0 keeps them until hide().
     */
    public void show(int timeout) {
        if (mAnchor == null) {
            return;
        }
        if (!mShowing) {
            mShowing = true;
            setVisibility(View.VISIBLE);
        }
        updatePausePlay();
        // Removing before posting keeps a single update loop running.
        removeCallbacks(mShowProgress);
        post(mShowProgress);

        // A new show replaces the old timeout instead of adding a second one.
        removeCallbacks(mFadeOut);
        if (timeout != 0) {
            postDelayed(mFadeOut, timeout);
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void hide() {
        if (mShowing) {
            mShowing = false;
            setVisibility(View.GONE);
        }
        removeCallbacks(mShowProgress);
        removeCallbacks(mFadeOut);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The child controls are disabled too, since the frame's own enabled state does not reach
        // them.
        mPauseButton.setEnabled(enabled);
        mFullscreenButton.setEnabled(enabled);
        mProgress.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * A touch on the bar keeps it shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        show(DEFAULT_TIMEOUT);
        // Consumed, so touches on the bar do not reach the views beneath it.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears any pending update and timeout when the view leaves the window.
        removeCallbacks(mShowProgress);
        removeCallbacks(mFadeOut);
    }

    private void updatePausePlay() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPauseButton.setImageResource(android.R.drawable.ic_media_pause);
            mPauseButton.setContentDescription(getResources().getString(R.string.media_controller_pause));
        } else {
            mPauseButton.setImageResource(android.R.drawable.ic_media_play);
            mPauseButton.setContentDescription(getResources().getString(R.string.media_controller_play));
        }
        // The full-screen button needs both a video and a player to toggle.
        mFullscreenButton.setVisibility(mVideo && mPlayer != null ? View.VISIBLE : View.GONE);
    }

    private int setProgress() {
        if (mPlayer == null || mDragging) {
            // Returns 0 without touching the bar while dragging or when there is no player.
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // An unknown (not yet prepared) duration leaves the bar where it is.
        if (duration > 0) {
            // 30,000 ms of 120,000 gives 250, and the long keeps 1000 × position within range.
            mProgress.setProgress((int) (1000L * position / duration));
            mEndTime.setText(stringForTime(duration));
        }
        mCurrentTime.setText(stringForTime(position));
        return position;
    }

    /**
     * m:ss, or h:mm:ss from one hour.
     */
    private static String stringForTime(int timeMs) {
        // 3,725,000 ms gives 3725 s, shown as 1:02:05; 65,000 ms gives 1:05.
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            // Locale.US keeps the digits Western whatever the app language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
