/*
 * Produces a card-flip transform frame by frame. initialize records the view's centre.
 * applyTransformation then turns a Camera about the Y axis, moves it in depth and shifts the
 * resulting matrix so that the turn pivots on that centre. The tag is only stored, for listeners
 * to read back.
 */
package com.cynovik.guide.game.challenge;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flips a card around its vertical centre line. The first half turns it away until it is edge-on
 * (90 degrees) while pushing it back along the Z axis; the second half turns it in from the other
 * side (-90 to 0), so the card ends flat and the view's new face shows the right way round. The
 * tag tells listeners which card slot the animation belongs to.
 */
public class ZRotateAnimation extends Animation {
    /**
     * The furthest the card moves in Z, reached at the midpoint of the animation.
     */
    private static final float DEPTH_Z = 200.0f;

    private final Camera mCamera = new Camera();
    private float mCenterX;
    private float mCenterY;
    private Object mTag;

    public ZRotateAnimation() {
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCenterX = width / 2.0f;
        mCenterY = height / 2.0f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // 0 -> 0.5 turns 0 -> 90 degrees, 0.5 -> 1 turns -90 -> 0 degrees; the depth peaks when
        // the card is edge-on.
        float degrees = interpolatedTime < 0.5f ? interpolatedTime * 180.0f : (interpolatedTime - 1.0f) * 180.0f;
        // Depth rises and falls linearly: t 0.25 gives 200 × 0.5 = 100, t 0.5 gives 200 and t 1
        // gives 0.
        float depth = DEPTH_Z * (1.0f - Math.abs(1.0f - 2.0f * interpolatedTime));

        final Matrix matrix = t.getMatrix();
        // save and restore keep each frame's translation and rotation from piling onto the
        // previous frame's.
        mCamera.save();
        mCamera.translate(0.0f, 0.0f, depth);
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();

        // Without these two shifts the turn would pivot on the view's top-left corner; pre moves
        // the centre to the origin and post moves it back.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
