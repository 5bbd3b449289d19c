/*
 * Runs a timed colour-matching memory game inside a challenge activity. onCreateView reads the
 * challenge parameter to choose the number of colour pairs and the time limit, builds shuffled
 * cards with their flip animations, and adds them to a square CardGrid. The first tap starts the
 * clock and a countdown on mHandler. At most two cards can be open at once; the open listener
 * compares their colour tags, and a mismatch posts a message that flips both back through the
 * close listener. The game ends when every pair matches or the countdown hits zero, and showResult
 * judges the elapsed time.
 */
package com.cynovik.guide.game.challenge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.annotation.KeepName;
import com.cynovik.guide.R;
import com.cynovik.guide.util.Log;

import java.util.Random;

@KeepName
@Keep
public class MinigameColorMemory extends Fragment {

    /**
     * Invisible square cell that fills the centre of an odd-sized grid so the other cells keep
     * their positions; it draws nothing and uses the exact side for both width and height.
     */
    public static class EmptyCard extends View {

        public EmptyCard(Context context) {
            super(context);
        }

        @Override
        public void draw(Canvas canvas) {
            // do nothing
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {// width is exact, use it for both sides
                    int width = MeasureSpec.getSize(widthMeasureSpec);
                    setMeasuredDimension(width, width);
            } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {// height is exact, use it for both sides
                int height = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension(height, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Lays children out as a centred square grid whose column count is the floor of the square
     * root of the child count, so 9 children give 3 by 3 and 16 give 4 by 4; children fill row by
     * row in index order, matching the order the fragment adds them.
     */
    public static class CardGrid extends ViewGroup {

        private final static int MARGIN = 4;

        public CardGrid(Context context) {
            super(context);
        }

        public CardGrid(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CardGrid(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int childNum = getChildCount();
            int columnNum = (int) Math.sqrt(childNum);

            // With no children the column count is zero, and the divisions below would fail.
            if (columnNum == 0) {
                return;
            }

            //child view height and width
            int childSize;
            int width = r - l;
            int height = b - t;
            if (width > height) {// landscape mode
                childSize = height / columnNum - MARGIN;
            } else {
                childSize = width / columnNum - MARGIN;
            }
            // Portrait example, 9 children in 600 by 900: childSize is 600/3-4 = 196, the square
            // spans 196*3+4*2 = 596, and the offsets are (600-596)/2 = 2 horizontally and
            // (900-596)/2 = 152 vertically, so the grid sits centred.
            final int maxSquareWidth = childSize * columnNum + MARGIN * (columnNum - 1);

            final int margin = (height - maxSquareWidth) / 2;
            final int  horizontalMargin = (width - maxSquareWidth) / 2;
            for (int i = 0; i < childNum; ++i) {
                View child = getChildAt(i);
                // Child i goes to column i % columnNum and row i / columnNum, and each step is
                // childSize plus MARGIN.
                int xPosition = i % columnNum;
                int yPosition = i / columnNum;
                child.layout(horizontalMargin + xPosition * (childSize + MARGIN), yPosition * (childSize + MARGIN) + margin,
                        horizontalMargin + xPosition * (childSize + MARGIN) + childSize, yPosition * (childSize + MARGIN) + margin + childSize);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            // Cell size is derived from the parent's exact size, so any non-exact dimension is
            // rejected instead of estimated.
            if ((widthMode != MeasureSpec.EXACTLY) || (heightMode != MeasureSpec.EXACTLY)) {
                throw new IllegalArgumentException("Card Grid must have match_parent for both widht and height");
            }

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            int childNum = getChildCount();
            int columnNum = (int) Math.sqrt(childNum);

            if (columnNum == 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            int childSize;
            if (width > height) {// landscape mode
                childSize = height / columnNum;
            } else {
                childSize = width / columnNum - MARGIN;
            }

            // Every child is measured to the same exact square, which gives EmptyCard the same
            // size as the real cards.
            int childMeasureSpec = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);

            for (int i = 0; i < childNum; ++i) {
                View child = getChildAt(i);
                child.measure(childMeasureSpec, childMeasureSpec);
            }
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Message codes for mHandler: end the game, flip two mismatched cards face down (arg1 and arg2
     * carry their indices), and tick the countdown.
     */
    private static final int MESSAGE_SHOW_RESULT = 0;
    private static final int MESSAGE_TURN_BACK_BOTH = 1;
    private static final int MESSAGE_COUNTDOWN = 2;
    private static final String TAG = "MemoryCardActivity";


    /**
     * Number of colour pairs; the board holds twice this many cards.
     */
    private int mCardNum;
    /**
     * Short per-card alpha animations whose end marks the midpoint of each flip, indexed like
     * mMemoryCards.
     */
    private Animation[] mHalfAnimation;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SHOW_RESULT:
                    // Clearing pending result and countdown messages keeps a second result from
                    // appearing when both the last match and the countdown expiry fire.
                    removeMessages(MESSAGE_SHOW_RESULT);
                    removeMessages(MESSAGE_COUNTDOWN);
                    showResult();
                    break;
                // The rotation animation is first in each card's set, so swapping its listener to
                // mCloseAnimListener reuses the same set for the face-down flip.
                case MESSAGE_TURN_BACK_BOTH:
                    //turn back the two cards
                    ((Animation)((AnimationSet)mAnimation[msg.arg1]).getAnimations().get(0)).setAnimationListener(mCloseAnimListener);
                    ((Animation)((AnimationSet)mAnimation[msg.arg2]).getAnimations().get(0)).setAnimationListener(mCloseAnimListener);
                    mMemoryCards[msg.arg1].startAnimation(mAnimation[msg.arg1]);
                    mMemoryCards[msg.arg2].startAnimation(mAnimation[msg.arg2]);
                    break;
                case MESSAGE_COUNTDOWN:
                    // The displayed text holds the remaining seconds: each tick of about one
                    // second parses it, decrements it and writes it back, and at zero the game
                    // ends. With a 20 s limit the display reaches 0 after about 20 s, and the next
                    // tick at about 21 s ends the game, by which time the elapsed time is over the
                    // limit.
                    int currentTime = Integer.valueOf(mCountdown.getText().toString());
                    if (currentTime > 0) {
                        currentTime--;
                        sendEmptyMessageDelayed(MESSAGE_COUNTDOWN, 1001);
                    } else {
                        sendEmptyMessage(MESSAGE_SHOW_RESULT);
                    }
                    mCountdown.setText(String.valueOf(currentTime));
                    break;
                default:
                    break;
            }
        }

    };

    private int mTreasureIndex = -1;
    //actual memory cards map
    private MemoryCardView[] mMemoryCards = null;
    //corresponding to the astual memory cards map
    private Animation[] mAnimation = null;
    private TextView mCountdown = null;
    /**
     * Cards opened in the current attempt; it resets to 0 on a match and drops by one per card
     * flipped back, and taps open a card only while it is below 2.
     */
    private int mOpenedCount = 0;
    /**
     * Cards in matched pairs; the game is won when it reaches 2 * mCardNum.
     */
    private int mRightCount = 0;
    /**
     * Index of the first card opened in the current attempt, paired with the second card when that
     * card finishes opening.
     */
    private int mFirstAnimation = -1;

    /**
     * Time of the first tap, or 0 before the game starts; onClick tests for 0 to start the clock.
     */
    private long mStartTime = 0;
    /**
     * Time limit in seconds; onCreateView parses it from the parameter and then replaces it
     * through the level mapping.
     */
    private int mSuccessTime = 20;


    /**
     * Compares the elapsed time since mStartTime with mSuccessTime; when mStartTime is 0 the
     * elapsed time is the whole epoch time, far beyond any limit, so the result is a failure.
     */
    private void showResult() {
        final long useTime = System.currentTimeMillis() - mStartTime;
        final float seconds = useTime / 1000.0f;
        final ChallengeBase parentActivity = (ChallengeBase) requireActivity();

        if (seconds <= mSuccessTime) {
            parentActivity.showResult(true, getString(R.string.challenge_completed), null, null,
                    getString(R.string.memory_game), false, true, null);
        } else {
            parentActivity.showResult(false, getString(R.string.color_game_fail), null, null,
                    getString(R.string.memory_game), false, true, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // A missing parameter counts as "time=60". If the text after "time=" is not an
            // integer, the host activity is finished as cancelled and mSuccessTime keeps its
            // default of 20.
            String str = ((ChallengeBase) requireActivity()).getParam();
            if (str == null) {
                str = "time=60";
            }
            mSuccessTime = Integer.valueOf(str.replace("time=", ""));
        } catch (NumberFormatException nfe) {
            requireActivity().setResult(Activity.RESULT_CANCELED);
            requireActivity().finish();
        }

        // The parsed value selects a level, not the limit itself: 30 gives 8 pairs with 45 s, 60
        // gives 4 pairs with 15 s, and any other value gives 4 pairs with 20 s.
        switch (mSuccessTime) {
            case 30:
                mCardNum = 8;
                mSuccessTime = 45;
                break;
            case 60:
                mCardNum = 4;
                mSuccessTime = 15;
                break;
            default:
                mCardNum = 4;
                mSuccessTime = 20;
        }

        // The cards must exist before the grid loop below adds them.
        initCardAndAnimation();
        final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_minigame_color_memory, container, false);

        mCountdown = rootView.findViewById(R.id.minigame_countdown);
        mCountdown.setText(String.valueOf(mSuccessTime));

        final ViewGroup grid = rootView.findViewById(R.id.card_grid);
        // 4 pairs (8 cards) fill a 3 by 3 grid around an empty centre; 8 pairs (16 cards) fill 4
        // by 4.
        int columnNum = mCardNum == 4 ? 3 : 4;

        int cardIndex = 0;
        for (int h = 0; h < columnNum; ++h) {
            for (int v = 0; v < columnNum; ++v) {
                //odd grid
                if ((columnNum * columnNum) % 2 == 1) {
                    // Only the 3 by 3 board has an odd cell count, so its centre cell (1,1) gets
                    // the placeholder and the 8 cards fill the other cells in row order.
                    if (h == columnNum / 2 && v == columnNum / 2) {
                        grid.addView(new EmptyCard(getActivity()));
                        continue;
                    }
                }
                grid.addView(mMemoryCards[cardIndex++]);
            }
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ChallengeBase base = (ChallengeBase) requireActivity();
        // A read-only view shows every card face up and reproduces the stored outcome: a start
        // time of now gives near-zero elapsed time and success, while a start time of 0 gives
        // failure.
        if (base.isReadonly()) {
            for (MemoryCardView card : mMemoryCards) {
                card.toggle();
            }

            if (base.isSuccess()) {
                mStartTime = System.currentTimeMillis();
            } else {
                mStartTime = 0;
            }
            showResult();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping pending messages stops countdown ticks and flip-backs from reaching views after
        // the fragment leaves its activity.
        mHandler.removeMessages(MESSAGE_COUNTDOWN);
        mHandler.removeMessages(MESSAGE_SHOW_RESULT);
        mHandler.removeMessages(MESSAGE_TURN_BACK_BOTH);
    }

    private void initCardAndAnimation() {
        // Each colour index i from 0 to mCardNum-1 goes into two empty slots, found by retrying
        // random positions, so the board becomes a shuffled set of pairs tagged with their colour
        // index.
        mMemoryCards = new MemoryCardView[2 * mCardNum];
        mAnimation = new Animation[2 * mCardNum];
        mHalfAnimation = new Animation[2 * mCardNum];
        Random r = new Random(System.currentTimeMillis());
        for (int i = 0; i < mCardNum; ++i) {
            int j = 0;
            while (j < 2) {
                final int t = r.nextInt(mCardNum * 2);
                if (null == mMemoryCards[t]) {//this place can put a card with showing color [i];
                    //create a card with specified foreground
                    mMemoryCards[t] = new MemoryCardView(getActivity());
                    // The tag holds the colour index that the open listener compares to detect a
                    // pair.
                    mMemoryCards[t].setTag(i);
                    mMemoryCards[t].setForeground(FOREGROUND[i]);
                    mMemoryCards[t].setClickable(false);
                    mMemoryCards[t].setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The first tap starts both the elapsed-time clock and the countdown.
                            if (mStartTime == 0) {
                                mStartTime = System.currentTimeMillis();
                                mHandler.sendEmptyMessage(MESSAGE_COUNTDOWN);
                            }
                            // A tap while two cards are open or still flipping is ignored.
                            if (mOpenedCount < 2) {
                                ++mOpenedCount;
                                ((Animation)((AnimationSet)mAnimation[t]).getAnimations().get(0)).setAnimationListener(mOpenAnimListener);
                                mMemoryCards[t].startAnimation(mAnimation[t]);
                            }
                        }
                    });

                    //create an animation for the card
                    ZRotateAnimation anim = new ZRotateAnimation();
                    // The 500 ms rotation carries the card index as its tag so the listeners can
                    // find the card; the 1 ms alpha step starts at 250 ms, the midpoint of the
                    // rotation, and its end triggers a redraw mid-flip.
                    anim.setDuration(500);
                    anim.setTag(t);
                    mHalfAnimation[t] = new AlphaAnimation(0.9f, 1.0f);
                    mHalfAnimation[t].setDuration(1);
                    mHalfAnimation[t].setStartOffset(250);
                    mHalfAnimation[t].setAnimationListener(mHalfAnimListener);
                    // The fill settings keep the set's end state applied after it finishes.
                    mAnimation[t] = new AnimationSet(true);
                    ((AnimationSet)mAnimation[t]).addAnimation(anim);
                    ((AnimationSet)mAnimation[t]).addAnimation(mHalfAnimation[t]);
                    ((AnimationSet)mAnimation[t]).setFillAfter(true);
                    ((AnimationSet)mAnimation[t]).setFillEnabled(true);
                    ((AnimationSet)mAnimation[t]).setFillBefore(true);
                    ((AnimationSet)mAnimation[t]).setInterpolator(new LinearInterpolator());
                    j++;
                }
            }
        }
    }

    private static final int[] FOREGROUND = {R.drawable.card_green,
        R.drawable.card_red, R.drawable.card_yellow, R.drawable.card_blue,
        R.drawable.card_black, R.drawable.card_purple,
        R.drawable.card_pink, R.drawable.card_white};

    Animation.AnimationListener mHalfAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Finds the card by the identity of its alpha animation, because these animations
            // carry no tag.
            for (int i = 0; i < mHalfAnimation.length; ++i) {
                if (animation == mHalfAnimation[i]) {
                    mMemoryCards[i].invalidate();
                    return;
                }
            }
        }
    };

    Animation.AnimationListener mOpenAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // This listener sits on the rotation animation. onClick has already raised
            // mOpenedCount before the animation starts, so a count of 1 marks the first card of an
            // attempt and 2 marks the second.
            if (animation instanceof ZRotateAnimation) {
                int index = (Integer) ((ZRotateAnimation) animation).getTag();
                if (!mMemoryCards[index].isOpened()) {
                    // The opening card stops taking taps so it cannot be opened a second time.
                    mMemoryCards[index].setClickable(false);
                    if (mOpenedCount == 1) {
                        mFirstAnimation = index;
                    } else if (mOpenedCount != 2) {
                        throw new RuntimeException("Opened count is " + mOpenedCount);
                    }
                } else {
                    throw new RuntimeException("start an open animation for an opened card");
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation instanceof ZRotateAnimation) {
                int index = (Integer) ((ZRotateAnimation) animation).getTag();
                mMemoryCards[index].toggle();
                Log.i(TAG, "on Animation end " + mMemoryCards[index]);
                // Only the second card's end runs the comparison; the index check skips the first
                // card's end even when a fast second tap has already raised the count to 2.
                if (mOpenedCount == 2 && index != mFirstAnimation) {//new opened card
                    // When the colour tags match, both cards stay open and untappable, and the
                    // count resets so a new attempt can begin.
                    if (mMemoryCards[index].getTag() == mMemoryCards[mFirstAnimation].getTag()) {
                        mRightCount += 2;
                        mOpenedCount = 0;

                        if (mRightCount == mCardNum * 2) {
                            mHandler.sendEmptyMessage(MESSAGE_SHOW_RESULT);
                        }

                    } else {
                        // On a mismatch, both indices go to the handler, which flips the two cards
                        // back.
                        Message m = mHandler.obtainMessage(MESSAGE_TURN_BACK_BOTH);
                        m.arg1 = index;
                        m.arg2 = mFirstAnimation;
                        mHandler.sendMessage(m);
                    }
                }
            }
        }
    };

    Animation.AnimationListener mCloseAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            if (animation instanceof ZRotateAnimation) {
                int index = (Integer) ((ZRotateAnimation) animation).getTag();
                // Closing a card that is not open is treated as a broken state.
                if (!mMemoryCards[index].isOpened()) {
                    throw new RuntimeException("start a close animation for a closed card");
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation instanceof ZRotateAnimation) {
                int index = (Integer) ((ZRotateAnimation) animation).getTag();
                // Each closed card lowers the open count, so after both flips it is back to 0, and
                // the card becomes tappable again.
                --mOpenedCount;
                mMemoryCards[index].toggle();
                mMemoryCards[index].setClickable(true);
            }
        }
    };

}
