/*
 * Shows the audio controls for one piece of content as a custom ViewGroup that measures and lays
 * out its inflated children by hand, in one of two arrangements chosen by the only-player flag.
 * Content, previous/next state and the only-player flag all feed updatePlayerPosition, which sets
 * child visibility; onMeasure and onLayout then size and place the children from those
 * visibilities. Playback itself lives behind PlayerBarCallback: the bar asks it for play state,
 * position and duration, and forwards clicks and seeks to it. A Handler loop refreshes the seek
 * bar about once per second while playback runs and stops while the user drags or playback pauses.
 */
package com.cynovik.museum.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynovik.guide.R;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.sdk.core.model.Content;

import java.util.Formatter;
import java.util.Locale;

/**
 * IndoorPlayerBar, control the audio
 */
public class IndoorPlayerBar extends ViewGroup implements PlayerBar {

    /**
     * Only message type the handler reacts to; a pending one means a progress refresh is already
     * scheduled.
     */
    private static final int SHOW_PROGRESS = 2;

    /**
     * Player and host side; most methods return early when it is null, so the bar can exist before
     * a callback is set.
     */
    private PlayerBarCallback mCallback;

    private ImageView mBtnPausePlay;
    private ImageView mBtnPrevious;
    private ImageView mBtnNext;
    private ImageView mButtonDetail;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mDuration;
    private View mSeperator;
    private View mChallengeContainer;
    private TextView mChallengeStatus;

    /**
     * Square side of each control button in pixels, fixed in the constructor from 60dp.
     */
    private int mButtonSize;

    private TextView mTitleView;

    /**
     * True lays out a stacked player with a centred button row; false lays out a single row with
     * title and progress between the play and detail buttons.
     */
    private boolean mOnlyPlayer;

    private PreviousNextButtonState mShowPreviousNext = PreviousNextButtonState.NONE;

    private Content mContent;
    private float mDensity;

