/*
 * Shows an audio player strip for one piece of Content in one of two modes: a compact row with
 * title, seek bar, play button and detail button, or a player-only panel with the seek bar on top,
 * a centered play/pause button, optional previous/next buttons and elapsed/remaining times.
 * Playback is run through the PlayerBarCallback given to setCallback: the bar asks it for state
 * (prepared, playing, position, duration) and passes user actions back to it (start, pause, seek,
 * previous, next, show content). A Handler loop refreshes progress about once a second while audio
 * plays and the thumb is not held. update, the play button and the end of a seek drag start that
 * loop, and completion, error, disabling and detaching stop it. setContent, setShowOnlyPlayer and
 * setShowPreviousNext each lead to updatePlayerPosition, which sets the child visibilities and
 * background that onMeasure and onLayout then read.
 */
package com.cynovik.guide.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.cynovik.guide.R;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.sdk.core.model.Content;

import java.util.Formatter;
import java.util.Locale;

public class IndoorPlayerBar extends ViewGroup implements PlayerBar {
    private PlayerBarCallback mCallback;
    private ImageView mBtnPausePlay;
    private ImageView mBtnPrevious;
    private ImageView mBtnNext;
    private ImageView mButtonDetail;
    private TextView mTitleView;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mRemainingTime;
    /**
     * True while the user holds the seek thumb; while set, setProgress leaves the bar and time
     * labels alone and the tick loop does not reschedule itself.
     */
    private boolean mDragging;
    /**
     * Selects the player-only layout; taken from index 0 of the IndoorPlayerBar styleable, default
     * false, and changeable later through setShowOnlyPlayer.
     */
    private boolean mOnlyPlayer;
    private Content mContent;
    private PreviousNextButtonState mShowPreviousNext = PreviousNextButtonState.NONE;
    private float mDensity;
    /**
     * Side of one square button slot in pixels (60dp); in compact mode it is also the horizontal
     * inset of the title and seek bar.
     */
    private int mButtonSize;
    private View mSeperator;
    private static final int SHOW_PROGRESS = 2;
    private final StringBuilder mFormatBuilder = new StringBuilder();
    /**
     * The formatter appends into mFormatBuilder, so stringForTime empties the builder before each
     * call or the text would pile up.
     */
    private final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case SHOW_PROGRESS:
                    pos = setProgress();
                    // Reschedules only while playing and not dragging, so after a pause the loop
                    // stops at its next tick.
                    if (!mDragging && mCallback.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Aligns the next tick to the next whole second of playback: at position
                        // 12345 ms the delay is 1000 - 345 = 655 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    public IndoorPlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        View.inflate(context, R.layout.view_indoor_player_bar, this);

        if (attrs != null) {
            TypedArray a = getResources().obtainAttributes(attrs, R.styleable.IndoorPlayerBar);
            // Attribute index 0 is the first entry of the IndoorPlayerBar styleable.
            mOnlyPlayer = a.getBoolean(0, false);
            a.recycle();
        } else {
            mOnlyPlayer = false;
        }

        mDensity = getResources().getDisplayMetrics().density;
        // For example, density 2.0 gives a 120 px button slot.
        mButtonSize = (int) (60 * mDensity);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // init must run first, because updatePlayerPosition returns early while the child views
        // are still unset.
        init();
        updatePlayerPosition();
    }

