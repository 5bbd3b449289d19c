package com.cynovik.guide.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.facebook.drawee.drawable.ProgressBarDrawable;

/**
 * Drawable to use with ProgressBar.
 */
public class CircleProgressBarDrawable extends ProgressBarDrawable {
    // XXX: We are going to assume usage for a determinate progress indicator.
    // 0 to 10000 makes it 0% to 100%
    private final int MAX_LEVEL = 10000;
    /**
     * Reused for both the background ring and the progress arc; drawBar sets color, style and
     * width on every call.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mLevel = 0;

    @Override
    protected boolean onLevelChange(int level) {
        mLevel = level;
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (getHideWhenZero() && mLevel == 0) {
            return;
        }
        // The full background ring is drawn first so the progress arc is painted over it.
        drawBar(canvas, MAX_LEVEL, getBackgroundColor());
        drawBar(canvas, mLevel, getColor());
    }

    private void drawBar(Canvas canvas, int level, int color) {
        final Rect bounds = getBounds();
        // For 200x100 bounds the circle is 10px wide and the stroke is max(4, 2) = 4px.
        final float circleSize = Math.min(bounds.width(), bounds.height()) * 0.1f; // 10% of the smaller side of the bounds
        final float circleSizeHalf = circleSize / 2;
        RectF fullRect = new RectF(bounds.centerX() - circleSizeHalf, bounds.centerY() - circleSizeHalf,//top-left
                bounds.centerX() + circleSizeHalf, bounds.centerY() + circleSizeHalf); //bottom-right


        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Math.max(4f, circleSize / 5)); // 20% size of circle, at least 4px

        if (level != 0) {
            // Integer sweep starting at 3 o'clock: level 2500 gives 360 * 2500 / 10000 = 90
            // degrees.
            canvas.drawArc(fullRect, 0, 360 * level / MAX_LEVEL, false, mPaint);
        }
    }
}