    public IndoorPlayerBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_indoor_player_bar, this);
        // Index 0 reads the first attribute of the IndoorPlayerBar styleable; the array is
        // recycled right after reading.
        TypedArray ta = getResources().obtainAttributes(attrs, R.styleable.IndoorPlayerBar);
        mOnlyPlayer = ta.getBoolean(0, false);
        ta.recycle();
        mDensity = getResources().getDisplayMetrics().density;
        // For example a density of 2.0 gives 120px buttons.
        mButtonSize = (int) (60 * mDensity);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSeperator = findViewById(R.id.separator);

        mButtonDetail = findViewById(R.id.btn_content_detail);
        // Clicks ask the callback to show the content page, which does nothing while no callback
        // is set.
        mButtonDetail.setOnClickListener(v -> showContent());

        mTitleView = findViewById(R.id.content_title);

        mProgress = findViewById(R.id.audio_progress);
        mCurrentTime = findViewById(R.id.audio_current_time);
        mDuration = findViewById(R.id.audio_duration);

        mBtnPausePlay = findViewById(R.id.btn_play_pause);
        mBtnPausePlay.setOnClickListener(v -> {
            doPauseResume();
            // After toggling, a refresh loop is started only if none is queued, so repeated clicks
            // never run two loops; the handler itself stops rescheduling once playback is paused.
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


        mChallengeContainer = findViewById(R.id.challenge_container);
        mChallengeContainer.setOnClickListener(v -> mCallback.onChallengeClicked());

        mChallengeStatus = findViewById(R.id.hint_challenge_status);


        mProgress.setOnSeekBarChangeListener(mSeekListener);
        // Progress runs 0 to 1000, so setProgress and the seek listener convert between this scale
        // and milliseconds.
        mProgress.setMax(1000);

        // Children exist only from here, so the first visibility pass runs now; with no content
        // yet it only hides previous and next.
        updatePlayerPosition();
    }

    @Override
    public MarginLayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Because && binds tighter than ||, the bar collapses to zero size when nothing else is
        // shown and there is either no content or, in player mode, no audio file.
        if (mShowPreviousNext == PreviousNextButtonState.NONE && mChallengeContainer.getVisibility() == View.GONE && (mContent == null || mOnlyPlayer
                && (mContent.getAudioFile() == null))) {
            setMeasuredDimension(0, 0);
            return;
        }

        // Height is summed from the top: separator, then challenge strip if visible, then the body
        // of the chosen mode.
        measureChild(mSeperator, widthMeasureSpec, heightMeasureSpec);
        int height = mSeperator.getMeasuredHeight();
        if (mChallengeContainer.getVisibility() == View.VISIBLE) {
            measureChildWithMargins(mChallengeContainer, widthMeasureSpec, 0, heightMeasureSpec, 0);
            height += mChallengeContainer.getMeasuredHeight();
        }

        if (mProgress.getVisibility() != GONE) {
            measureChild(mProgress, widthMeasureSpec, heightMeasureSpec);
        } else {
            // A gone seek bar is forced to 0x0 so its measured height adds nothing to the sums
            // below.
            mProgress.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
        }
        if (mCurrentTime.getVisibility() != GONE) {
            measureChild(mCurrentTime, widthMeasureSpec, heightMeasureSpec);
        }
        if (mDuration.getVisibility() != GONE) {
            measureChild(mDuration, widthMeasureSpec, heightMeasureSpec);
        }
        if (!mOnlyPlayer) {
            // The title is measured with twice the button size taken from the width, since the
            // play and detail buttons flank it.
            measureChildWithMargins(mTitleView, widthMeasureSpec, mButtonSize * 2, heightMeasureSpec, 0);
            height += mProgress.getMeasuredHeight() + mTitleView.getMeasuredHeight();
        } else if (mShowPreviousNext != PreviousNextButtonState.NONE
                || mContent != null && mContent.getAudioFile() != null) {
            // In player mode the body is the seek bar plus one row of buttons, e.g. 40px plus
            // 120px adds 160px.
            height += mProgress.getMeasuredHeight() + mButtonSize;
        }


        // Width follows the parent spec; height is the summed content but never below the
        // suggested minimum.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                Math.max(height, getSuggestedMinimumHeight()));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // The running top starts under the separator and moves down past the challenge strip when
        // it is visible.
        int top = mSeperator.getMeasuredHeight();
        mSeperator.layout(0, 0, r - l, top);
        if (mChallengeContainer.getVisibility() == View.VISIBLE) {
            mChallengeContainer.layout(0, top, r - l, top = top + mChallengeContainer.getMeasuredHeight());
        }
        if (mOnlyPlayer) {
            final int bottom = top + mProgress.getMeasuredHeight();
            mProgress.layout(0, top, r - l, bottom);
            // Buttons sit in one row under the seek bar; with width 1080 and 120px buttons, play
            // spans 480 to 600, previous 120 to 240 and next 840 to 960.
            mBtnPausePlay.layout(((r - l) - mButtonSize) / 2, bottom, ((r - l) + mButtonSize) / 2, bottom + mButtonSize);
            if (mCurrentTime.getVisibility() == VISIBLE) {
                int left = ((MarginLayoutParams) mCurrentTime.getLayoutParams()).leftMargin;
                // Time labels share the button row, pinned to the left and right edges inset by
                // their XML margins.
                mCurrentTime.layout(left, bottom, left + mCurrentTime.getMeasuredWidth(), bottom + mCurrentTime.getMeasuredHeight());
            }

            if (mDuration.getVisibility() == VISIBLE) {
                int right = (r - l) - ((MarginLayoutParams) mDuration.getLayoutParams()).rightMargin;
                mDuration.layout(right - mDuration.getMeasuredWidth(), bottom, right, bottom + mDuration.getMeasuredHeight());
            }

            if (mBtnPrevious.getVisibility() == VISIBLE) {
                mBtnPrevious.layout(mButtonSize, bottom, mButtonSize * 2, bottom + mButtonSize);
            }
            if (mBtnNext.getVisibility() == VISIBLE) {
                mBtnNext.layout((r - l) - mButtonSize * 2, bottom, (r - l) - mButtonSize, bottom + mButtonSize);
            }
        } else {
            // In row mode the play button fills the left column from the current top to the
            // bottom, even while it is invisible, so the title keeps its indent.
            mBtnPausePlay.layout(0, top, mButtonSize, b - t);
            int offset = 0;
            if (top + mTitleView.getMeasuredHeight() + mProgress.getMeasuredHeight() < b - t) {
                // Centres title plus progress in the leftover height; with height 300, top 10,
                // title 50 and progress 40 the offset is (300-10-50-40)/2 = 100.
                offset = ((b - t) - top - mTitleView.getMeasuredHeight() - mProgress.getMeasuredHeight()) / 2;
            }
            mTitleView.layout(mButtonSize, top + offset, (r - l) - mButtonSize, top + offset + mTitleView.getMeasuredHeight());
            mProgress.layout(mButtonSize, top + offset + mTitleView.getMeasuredHeight(), (r - l) - mButtonSize,
                    top + offset + mTitleView.getMeasuredHeight() + mProgress.getMeasuredHeight());
            if (mButtonDetail.getVisibility() == VISIBLE) {
                mButtonDetail.layout((r - l) - mButtonSize, top, (r - l), b - t);
            }
        }

        // Only real size or position changes are reported; the old-bounds arguments are passed as
        // zeros.
        if (changed && mCallback != null) {
            mCallback.onLayoutChange(this, l, t, r, b, 0, 0, 0, 0);
        }
    }

    private void updatePausePlay() {
        if (mCallback == null) {
            return;
        }

        if (mCallback.isPlaying()) {
            // Image level 1 and 0 select the pause and play drawables of a level-list image.
            mBtnPausePlay.setImageLevel(1);
        } else {
            mBtnPausePlay.setImageLevel(0);
        }
    }

    private void doPauseResume() {
        if (mCallback == null) {
            return;
        }

        // Toggles through the callback, then re-reads the play state rather than assuming the
        // toggle took effect.
        if (mCallback.isPlaying()) {
            mCallback.pause();
        } else {
            mCallback.start();
        }
        updatePausePlay();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            int pos;
            switch (msg.what) {
                case SHOW_PROGRESS:
                    pos = setProgress();
                    // Rescheduling lines up with the next whole second of playback; at position
                    // 2350ms the delay is 1000-350 = 650ms, and the loop ends while dragging or
                    // paused.
                    if (!mDragging && mCallback.isPlaying()) {
                        sendMessageDelayed(obtainMessage(SHOW_PROGRESS), (1000 - (pos % 1000)));
                    }
                    break;
            }
        }
    };

    private String stringForTime(final int timeMs) {
        // Milliseconds are truncated to whole seconds; 3725000 gives "1:02:05" and 65000 gives
        // "01:05".
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The formatter appends to the shared builder, so it is emptied first or earlier results
        // would prefix the text.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    private boolean mDragging;

    private int setProgress() {
        // Returns 0 while dragging so the thumb is not pulled away from the user's finger.
        if (mCallback == null || mDragging) {
            return 0;
        }

        int position = mCallback.getCurrentPosition();
        int duration = mCallback.getDuration();
        if (mProgress != null) {
            // A zero or negative duration, as before media is prepared, leaves the bar and labels
            // unchanged.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                mProgress.setProgress((int) pos);
                mCurrentTime.setText(stringForTime(position));
                mDuration.setText(stringForTime(duration));
            }
        }
        return position;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the refresh loop on reattach using whatever enabled state the seek bar had.
        update(mProgress.isEnabled());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the pending refresh so no message runs against a detached view.
        mHandler.removeMessages(SHOW_PROGRESS);
    }

    @Override
    public void onComplete() {
        // Resets the bar to its start and ends the loop when playback finishes.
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
    public void setVideo(final boolean isVideo) {
    }

    @Override
    public void update(final boolean enable) {
        updatePausePlay();

        // Enabling clears any queued refresh before posting one, so only one loop ever runs;
        // disabling also zeroes the bar and time label.
        if (enable) {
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

    public void showContent() {
        if (mCallback != null) {
            mCallback.showContent();
        }
    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(final SeekBar bar) {
            // While dragging, setProgress is blocked and scheduled refreshes are dropped.
            mDragging = true;
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Reverses the 0 to 1000 scale: progress 250 of a 120000ms track seeks to 30000ms,
            // with long math for the product.
            long newposition = (((long) mCallback.getDuration()) * progress) / 1000L;
            mCallback.seekTo((int) newposition);
        }

        @Override
        public void onStopTrackingTouch(final SeekBar bar) {
            // Dragging ends, so the position is shown once at once and a fresh loop replaces any
            // queued refresh.
            mDragging = false;
            setProgress();
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    void updatePlayerPosition() {
        // Previous and next are hidden first and shown again only in player mode, according to the
        // requested state.
        mBtnPrevious.setVisibility(GONE);
        mBtnNext.setVisibility(GONE);
        if (mOnlyPlayer) {
            switch (mShowPreviousNext) {
                case ALL:
                    mBtnNext.setVisibility(VISIBLE);
                    mBtnPrevious.setVisibility(VISIBLE);
                    break;
                case PREVIOUS:
                    mBtnPrevious.setVisibility(VISIBLE);
                    break;
                case NEXT:
                    mBtnNext.setVisibility(VISIBLE);
                    break;

            }
        }

        // Without content only the previous/next buttons are updated; the rest keep their last
        // visibility.
        if (mContent == null) {
            return;
        }

        // Play button padding is 10dp in player mode and 15dp in row mode.
        int icMargin = (int) ((mOnlyPlayer ? 10 : 15) * mDensity);
        mBtnPausePlay.setPadding(icMargin, icMargin, icMargin, icMargin);
        if (mOnlyPlayer) {
            // Player mode uses a partly transparent white background and hides title and detail
            // button.
            setBackgroundColor(0xCCFFFFFF);
            mTitleView.setVisibility(GONE);
            mBtnPausePlay.setVisibility(VISIBLE);
            mButtonDetail.setVisibility(GONE);
            if (mContent.getAudioFile() != null) {
                mProgress.setVisibility(VISIBLE);
                mCurrentTime.setVisibility(VISIBLE);
                mDuration.setVisibility(VISIBLE);
            } else {
                mProgress.setVisibility(GONE);
                mCurrentTime.setVisibility(GONE);
                mDuration.setVisibility(GONE);
            }
        } else {
            // Row mode uses opaque white and always hides the time labels.
            setBackgroundColor(0xFFFFFFFF);
            mTitleView.setVisibility(VISIBLE);
            mCurrentTime.setVisibility(GONE);
            mDuration.setVisibility(GONE);
            if (mContent.getAudioFile() != null) {
                mBtnPausePlay.setVisibility(VISIBLE);
                mProgress.setVisibility(VISIBLE);
                // Detail stays INVISIBLE rather than GONE so its right column still reserves
                // space.
                mButtonDetail.setVisibility(mContent.getPageFile() == null ? INVISIBLE : VISIBLE);
            } else {
                // With no audio the play button keeps its slot only when a page exists, so the
                // detail button still sits opposite it.
                mBtnPausePlay.setVisibility(mContent.getPageFile() == null ? GONE : INVISIBLE);
                mButtonDetail.setVisibility(mContent.getPageFile() == null ? GONE : VISIBLE);
                mProgress.setVisibility(GONE);
            }
        }
    }

    public void setShowOnlyPlayer(final boolean onlyPlayer) {
        mOnlyPlayer = onlyPlayer;

        // Visibility is recomputed at once; the new mode takes effect on the next measure and
        // layout pass.
        updatePlayerPosition();
    }

    @Override
    public void setShowPreviousNext(final PreviousNextButtonState showPreviousNext) {
        mShowPreviousNext = showPreviousNext;

        updatePlayerPosition();
    }

    /**
     * Shared by every stringForTime call; safe only because that method runs on the UI thread.
     */
    private final StringBuilder mFormatBuilder = new StringBuilder();
    private final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    public void setTreasureStatus(final String treasureStatus) {
        // A null status hides the challenge strip, which then no longer counts in onMeasure or
        // onLayout.
        if (treasureStatus != null) {
            mChallengeContainer.setVisibility(View.VISIBLE);
            mChallengeStatus.setText(treasureStatus);
        } else {
            mChallengeContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void setContent(final Content newContent, final boolean autoPopup, final String treasureStatus) {
        setTreasureStatus(treasureStatus);
        if (newContent != null) {
            // The popup fires before mContent is replaced, and only when both the caller and the
            // content allow it.
            if (autoPopup && newContent.autoPopupContent()) {
                showContent();
            }
            mTitleView.setText(newContent.getTitle());
        } else {
            // Clears the old title so no stale text remains when content is removed.
            mTitleView.setText("");
        }

        mContent = newContent;
        updatePlayerPosition();
    }

    @Override
    public void setCallback(final PlayerBarCallback callback) {
        mCallback = callback;
    }
}
