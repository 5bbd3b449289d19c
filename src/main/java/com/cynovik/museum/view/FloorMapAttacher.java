/*
 * Turns touches on a FloorMapView into edits of one Matrix applied on top of the view's fitted
 * image layout. onTouch feeds each event to the optional raw listener, to the scale detector (only
 * when zoomable) and to the gesture detector. Scroll, double tap and pinch edit the matrix, and
 * every edit goes through apply, which shifts the result back over the view before setImageMatrix.
 * getDisplayRect maps the drawable bounds through the matrix, and taps, clamping and centring all
 * measure against it.
 */
package com.cynovik.museum.view;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Zoom and pan of a FloorMapView's floor image. The view lays the image out to fit (its drawable
 * bounds); on top of that this keeps a matrix that pinches and double taps scale between the min,
 * mid and max scales and drags move, always keeping the image over the view (centred where it is
 * smaller). The matrix goes to the view through setImageMatrix. A tap on the image is reported in
 * fractions (0..1) of the displayed image.
 */
public class FloorMapAttacher implements View.OnTouchListener {

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    public interface OnDragListener {
        void onDrag(View view, float dx, float dy);
    }

    /**
     * Sees every touch event before the gestures are read from it.
     */
    public interface OnTouchListener {
        void onTouchEvent(MotionEvent ev);
    }

    private final FloorMapView mView;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Holds only scale and translation, so MSCALE_X alone gives the zoom; the identity matrix
     * means the fitted layout.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Scratch array for getScale, reused so no array is allocated on each call.
     */
    private final float[] mValues = new float[9];
    /**
     * Scales are relative to the fitted image, which has scale 1.
     */
    private float mMinScale = 1.0f;
    private float mMidScale = 1.5f;
    private float mMaxScale = 2.0f;
    private boolean mZoomable = true;
    private OnPhotoTapListener mPhotoTapListener;
    private OnDragListener mDragListener;
    private OnTouchListener mTouchListener;

    public FloorMapAttacher(FloorMapView view) {
        mView = view;
        mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector go on to report scrolls and taps for
                // the rest of the gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Pans during a pinch are left to onScale.
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                // distanceX and distanceY are the previous position minus the current one, so they
                // are negated to move the image with the finger; the drag listener gets this
                // requested move, before apply clamps it.
                mMatrix.postTranslate(-distanceX, -distanceY);
                apply();
                if (mDragListener != null) {
                    mDragListener.onDrag(mView, -distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                // Taps outside the image are not consumed.
                if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    // A tap at (150, 100) on an image shown at left 50, top 0, 200 by 400 reports
                    // (0.5, 0.25).
                    mPhotoTapListener.onPhotoTap(mView, (e.getX() - rect.left) / rect.width(),
                            (e.getY() - rect.top) / rect.height());
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!mZoomable) {
                    return false;
                }
                // min -> mid -> max -> min
                float scale = getScale();
                // With the default scales, 1.7 goes to 2.0, and 2.0 wraps back to 1.0.
                float target = scale < mMidScale ? mMidScale : scale < mMaxScale ? mMaxScale : mMinScale;
                // Scaling by target/scale around the tap makes the absolute scale land on the
                // target while the tapped point stays put, before apply clamps the position.
                mMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
                apply();
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // At scale 1.8 a pinch factor of 1.5 gives 2.7, which is clamped to 2.0, so the
                // matrix is scaled by 2.0/1.8.
                float target = Math.max(mMinScale, Math.min(mMaxScale, scale * detector.getScaleFactor()));
                mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (mTouchListener != null) {
            mTouchListener.onTouchEvent(ev);
        }
        // When not zoomable, pinches never reach the scale detector, but drags and taps still
        // work.
        if (mZoomable) {
            mScaleDetector.onTouchEvent(ev);
        }
        mGestureDetector.onTouchEvent(ev);
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Not zoomable: back to the fitted image, which then can't be scaled (nor moved, as it fits).
     */
    public void setZoomable(boolean zoomable) {
        mZoomable = zoomable;
        if (!zoomable) {
            // The matrix is reset only when zoom is turned off; turning it on keeps the current
            // matrix.
            update();
        }
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    public void setOnDragListener(OnDragListener listener) {
        mDragListener = listener;
    }

    public void setOnTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }

    /**
     * The image as shown, in view coordinates; null before the view has laid it out.
     */
    public RectF getDisplayRect() {
        Rect bounds = mView.getDrawableBounds();
        // An empty rect counts as not laid out, which also keeps the tap fractions from dividing
        // by a zero width.
        if (bounds == null || bounds.isEmpty()) {
            return null;
        }
        RectF rect = new RectF(bounds);
        mMatrix.mapRect(rect);
        return rect;
    }

    /**
     * Moves the point (x, y) of the fitted image, zoomed as it is now, to the middle of the view,
     * or as near as the image's edges allow.
     */
    public void setCenter(float x, float y) {
        float[] point = {x, y};
        // The point is first mapped to where it shows now; the whole matrix then moves it to the
        // view's centre, and apply pulls the edges back in, which is why it may stop short.
        mMatrix.mapPoints(point);
        mMatrix.postTranslate(mView.getWidth() / 2f - point[0], mView.getHeight() / 2f - point[1]);
        apply();
    }

    public float getMinScale() {
        return mMinScale;
    }

    public void setScales(float minScale, float midScale, float maxScale) {
        // The new scales take effect at the next double tap or pinch; the current matrix is left
        // as it is.
        mMinScale = minScale;
        mMidScale = midScale;
        mMaxScale = maxScale;
    }

    /**
     * Back to the fitted image (after a new layout of it).
     */
    public void update() {
        // The identity matrix gives the view's fitted layout.
        mMatrix.reset();
        apply();
    }

    public void cleanup() {
        // Removes the view's touch listener and clears the callbacks; the detectors remain but
        // receive no more events.
        mView.setOnTouchListener(null);
        mPhotoTapListener = null;
        mDragListener = null;
        mTouchListener = null;
    }

    private float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /**
     * Keeps the image over the view, then hands the matrix to the view.
     */
    private void apply() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            // Post-translating shifts the matrix as a whole, so the clamp holds whatever the last
            // edit was.
            mMatrix.postTranslate(keepInside(rect.left, rect.right, mView.getWidth()),
                    keepInside(rect.top, rect.bottom, mView.getHeight()));
        }
        mView.setImageMatrix(mMatrix);
    }

    /**
     * The move along one axis that centres an image smaller than the view, or closes a gap
     * between a larger image's edge and the view's.
     */
    private static float keepInside(float start, float end, int viewSize) {
        // In a 1000 px view, an image at 100..700 moves by 100 to sit at 200..800; one at 50..1250
        // moves by -50; one at -400..800 moves by 200 to end at 1000.
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
