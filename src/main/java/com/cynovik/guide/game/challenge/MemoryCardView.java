package com.cynovik.guide.game.challenge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.content.ContextCompat;

import com.cynovik.guide.R;

/**
 * One card of the colour-memory game: it shows its back while closed and its colour while opened.
 * During a flip the face changes half-way, when the card is edge-on; the game invalidates the card
 * at that moment so the new face is drawn.
 */
public class MemoryCardView extends View {
    private final Drawable mBack;
    private Drawable mForeground;
    private boolean mOpened = false;

    public MemoryCardView(Context context) {
        super(context);
        mBack = ContextCompat.getDrawable(context, R.drawable.memory_card_back);
    }

    public void setForeground(int drawableRes) {
        mForeground = ContextCompat.getDrawable(getContext(), drawableRes);
        invalidate();
    }

    public void toggle() {
        mOpened = !mOpened;
        invalidate();
    }

    public boolean isOpened() {
        return mOpened;
    }

    /**
     * True while a running flip is past its half-way point; toggle() only follows when the flip
     * ends.
     */
    private boolean isPastHalfFlip() {
        Animation animation = getAnimation();
        if (animation == null || !animation.hasStarted() || animation.hasEnded()) {
            return false;
        }
        long elapsed = AnimationUtils.currentAnimationTimeMillis() - animation.getStartTime() - animation.getStartOffset();
        return elapsed >= animation.getDuration() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable face = (mOpened != isPastHalfFlip()) ? mForeground : mBack;
        if (face != null) {
            face.setBounds(0, 0, getWidth(), getHeight());
            face.draw(canvas);
        }
    }
}
