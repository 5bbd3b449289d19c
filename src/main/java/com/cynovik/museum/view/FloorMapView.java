/*
 * Draws an indoor floor plan image with region overlays, a wayfinding route, the user's position
 * dot and optional beacon debug markers, and maps taps and accessibility exploration back onto
 * regions. setFloor loads the image and builds one RegionView per region. onLayout then fits the
 * image into the view and derives the pixels-per-unit scales and origin offset that drawing and
 * hit testing depend on, so a floor must be set and laid out before drawing or touches.
 * FloorMapAttacher handles pan and zoom, pushes its matrix in through setImageMatrix and reports
 * taps, drags and raw touches back here. Touches are turned into fractions of the displayed image,
 * then into floor units in findPressedRegion. After the user lifts a finger, a 15 second timer
 * turns auto-panning to the current position back on.
 */
package com.cynovik.museum.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.cynovik.guide.BuildConfig;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.sdk.core.model.indoor.GuideBeacon;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.BeaconFilter;
import com.sromku.polygon.Point;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class FloorMapView extends View implements FloorMapAttacher.OnPhotoTapListener, FloorMapAttacher.OnDragListener, FloorPlanFrag.FloorPlanView {
    /**
     * Current position in floor units; the -1 start value means no fix yet, which
     * isLocationAvailable rejects because it is below zero.
     */
    private float mCurrentX;
    private float mCurrentY;
    /**
     * Radius in pixels of the position dot and of the route start dot; the animator moves it
     * between 10 and 15.
     */
    private float mLocationDotRadius;
    private IndoorFloor mFloor;
    private RegionView[] mRegionViews;
    /**
     * Pixels per floor unit on each axis, computed in onLayout from the scaled image size and
     * stays zero until the first layout.
     */
    private float mHeightPPM;
    private float mWidthPPM;
    private ValueAnimator mLocationDotAnimator;
    private Drawable mFloorMap;
    private Paint mPaint;
    private Paint mDistancePaint;
    private Path mWayFindingPath;
    private Collection<WayNode> mWayFinding;
    /**
     * Pixel position of the floor origin in untransformed view space: the centering padding plus
     * the floor's left or top margin in pixels.
     */
    private float mOffsetX;
    private float mOffsetY;
    /**
     * Private copy of the attacher's pan and zoom matrix; onDraw concatenates it and accessibility
     * bounds are mapped through it.
     */
    private Matrix mImageMatrix;
    private FloorPlanFrag.RegionClickListener mRegionClickListener;
    private CustomViewTouchHelper mTouchHelper;
    /**
     * Ensures the zoom scales are set on the first layout even when the minimum scale already
     * reads 1.
     */
    private boolean mFirstLayout = true;
    private FloorMapAttacher mMapAttacher;
    /**
     * Region under the finger between down and up or drag; drawn with its active image as press
     * feedback.
     */
    private RegionView mPressedRegion;
    /**
     * While false, position updates move the dot without recentering the map; cleared on pause and
     * on finger lift, set again by mAutoPanRunnable.
     */
    private volatile boolean mShouldAutoPan = true;
    /**
     * Turns auto-pan back on and recenters at once; posted with a delay by resetAutoPan.
     */
    private Runnable mAutoPanRunnable = () -> {
        mShouldAutoPan = true;
        panToLocation();
    };

    public FloorMapView(Context context) {
        super(context);
        // Starting at -1 keeps the dot and the route lead-in hidden until setCurrentPosition
        // supplies a fix.
        mCurrentX =  -1.0f;
        mCurrentY = -1.0f;
        mLocationDotRadius = 10.0f;
        mWayFindingPath = new Path();
        mImageMatrix = new Matrix();
        init(context);
    }

    @Override
    public void setRegionClickListener(FloorPlanFrag.RegionClickListener listener) {
        mRegionClickListener = listener;
    }

    @Override
    public void setFloor(IndoorFloor floor) {
        mFloor = floor;
        // The image is decoded from its file here; requestLayout then makes onLayout recompute
        // scales for the new image and floor, and invalidateRoot makes accessibility services
        // re-query the region virtual views.
        mFloorMap = Drawable.createFromPath(mFloor.getFloorImageFile().getAbsolutePath());
        initRegions();
        requestLayout();
        mTouchHelper.invalidateRoot();
    }

    private void initRegions() {
        // One RegionView per region at the same index, so floor region indices, listener callbacks
        // and accessibility virtual view ids all refer to the same region.
        IndoorRegion[] regions = mFloor.getRegions();
        mRegionViews = new RegionView[regions.length];
        for (int i = 0; i < regions.length; i++) {
            mRegionViews[i] = new RegionView(regions[i]);
        }
    }

    @Override
    public void setCurrentPosition(double x, double y) {
        mCurrentX = (float)x;
        mCurrentY = (float)y;
        // end() then start() restarts the pulse from its first frame even if an earlier pulse is
        // still running.
        mLocationDotAnimator.end();
        mLocationDotAnimator.start();
        if (mShouldAutoPan) {
            panToLocation();
        }
    }

    /**
     * Converts floor units to untransformed view pixels for the attacher; for example mOffsetX 40,
     * mWidthPPM 12 and x 5 give a center x of 100.
     */
    private void panToLocation() {
        if (isLocationAvailable()) {
            mMapAttacher.setCenter(
                    mOffsetX + mCurrentX * mWidthPPM,
                    mOffsetY + mCurrentY * mHeightPPM);
        }
    }

    @Override
    public void setActiveRegion(int index) {
        // An out-of-range index, such as -1, returns early and leaves the current active flags as
        // they were.
        if (index < 0 || index >= mFloor.getRegions().length) {
            return;
        }
        // Afterwards exactly the region at index is active and all others are inactive.
        for (int i = 0; i < mRegionViews.length; i++) {
            mRegionViews[i].setActive(index == i);
        }
        invalidate();
    }

    @Override
    public void setWayFinding(Collection<WayNode> nodes) {
        // Nodes are kept by reference; onDraw rebuilds the route path from them on every frame,
        // following the collection's iteration order.
        mWayFinding = nodes;
        invalidate();
    }

    @Override
    public void onPause() {
        // Cancels any pending re-enable so no auto-panning happens while paused.
        mShouldAutoPan = false;
        removeCallbacks(mAutoPanRunnable);
    }

    @Override
    public void onResume() {
        // After resuming, auto-panning comes back only once the 15 second delay has passed.
        resetAutoPan();
    }

    /**
     * Turns auto-pan off and restarts the 15000 ms countdown, so every finger lift pushes the
     * recentering further back.
     */
    private void resetAutoPan() {
        mShouldAutoPan = false;
        removeCallbacks(mAutoPanRunnable);
        postDelayed(mAutoPanRunnable, 15000);
    }

    private void init(Context context) {
        mTouchHelper = new CustomViewTouchHelper(this);
        ViewCompat.setAccessibilityDelegate(this, mTouchHelper);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(3.0f);
        mDistancePaint = new Paint();
        mDistancePaint.setTextSize(17);
        mDistancePaint.setTextAlign(Paint.Align.CENTER);
        // The attacher drives zoom and pan and calls back here for taps, drags, raw touch events
        // and matrix changes.
        mMapAttacher = new FloorMapAttacher(this);
        mMapAttacher.setZoomable(BuildConfig.ENABLE_ZOOM_FLOOR_MAP);
        mMapAttacher.setOnPhotoTapListener(this);
        mMapAttacher.setOnDragListener(this);
        mMapAttacher.setOnTouchListener(new FloorMapAttacher.OnTouchListener() {
            @Override
            public void onTouchEvent(MotionEvent ev) {
                // On ACTION_DOWN the touch is turned into a fraction of the displayed image rect;
                // touches outside the image are ignored, and invalidate runs only when the pressed
                // region actually changes.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        RectF rect = mMapAttacher.getDisplayRect();
                        if (rect == null) {
                            return;
                        }
                        float x = ev.getX();
                        float y = ev.getY();
                        if (!rect.contains(x, y)) {
                            return;
                        }
                        // For example a display rect with left 100 and width 400 and a touch at x
                        // 300 gives a fraction of 0.5.
                        int i = findPressedRegion((x - rect.left) / rect.width(),
                                (y - rect.top) / rect.height());
                        if (i == RegionView.NO_REGION && mPressedRegion != null) {
                            mPressedRegion = null;
                            invalidate();
                        } else if (i != RegionView.NO_REGION && mRegionViews[i] != mPressedRegion) {
                            mPressedRegion = mRegionViews[i];
                            invalidate();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Lifting or cancelling starts the countdown back to auto-pan and removes
                        // the press highlight.
                        resetAutoPan();
                        if (mPressedRegion != null) {
                            mPressedRegion = null;
                            invalidate();
                        }
                        break;
                }
            }
        });

        // Pulses the dot from 10 up to 15 and back to 10 pixels over 300 ms whenever a new
        // position arrives.
        mLocationDotAnimator = ValueAnimator.ofFloat(10, 15, 10);
        mLocationDotAnimator.setDuration(300);
        mLocationDotAnimator.addUpdateListener(animation -> {
            mLocationDotRadius = (float)animation.getAnimatedValue();
            invalidate();
        });


    }

    /**
     * Bounds are those set in onLayout; null before any floor image is loaded.
     */
    public Rect getDrawableBounds() {
        return mFloorMap != null ? mFloorMap.getBounds() : null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Reads mFloorMap and mFloor, so setFloor must have run before this layout pass.
        int imageWidth = mFloorMap.getIntrinsicWidth();
        int imageHeight = mFloorMap.getIntrinsicHeight();
        int measuredWidth = right - left;
        int maxWidth = measuredWidth - getPaddingLeft() - getPaddingRight();
        int measuredHeight = bottom - top;
        int maxHeight = measuredHeight - getPaddingTop() - getPaddingBottom();
        // Fit-center scale: a 1000x500 image in an 800x800 content area gives min(0.8, 1.6) = 0.8,
        // so 800x400 with paddingTop (800-400)/2 = 200, centered in the full view.
        float scale = Math.min((float)maxWidth / imageWidth, (float)maxHeight / imageHeight);
        int scaledWidth = (int)(imageWidth * scale);
        int scaledHeight = (int)(imageHeight * scale);
        int paddingLeft = (measuredWidth - scaledWidth) / 2;
        int paddingTop = (measuredHeight - scaledHeight) / 2;
        mFloorMap.setBounds(paddingLeft, paddingTop, paddingLeft + scaledWidth,
                paddingTop + scaledHeight);

        double w = mFloor.getWidth();
        double h = mFloor.getHeight();
        // The image spans the floor plus its margins, so dividing gives pixels per unit; for
        // example 800 px across width 90 with margins 5 and 5 gives 8 px per unit, and mOffsetX
        // becomes paddingLeft + 40.
        mWidthPPM = (float)(scaledWidth / (w + mFloor.getOffsetLeft() + mFloor.getOffsetRight()));
        mHeightPPM = (float)(scaledHeight / (h + mFloor.getOffsetTop() + mFloor.getOffsetBottom()));
        mOffsetX = (float)(paddingLeft + mWidthPPM * mFloor.getOffsetLeft());
        mOffsetY = (float)(paddingTop + mHeightPPM * mFloor.getOffsetTop());

        // Rescales each region's rects and activation path into pixels relative to the floor
        // origin.
        for (RegionView regionView : mRegionViews) {
            regionView.onLayout(mWidthPPM, mHeightPPM);
        }

        // Resets the zoom steps on first layout or when the minimum scale has moved off 1, then
        // lets the attacher recompute its display rect and matrix.
        if (mFirstLayout || mMapAttacher.getMinScale() != 1.0f) {
            mFirstLayout = false;
            mMapAttacher.setScales(1.0f, 1.5f, 2.0f);
            mMapAttacher.update();
        }

    }

    /**
     * Draws the route twice, a wider white stroke under a narrower colored one, for a white
     * outline; widths scale with screen density, and mPaint is left with the last color and width.
     */
    private void drawWayFindingPath(Canvas canvas, int color) {
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(3.0f * getResources().getDisplayMetrics().density);
        canvas.drawPath(mWayFindingPath, mPaint);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(2.0f * getResources().getDisplayMetrics().density);
        canvas.drawPath(mWayFindingPath, mPaint);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Everything after concat is drawn in zoomed image space; restoreToCount undoes both the
        // matrix and the later translate.
        int connectCount = canvas.save();
        canvas.concat(mImageMatrix);
        mFloorMap.draw(canvas);
        // After this translate, floor units times the PPM values give canvas coordinates.
        canvas.translate(mOffsetX, mOffsetY);
        for (RegionView regionView : mRegionViews) {
            // The pressed region is drawn with its active image, just as an active region is.
            regionView.drawRegion(canvas, mPressedRegion == regionView);
        }

        if (mWayFinding != null && !mWayFinding.isEmpty()) {
            mWayFindingPath.reset();
            float strokeWidth = mPaint.getStrokeWidth();
            mPaint.setStyle(Paint.Style.STROKE);

            // With a known position, a blue segment runs from the user to the first node; then an
            // orange polyline joins the nodes in order, and a dot marks the first node.
            WayNode firstNode = mWayFinding.iterator().next();
            if (isLocationAvailable()) {
                mWayFindingPath.moveTo(mCurrentX * mWidthPPM, mCurrentY * mHeightPPM);
                mWayFindingPath.lineTo(firstNode.point.x * mWidthPPM, firstNode.point.y * mHeightPPM);
                drawWayFindingPath(canvas, 0xFF007FFF);
                mWayFindingPath.reset();
            }

            boolean first = true;
            for (WayNode node : mWayFinding) {
                if (first) {
                    mWayFindingPath.moveTo(node.point.x * mWidthPPM, node.point.y * mHeightPPM);
                    first = false;
                } else {
                    mWayFindingPath.lineTo(node.point.x * mWidthPPM, node.point.y * mHeightPPM);
                }
            }
            drawWayFindingPath(canvas, 0xFFFF8000);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(strokeWidth);
            // The dot is filled in the orange route color, because drawWayFindingPath left mPaint
            // set to it.
            canvas.drawCircle(firstNode.point.x * mWidthPPM, firstNode.point.y * mHeightPPM, mLocationDotRadius, mPaint);

        }

        // Debug overlay: green activation outlines, beacon dots yellow when used and blue
        // otherwise, each labelled with the filtered distance to two decimals and, below that, the
        // major number.
        if (BaseBeaconManager.sDebugBeacons) {
            mPaint.setColor(Color.GREEN);
            mPaint.setStyle(Paint.Style.STROKE);
            for (RegionView r: mRegionViews) {
                canvas.drawPath(r.getPath(), mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            for (GuideBeacon beacon : mFloor.getBeacons()) {
                mPaint.setColor(beacon.isUsed() ? Color.YELLOW : Color.BLUE);
                float x = (float)(beacon.getPositionX() * mWidthPPM);
                float y = (float)(beacon.getPositionY() * mHeightPPM);
                canvas.drawCircle(x, y, 10, mPaint);
                String distance = String.format(Locale.US, "%.2f", BeaconFilter.getFilter(beacon.getMajor(), beacon.getMinor()).getDistance());
                // The first label's baseline sits one ascent plus 10 px below the dot center; the
                // second sits one more ascent lower.
                canvas.drawText(distance, x, y + (-mDistancePaint.ascent() + 10), mDistancePaint);
                canvas.drawText(String.valueOf(beacon.getMajor()), x, y + (-mDistancePaint.ascent() + 10) + -mDistancePaint.ascent(), mDistancePaint);
            }

        }

        // The position dot is drawn last, on top of regions and route.
        if (isLocationAvailable()) {
            mPaint.setColor(Color.CYAN);
            canvas.drawCircle(mCurrentX * mWidthPPM, mCurrentY * mHeightPPM,
                    mLocationDotRadius, mPaint);
        }

        canvas.translate(-mOffsetX, -mOffsetY);

        canvas.restoreToCount(connectCount);

    }

    /**
     * Inputs are fractions of the displayed image; scaling them by the drawable bounds gives
     * untransformed pixels, then removing the offset and dividing by PPM gives floor units. For
     * example fraction 0.5 of bounds with left 0 and width 800, offset 40 and 8 px per unit gives
     * (400 - 40) / 8 = 45. The first region hit in array order wins.
     */
    private int findPressedRegion(float x, float y) {
        float px;
        float py;
        Rect drawableBounds = this.getDrawableBounds();
        if (drawableBounds == null) {
            px = x * getWidth() - mOffsetX;
            py = y * getHeight() - mOffsetY;
        } else {
            px = x * drawableBounds.width() + drawableBounds.left - mOffsetX;
            py = y * drawableBounds.height() + drawableBounds.top - mOffsetY;
        }
        px = px / mWidthPPM;
        py = py / mHeightPPM;
        for (int i = 0; i < mRegionViews.length; i++) {
            if (mRegionViews[i].isTouchInRegion(px, py)) {
                return i;
            }
        }
        return RegionView.NO_REGION;
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        // Clears the press highlight and clicks whichever region the tap fraction lands in, if
        // any.
        mPressedRegion = null;
        clickRegion(findPressedRegion(x, y));
        invalidate();
    }

    /**
     * Returns whether the index names a region; if that region holds accessibility focus, clicked
     * and focus-cleared events are sent for it before the listener is told.
     */
    private boolean clickRegion(int i) {
        if (i >= 0 && i < mRegionViews.length) {
            if (mTouchHelper.getAccessibilityFocusedVirtualViewId() == i) {
                mTouchHelper.invalidateVirtualView(i);
                mTouchHelper.sendEventForVirtualView(i, AccessibilityEvent.TYPE_VIEW_CLICKED);
                mTouchHelper.sendEventForVirtualView(i, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
            }

            if (mRegionClickListener != null) {
                mRegionClickListener.onRegionClicked(i);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDrag(View view, float dx, float dy) {
        // Any drag drops the press highlight so panning does not look like pressing a region.
        if (mPressedRegion != null) {
            mPressedRegion = null;
            invalidate();
        }
    }

    /**
     * Needs a floor with location display on and a position within 0..width by 0..height floor
     * units; the initial -1 values fail this.
     */
    private boolean isLocationAvailable() {
        return mFloor != null && mFloor.showUserLocation() && mCurrentX >= 0 && mCurrentX <= mFloor.getWidth() &&
                mCurrentY >= 0 && mCurrentY <= mFloor.getHeight();
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        // Hover and key events go to the accessibility helper first so regions can be explored;
        // unhandled ones fall through to the view.
        return mTouchHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mTouchHelper.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        mTouchHelper.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    void setImageMatrix(Matrix imageMatrix) {
        // Called on each pan or zoom; the matrix is copied into this view's own instance, and the
        // focused virtual view is refreshed because its screen bounds moved.
        mImageMatrix.set(imageMatrix);
        invalidate();
        int virtualViewId = mTouchHelper.getAccessibilityFocusedVirtualViewId();
        if (virtualViewId != ExploreByTouchHelper.INVALID_ID) {
            mTouchHelper.invalidateVirtualView(virtualViewId);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the attacher and the dot pulse once the view leaves the window.
        mMapAttacher.cleanup();
        mLocationDotAnimator.end();
    }

    /**
     * Holds one region's three state images, their pixel-space rects and its activation polygon,
     * which is drawn only in the debug overlay.
     */
    static class RegionView {
        /**
         * Returned by findPressedRegion when no region contains the point; at -1 it can never be a
         * valid index.
         */
        static final int NO_REGION = -1;
        private Path mActivation;
        private Bitmap mActiveBitmap;
        private Bitmap mInactiveBitmap;
        private Bitmap mCompletedBitmap;
        private Paint mPaint;
        private RectF mActiveArea = new RectF();
        private RectF mInactiveArea = new RectF();
        private RectF mCompletedArea = new RectF();
        private IndoorRegion mRegion;
        private boolean mActive;

        RegionView(IndoorRegion region) {
            mActivation = new Path();
            mPaint = new Paint();
            mRegion = region;
            mActiveBitmap = mRegion.getActiveImageFile() != null ? BitmapFactory.decodeFile(mRegion.getActiveImageFile().getAbsolutePath()) : null;
            mInactiveBitmap = mRegion.getInactiveImageFile() != null ? BitmapFactory.decodeFile(mRegion.getInactiveImageFile().getAbsolutePath()) : null;
            // Without its own completed image, the completed state reuses the inactive image.
            mCompletedBitmap = mRegion.getCompletedImageFile() != null ? BitmapFactory.decodeFile(mRegion.getCompletedImageFile().getAbsolutePath()) : mInactiveBitmap;
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.FILL);
        }

        void setActive(boolean active) {
            mActive = active;
        }

        /**
         * Chooses by priority: pressed or active, then completed, then inactive; the bitmap is
         * stretched into the matching pixel rect and nothing is drawn when that state has no
         * image.
         */
        void drawRegion(Canvas canvas, boolean pressed) {
            Bitmap drawable;
            RectF target;

            if (pressed || mActive) {
                drawable = mActiveBitmap;
                target = mActiveArea;
            } else if (mRegion.isCompleted()) {
                if (mCompletedBitmap != null) {
                    drawable = mCompletedBitmap;
                    target = mCompletedArea;
                } else {
                    drawable = mInactiveBitmap;
                    target = mInactiveArea;
                }
            } else {
                drawable = mInactiveBitmap;
                target = mInactiveArea;
            }
            if (drawable != null) {
                canvas.drawBitmap(drawable, null, target, null);
            }
        }

        Path getPath() {
            return mActivation;
        }

        /**
         * Takes floor units and tests the model's unscaled areas, choosing state as drawRegion
         * does minus the pressed case; inside an area with an image, only the pixel at the
         * matching relative position counts, so area left 10 and width 20 with a 200 px bitmap
         * maps x 15 to column 50.
         */
        boolean isTouchInRegion(float x, float y) {
            Bitmap bitmap;
            RectF area;
            if (mActive) {
                bitmap = mActiveBitmap;
                area = mRegion.getActiveArea();
            } else if (mRegion.isCompleted()) {
                if (mCompletedBitmap != null) {
                    bitmap = mCompletedBitmap;
                    area = mRegion.getCompletedArea();
                } else {
                    bitmap = mInactiveBitmap;
                    area = mRegion.getInactiveArea();
                }
            } else {
                bitmap = mInactiveBitmap;
                area = mRegion.getInactiveArea();
            }
            if (area != null && area.contains(x, y)) {
                if (bitmap != null) {
                    // Only opaque pixels of the region image count as a hit
                    int color = bitmap.getPixel(
                            (int) ((x - area.left) / area.width() * bitmap.getWidth()),
                            (int) ((y - area.top) / area.height() * bitmap.getHeight()));
                    return Color.alpha(color) != 0;
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Converts model areas from floor units into pixels relative to the floor origin, using
         * the scales from the host's onLayout.
         */
        void onLayout(float wPPM, float hPPM) {
            scaleRectF(mActiveArea, mRegion.getActiveArea(), wPPM, hPPM);
            scaleRectF(mInactiveArea, mRegion.getInactiveArea(), wPPM, hPPM);
            scaleRectF(mCompletedArea, mRegion.getCompletedArea(), wPPM, hPPM);
            createPathFromBounds(mActivation, mRegion.getActivationArea(), wPPM, hPPM);
        }

        private void scaleRectF(RectF destination, RectF source, float wPPM, float hPPM) {
            destination.set(source.left * wPPM, source.top * hPPM, source.right * wPPM, source.bottom * hPPM);
        }

        /**
         * Null bounds leave the previous path untouched; otherwise the points become a polygon in
         * order, closed back to the first point.
         */
        private void createPathFromBounds(Path path, IndoorRegion.RegionBounds regionBounds, float wPPM, float hPPM) {
            if (regionBounds == null) {
                return;
            }
            path.reset();
            for (Point p : regionBounds.getPoints()) {
                if (path.isEmpty()) {
                    path.moveTo((float) p.x * wPPM, (float) p.y * hPPM);
                } else {
                    path.lineTo((float) p.x * wPPM, (float) p.y * hPPM);
                }
            }
            path.close();
        }
    }

    /**
     * Exposes each region as an accessibility virtual view whose id is its array index, with the
     * host standing for the floor map as a whole.
     */
    private class CustomViewTouchHelper extends ExploreByTouchHelper {
        private final RectF mTempRectF =  new RectF();
        private final Rect mTempRect = new Rect();

        public CustomViewTouchHelper(View host) {
            super(host);
        }

        @Override
        protected int getVirtualViewAt(float x, float y) {
            RectF rect = mMapAttacher.getDisplayRect();
            if (rect == null) {
                return INVALID_ID;
            }
            if (rect.contains(x, y)) {
                int i = findPressedRegion((x - rect.left) / rect.width(), (y - rect.top) / rect.height());
                return i == RegionView.NO_REGION ? HOST_ID : i;
            } else {
                return INVALID_ID;
            }
        }

        @Override
        protected void onPopulateNodeForHost(AccessibilityNodeInfoCompat node) {
            super.onPopulateNodeForHost(node);
            if (mFloor != null) {
                node.setText("Floor Map of " + mFloor.getTitle());
                node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
            }
        }

        @Override
        protected void onPopulateEventForHost(AccessibilityEvent event) {
            super.onPopulateEventForHost(event);
            if (mFloor != null) {
                event.getText().add("Floor Map of " + mFloor.getTitle());
            }
        }

        @Override
        protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {
            for (int i = 0, l = mRegionViews.length; i < l; i++) {
                virtualViewIds.add(i);
            }
        }

        @Override
        protected void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
            if (virtualViewId < 0 || virtualViewId >= mRegionViews.length) {
                throw new IllegalArgumentException("Invalid virtual view id");
            }
            RegionView view = mRegionViews[virtualViewId];
            event.getText().add(view.mRegion.getTitle());
        }

        @Override
        protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
            if (virtualViewId < 0 || virtualViewId >= mRegionViews.length) {
                throw new IllegalArgumentException("Invalid virtual view id");
            }
            RegionView view = mRegionViews[virtualViewId];
            String title = view.mRegion.getTitle();
            node.setText(title == null ? "" : title);
            RectF rect;
            if (view.mActive) {
                rect = view.mActiveArea;
            } else if (!view.mRegion.isCompleted() || view.mCompletedBitmap == null) {
                rect = view.mInactiveArea;
            } else {
                rect = view.mCompletedArea;
            }
            mTempRectF.set(rect);
            mTempRectF.offset(mOffsetX, mOffsetY);
            mImageMatrix.mapRect(mTempRectF);
            mTempRect.set((int) mTempRectF.left, (int) mTempRectF.top, (int) mTempRectF.right, (int) mTempRectF.bottom);

            node.setBoundsInParent(mTempRect);
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
            node.setCheckable(false);
        }

        @Override
        protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
            switch (action) {
                case AccessibilityNodeInfoCompat.ACTION_CLICK:
                    return clickRegion(virtualViewId);
                default:
                    return false;

            }
        }
    }
}