    public void init() {
        mSeperator = findViewById(R.id.separator);

        mButtonDetail = findViewById(R.id.btn_content_detail);
        mButtonDetail.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.showContent();
            }
        });
        mTitleView = findViewById(R.id.content_title);
        mProgress = findViewById(R.id.audio_progress);
        mCurrentTime = findViewById(R.id.audio_current_time);
        mRemainingTime = findViewById(R.id.audio_duration);
        mBtnPausePlay = findViewById(R.id.btn_play_pause);
        mBtnPausePlay.setOnClickListener(v -> {
            doPauseResume();
            // Starts the loop only when no tick is queued, so taps during playback do not stack
            // parallel loops.
            if (!mHandler.hasMessages(SHOW_PROGRESS)) {
                mHandler.sendEmptyMessage(SHOW_PROGRESS);
            }
        });
        mBtnPrevious = findViewById(R.id.btn_previous);
        mBtnPrevious.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onPreviousClicked();
            }
        });
        mBtnNext = findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onNextClicked();
            }
        });
        mProgress.setOnSeekBarChangeListener(mSeekListener);
        // The seek bar works in thousandths of the duration, 0 to 1000.
        mProgress.setMax(1000);
    }

    @Override
    public MarginLayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children get MarginLayoutParams because onLayout casts the time labels' params to read
        // their margins and onMeasure calls measureChildWithMargins.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = 0;
        // Collapses to zero size when there is no content, or when in player-only mode the content
        // has no audio file.
        if (mContent == null || (mOnlyPlayer && (mContent.getAudioFile() == null))) {
            setMeasuredDimension(0, 0);
            return;
        }

        measureChild(mSeperator, widthMeasureSpec, heightMeasureSpec);
        maxHeight += mSeperator.getMeasuredHeight();
        if (mProgress.getVisibility() != View.GONE) {
            measureChild(mProgress, widthMeasureSpec, heightMeasureSpec);
        } else {
            // A GONE seek bar is forced to zero size so the height sums below count nothing for
            // it.
            mProgress.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
        }
        if (mCurrentTime.getVisibility() != View.GONE) {
            measureChild(mCurrentTime, widthMeasureSpec, heightMeasureSpec);
        }
        if (mRemainingTime.getVisibility() != View.GONE) {
            measureChild(mRemainingTime, widthMeasureSpec, heightMeasureSpec);
        }
        if (!mOnlyPlayer) {
            // The title is measured with two button slots of width already used, one for the play
            // button on the left and one for the detail button on the right.
            measureChildWithMargins(mTitleView, widthMeasureSpec, 2 * mButtonSize, heightMeasureSpec, 0);
            maxHeight += mProgress.getMeasuredHeight() + mTitleView.getMeasuredHeight();
        } else if (mContent != null && (mContent.getAudioFile() != null)) {
            // In player-only mode the time labels and previous/next sit inside the single button
            // row, so they add no height of their own.
            maxHeight += mProgress.getMeasuredHeight() + mButtonSize;
        }

        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), Math.max(maxHeight, getSuggestedMinimumHeight()));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The separator's height is the top offset for every other child.
        int topPadding = mSeperator.getMeasuredHeight();
        mSeperator.layout(0, 0, r - l, topPadding);
        if (mOnlyPlayer) {
            mProgress.layout(0, topPadding, r - l, topPadding + mProgress.getMeasuredHeight());
            // Centers the play button: width 1080 and slot 120 place it from 480 to 600.
            mBtnPausePlay.layout((r - l - mButtonSize) / 2, topPadding + mProgress.getMeasuredHeight(), (r - l + mButtonSize) / 2, topPadding + mProgress.getMeasuredHeight() + mButtonSize);

            if (mCurrentTime.getVisibility() == View.VISIBLE) {
                int leftMargin = ((MarginLayoutParams) mCurrentTime.getLayoutParams()).leftMargin;
                mCurrentTime.layout(leftMargin, topPadding + mProgress.getMeasuredHeight(), leftMargin + mCurrentTime.getMeasuredWidth(), topPadding + mProgress.getMeasuredHeight() + mCurrentTime.getMeasuredHeight());
            }
            if (mRemainingTime.getVisibility() == View.VISIBLE) {
                // Right edge of the remaining-time label, pulled in by its right margin.
                int rightPadding = r - l - ((MarginLayoutParams) mRemainingTime.getLayoutParams()).rightMargin;
                mRemainingTime.layout(rightPadding - mRemainingTime.getMeasuredWidth(), topPadding + mProgress.getMeasuredHeight(), rightPadding, topPadding + mProgress.getMeasuredHeight() + mRemainingTime.getMeasuredHeight());
            }
            if (mBtnPrevious.getVisibility() == View.VISIBLE) {
                // Previous fills the second slot from the left, and next mirrors it in the second
                // slot from the right.
                mBtnPrevious.layout(mButtonSize, topPadding + mProgress.getMeasuredHeight(), 2 * mButtonSize, topPadding + mProgress.getMeasuredHeight() + mButtonSize);
            }
            if (mBtnNext.getVisibility() == View.VISIBLE) {
                mBtnNext.layout(r - l - 2 * mButtonSize, topPadding + mProgress.getMeasuredHeight(), r - l - mButtonSize, topPadding + mProgress.getMeasuredHeight() + mButtonSize);
            }
        } else {
            // The play button fills the left slot from below the separator to the bottom.
            mBtnPausePlay.layout(0, topPadding, mButtonSize, b - t);
            int marginTop = 0;
            // Centers title and seek bar vertically: height 200, separator 2, title 50 and bar 40
            // give marginTop (200 - 92) / 2 = 54.
            if ((topPadding + mTitleView.getMeasuredHeight() + mProgress.getMeasuredHeight()) < (b - t)) {
                marginTop = ((b - t) - topPadding - mTitleView.getMeasuredHeight() - mProgress.getMeasuredHeight()) / 2;
            }
            mTitleView.layout(mButtonSize, marginTop + topPadding, (r - l) - mButtonSize, marginTop + topPadding + mTitleView.getMeasuredHeight());
            mProgress.layout(mButtonSize, marginTop + topPadding + mTitleView.getMeasuredHeight(), (r - l) - mButtonSize, marginTop + topPadding + mTitleView.getMeasuredHeight() + mProgress.getMeasuredHeight());
            if (mButtonDetail.getVisibility() == View.VISIBLE) {
                mButtonDetail.layout(r - l - mButtonSize, topPadding, r - l, b - t);
            }
        }
        // The callback hears of layout only when the bounds changed; the old-bounds arguments are
        // passed as zeros.
        if (changed && mCallback != null) {
            mCallback.onLayoutChange(this, l, t, r, b, 0, 0, 0, 0);
        }
    }

    private void updatePausePlay() {
        if (mCallback == null) return;

        // The button appears only once the callback reports prepared; image level 1 goes with the
        // pause description and level 0 with play.
        mBtnPausePlay.setVisibility(mCallback.isPrepared() ? View.VISIBLE : View.GONE);
        if (mCallback.isPlaying()) {
            mBtnPausePlay.setImageLevel(1);
            mBtnPausePlay.setContentDescription(getResources().getString(R.string.btn_pause_audio));
        } else {
            mBtnPausePlay.setImageLevel(0);
            mBtnPausePlay.setContentDescription(getResources().getString(R.string.btn_play_audio));
        }
    }

    private void doPauseResume() {
        if (mCallback == null) return;

        if (mCallback.isPlaying()) {
            mCallback.pause();
        } else {
            mCallback.start();
        }
        // Refreshes the icon after toggling, reading isPlaying again so it shows the callback's
        // new state.
        updatePausePlay();
    }

    private String stringForTime(int timeMs) {
        // Examples: 3725000 ms gives "1:02:05", and 65000 ms gives "01:05".
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            // Stops ticks during a drag so they do not move the thumb under the user's finger.
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Ignores changes made by setProgress, so ticks do not trigger seeks.
            if (!fromuser) return;

            // Multiplies in long so long durations do not overflow int: duration 3,000,000 ms at
            // progress 500 seeks to 1,500,000 ms; seeks happen on every move while dragging.
            long newposition = (long) mCallback.getDuration() * progress / 1000;
            mCallback.seekTo((int) newposition);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            setProgress();
            // Removes any queued tick before restarting so only one loop chain runs.
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    /**
     * Returns the playback position in ms, or 0 without a callback or while dragging; the handler
     * uses it to align its next tick.
     */
    private int setProgress() {
        int position = 0;
        if (mCallback == null) {
            return position;
        }

        if (!mDragging) {
            position = mCallback.getCurrentPosition();
            int duration = mCallback.getDuration();
            if (mProgress != null) {
                // Skips the update when the duration is not positive, which also avoids dividing
                // by zero; position 30000 of 120000 gives progress 250 and remaining "01:30".
                if (duration > 0) {
                    long pos = 1000L * position / duration;
                    mProgress.setProgress((int) pos);
                    mCurrentTime.setText(stringForTime(position));
                    mRemainingTime.setText(stringForTime(duration - position));
                }
            }
        }

        return position;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mProgress != null) {
            // On reattach, restarts the loop or resets the bar depending on whether the seek bar
            // was left enabled.
            update(mProgress.isEnabled());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops pending ticks so the handler stops updating a detached view.
        mHandler.removeMessages(SHOW_PROGRESS);
    }

    @Override
    public void updateGameProgress(GameProgress gameProgress) {

    }

    @Override
    public void onComplete() {
        // Resets the seek bar and elapsed time; the remaining-time label keeps its last text.
        updatePausePlay();
        mProgress.setProgress(0);
        mCurrentTime.setText("00:00");
        mHandler.removeMessages(SHOW_PROGRESS);
    }

    @Override
    public void onError() {
        update(false);
    }

    @Override
    public void update(boolean enableAudioBar) {
        updatePausePlay();
        updatePreviousNext();

        // True enables the bar and starts a fresh tick right away; false disables and zeroes it
        // and stops the loop.
        if (enableAudioBar) {
            mProgress.setEnabled(true);
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        } else {
            mProgress.setEnabled(false);
            mProgress.setProgress(0);
            mCurrentTime.setText("00:00");
            mHandler.removeMessages(SHOW_PROGRESS);
        }
    }

    private void updatePreviousNext() {
        // Both start hidden, so each early return and the NONE state leave them hidden; they show
        // only in player-only mode with a prepared callback.
        mBtnPrevious.setVisibility(View.GONE);
        mBtnNext.setVisibility(View.GONE);

        if (!mOnlyPlayer || mCallback == null || !mCallback.isPrepared()) {
            return;
        }

        switch (mShowPreviousNext) {
            case ALL:
                mBtnNext.setVisibility(View.VISIBLE);
                mBtnPrevious.setVisibility(View.VISIBLE);
                break;
            case PREVIOUS:
                mBtnPrevious.setVisibility(View.VISIBLE);
                break;
            case NEXT:
                mBtnNext.setVisibility(View.VISIBLE);
                break;
        }
    }

    void updatePlayerPosition() {
        // Setters can call this before onFinishInflate has run init; until then the child fields
        // are null and nothing is done.
        if (mBtnPrevious == null) return;

        updatePreviousNext();

        if (mContent == null) return;
        // Play button padding is 10dp in player-only mode and 15dp in compact mode.
        int padding = (int) ((mOnlyPlayer ? 10 : 15) * mDensity);
        mBtnPausePlay.setPadding(padding, padding, padding, padding);

        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.playerBackground, typedValue, true);
        // Resolves the theme's playerBackground attribute to a color resource; player-only mode
        // applies it at alpha 204 of 255, about 80% opaque.
        int playerBackground = ContextCompat.getColor(getContext(), typedValue.resourceId);

        if (mOnlyPlayer) {
            setBackgroundColor(ColorUtils.setAlphaComponent(playerBackground, 204));
            mTitleView.setVisibility(View.GONE);
            mBtnPausePlay.setVisibility(mCallback.isPrepared() ? View.VISIBLE : View.GONE);
            mButtonDetail.setVisibility(View.GONE);
            if (mContent.getAudioFile() != null) {
                mProgress.setVisibility(View.VISIBLE);
                mCurrentTime.setVisibility(View.VISIBLE);
                mRemainingTime.setVisibility(View.VISIBLE);
            } else {
                mProgress.setVisibility(View.GONE);
                mCurrentTime.setVisibility(View.GONE);
                mRemainingTime.setVisibility(View.GONE);
            }
        } else {
            setBackgroundColor(playerBackground);
            mTitleView.setVisibility(View.VISIBLE);
            mCurrentTime.setVisibility(View.GONE);
            mRemainingTime.setVisibility(View.GONE);
            if (mContent.getAudioFile() != null) {
                mBtnPausePlay.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.VISIBLE);
                mButtonDetail.setVisibility(mContent.getPageFile() != null ? View.VISIBLE : View.GONE);
            } else {
                // With a page file but no audio, the play button is INVISIBLE; with neither, it is
                // GONE.
                mBtnPausePlay.setVisibility(mContent.getPageFile() != null ? View.INVISIBLE : View.GONE);
                mButtonDetail.setVisibility(mContent.getPageFile() != null ? View.VISIBLE : View.GONE);
                mProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setShowOnlyPlayer(boolean showOnlyPlayer) {
        mOnlyPlayer = showOnlyPlayer;
        updatePlayerPosition();
    }

    @Override
    public void setTreasureStatus(String treasureStatus) {

    }

    @Override
    public void setShowPreviousNext(PreviousNextButtonState showPreviousNext) {
        mShowPreviousNext = showPreviousNext;
        updatePlayerPosition();
    }

    @Override
    public void setContent(Content content, String treasureStatus) {
        // setTreasureStatus does nothing in this class.
        setTreasureStatus(treasureStatus);
        // The title view is null until init runs; then the title is skipped, but the content is
        // still stored for later measuring.
        if (mTitleView != null) {
            if (content != null) {
                mTitleView.setText(content.getTitle());
            } else {
                mTitleView.setText("");
            }
        }
        mContent = content;
        updatePlayerPosition();
    }

    @Override
    public void setCallback(PlayerBarCallback callback) {
        // Does not refresh the display; a later update or setter call makes the bar show the
        // callback's state.
        mCallback = callback;
    }

    @Override
    public void setVideo(boolean isVideo) {
        // Do nothing
    }
}
