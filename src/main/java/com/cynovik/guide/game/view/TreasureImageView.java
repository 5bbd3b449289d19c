/*
 * Shows an image at its intrinsic size, unless it is wider than the content width; then it is
 * scaled down to that width, keeping its aspect ratio, and centered vertically. It uses the MATRIX
 * scale type and rebuilds the image matrix whenever the frame is set or the view is laid out.
 */
package com.cynovik.guide.game.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TreasureImageView extends AppCompatImageView {

    public TreasureImageView(Context context) {
        super(context);
        init();
    }

    public TreasureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TreasureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        recomputeImgMatrix();
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Runs before super.setFrame and so still sees the old size; the onLayout pass recomputes
        // with the new one.
        recomputeImgMatrix();
        return super.setFrame(left, top, right, bottom);
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
    }

    private void recomputeImgMatrix() {
        final Drawable drawable = getDrawable();
        // With no drawable there is nothing to fit, so the current matrix stays.
        if (drawable == null) {
            return;
        }
        final Matrix matrix = new Matrix();
        final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        final float drawableWidth = drawable.getIntrinsicWidth();
        final float drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth > viewWidth) {
            // Fit the image to the view width and center it vertically.
            final float ratio = viewWidth * drawableHeight / drawableWidth;
            // Example: a 200x300 content area and a 400x200 drawable give a scaled height of 100
            // and y = 100, so the image fills the band from 100 to 200.
            final float y = (viewHeight - ratio) / 2;
            final RectF imgRect = new RectF(0, 0, drawableWidth, drawableHeight);
            final RectF viewRect = new RectF(0, y, viewWidth, y + ratio);
            matrix.setRectToRect(imgRect, viewRect, Matrix.ScaleToFit.FILL);
        }
        // Images no wider than the content area get the identity matrix and are drawn unscaled
        // from the top-left corner.
        setImageMatrix(matrix);
    }

}
