/*
 * Builds the score badge once, in the constructor, which fixes the label, colours and intrinsic
 * size from the display density and the theme. draw then fills whatever bounds it is given with a
 * pill and centres the label on it. setAlpha and setColorFilter reach both paints, so the badge
 * and its text fade or tint together.
 */
package com.cynovik.guide.game.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * A score drawn as "+50" in white on a round badge of the theme's accent colour, 40 dp high and as
 * wide as the text needs.
 */
public class ImageScore extends Drawable {
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mText;
    private final int mWidth;
    private final int mHeight;

    public ImageScore(Context context, int score) {
        float density = context.getResources().getDisplayMetrics().density;
        // Positive scores get a plus sign, while 0 stays "0" and -10 stays "-10".
        mText = score > 0 ? "+" + score : String.valueOf(score);

        TypedValue accent = new TypedValue();
        // The accent counts only if it resolves to a colour value; any other resolved type falls
        // back to the fixed colour below.
        boolean hasAccent = context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        mBadgePaint.setColor(hasAccent ? accent.data : 0xff2e7d32);

        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(20 * density);

        mHeight = Math.round(40 * density);
        // Width is the text plus 12 dp of padding on each side, never below the height: at density
        // 2 a 60 px label gives 108 × 80 px, while a 30 px label gives 78, which is raised to 80
        // and makes a circle.
        mWidth = Math.max(mHeight, Math.round(mTextPaint.measureText(mText) + 24 * density));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Half the shorter side rounds the ends fully, so 108 × 80 bounds give a radius of 40.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawRoundRect(new RectF(bounds), radius, radius, mBadgePaint);
        // The baseline that centres the text's ascent and descent on the badge.
        float baseline = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, bounds.exactCenterX(), baseline, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mBadgePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mBadgePaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the area outside the rounded shape stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
