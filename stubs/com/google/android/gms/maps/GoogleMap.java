// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps), which needs the
// Play services app to draw. This map keeps what the app adds (markers, polylines, tile overlays,
// camera, map type, UI settings, my-location) and calls the app's listeners. Its view draws a
// plain background by map type (no base map), the visible tile overlays' tiles (asked of their
// providers on the main thread, at the camera's nearest whole zoom), the polylines, the markers'
// icons and the my-location dot with its accuracy circle. A tap on a marker calls the marker click listener (when it doesn't consume the tap: the
// camera centres on the marker and its info window shows); a tap elsewhere hides the info window
// and calls the map click listener; a tap on the info window calls the info-window click listener.
// Camera moves take effect at once and the camera change listener hears of them from the main
// looper, once for moves made together. My-location follows android.location.LocationManager.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.internal.MapObjectHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final BitmapDescriptor DEFAULT_MARKER = BitmapDescriptorFactory.defaultMarker();
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;

    public interface OnMarkerClickListener {
        /** True when the listener consumed the tap, so the default behaviour doesn't follow. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /** @deprecated as in the real SDK, where camera idle/move listeners replace it. */
    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The whole window, or null for the default frame around getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The contents of the default frame, or null for the marker's title and snippet. */
        View getInfoContents(Marker marker);
    }

    private final Context mContext;
    private final float mDensity;
    private final MapView mView;
    /**
     * The app can read these settings back, but no compass, zoom controls or gestures here follow
     * them, unlike the real map.
     */
    private final UiSettings mUiSettings = new UiSettings();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Host mHost = new Host();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    /** Decoded tiles by overlay, zoom, x and y; null for a tile the provider doesn't have. */
    private final LinkedHashMap<String, Bitmap> mTiles = new LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Entry<String, Bitmap> eldest) {
            return size() > 64;
        }
    };
    private CameraPosition mCamera;
    private int mMapType;
    private Marker mInfoWindowMarker;
    private View mInfoWindow;
    private boolean mCameraChangePending;
    private boolean mMyLocationEnabled;
    private Location mMyLocation;
    private final LocationListener mMyLocationListener = this::onMyLocationChanged;

    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    GoogleMap(Context context, GoogleMapOptions options) {
        mContext = context;
        mDensity = context.getResources().getDisplayMetrics().density;
        mMapType = options != null ? options.mMapType : MAP_TYPE_NORMAL;
        mCamera = options != null && options.mCamera != null
                ? options.mCamera : CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
        mView = new MapView(context);
    }

    View getView() {
        return mView;
    }

    /** The map's view is gone: my-location stops listening and no camera change is told. */
    void release() {
        mHandler.removeCallbacksAndMessages(null);
        stopMyLocation();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mHost);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mHost);
        mPolylines.add(polyline);
        mView.invalidate();
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        mTileOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker, polyline and overlay. */
    public void clear() {
        hideInfoWindow();
        mMarkers.clear();
        mPolylines.clear();
        mTileOverlays.clear();
        mTiles.clear();
        mView.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition camera = update.mMove.apply(mCamera, mView.getWidth(), mView.getHeight(), mDensity);
        // Only the target and the clamped zoom are kept, so any tilt or bearing in the update is
        // dropped; the real map applies them.
        mCamera = CameraPosition.fromLatLngZoom(camera.target,
                Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom)));
        mView.requestLayout();
        mView.invalidate();
        if (!mCameraChangePending) {
            mCameraChangePending = true;
            mHandler.post(() -> {
                mCameraChangePending = false;
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(mCamera);
                }
            });
        }
    }

    /** Moves at once, with no animation frames in between. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), mDensity);
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
        mView.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /** Throws SecurityException without a location permission, as the real map does. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == mMyLocationEnabled) {
            return;
        }
        if (!enabled) {
            stopMyLocation();
            mMyLocationEnabled = false;
            return;
        }
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        mMyLocationEnabled = true;
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (mMyLocation == null || last.getTime() > mMyLocation.getTime())) {
                mMyLocation = last;
            }
            locationManager.requestLocationUpdates(provider, 1000, 0, mMyLocationListener, Looper.getMainLooper());
        }
        // No my-location button appears, though the real map shows one while my-location is on and
        // its UI setting allows it.
        mView.invalidate();
    }

    /** The latest fix while my-location is on, else null. */
    @Deprecated
    public Location getMyLocation() {
        return mMyLocationEnabled ? mMyLocation : null;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    @Deprecated
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    private void onMyLocationChanged(Location location) {
        mMyLocation = location;
        mView.invalidate();
    }

    private void stopMyLocation() {
        if (mMyLocationEnabled) {
            ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mMyLocationListener);
        }
        mMyLocation = null;
        mView.invalidate();
    }

    private void onTap(float x, float y) {
        Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            RectF bounds = iconBounds(marker, projection);
            if (marker.isVisible() && bounds != null && bounds.contains(x, y)) {
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    marker.showInfoWindow();
                }
                return;
            }
        }
        hideInfoWindow();
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /** Where the marker's icon is drawn; null when its image can't be decoded. */
    private RectF iconBounds(Marker marker, Projection projection) {
        Bitmap icon = (marker.getIcon() != null ? marker.getIcon() : DEFAULT_MARKER)
                .getBitmap(mContext.getResources());
        if (icon == null) {
            return null;
        }
        Point point = projection.toScreenLocation(marker.getPosition());
        float left = point.x - icon.getWidth() * marker.getAnchorU();
        float top = point.y - icon.getHeight() * marker.getAnchorV();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    /**
     * The adapter's window, or its contents in the default frame, or the title and snippet in it;
     * nothing for a marker without a title when the adapter gives no view.
     */
    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        if (!marker.isVisible() || !mMarkers.contains(marker)) {
            return;
        }
        View window = mInfoWindowAdapter != null ? mInfoWindowAdapter.getInfoWindow(marker) : null;
        View contents = null;
        if (window == null) {
            contents = mInfoWindowAdapter != null ? mInfoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null) {
                if (marker.getTitle() == null) {
                    return;
                }
                contents = defaultContents(marker);
            }
        }
        InfoWindowFrame frame = new InfoWindowFrame(mContext);
        View child = window != null ? window : contents;
        if (child.getParent() != null) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        frame.addView(child);
        if (window == null) {
            int padding = Math.round(8 * mDensity);
            frame.setPadding(padding, padding, padding, padding);
            frame.setBackgroundColor(Color.WHITE);
        }
        frame.setOnClickListener(v -> {
            if (mOnInfoWindowClickListener != null) {
                mOnInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        mInfoWindowMarker = marker;
        mInfoWindow = frame;
        mView.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private View defaultContents(Marker marker) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(mContext);
        title.setText(marker.getTitle());
        title.setTextColor(Color.BLACK);
        title.setTypeface(null, Typeface.BOLD);
        layout.addView(title);
        if (marker.getSnippet() != null && !marker.getSnippet().isEmpty()) {
            TextView snippet = new TextView(mContext);
            snippet.setText(marker.getSnippet());
            snippet.setTextColor(Color.DKGRAY);
            layout.addView(snippet);
        }
        return layout;
    }

    private void hideInfoWindow() {
        if (mInfoWindow != null) {
            ((ViewGroup) mInfoWindow).removeAllViews();
            mView.removeView(mInfoWindow);
        }
        mInfoWindow = null;
        mInfoWindowMarker = null;
    }

    private class Host implements MapObjectHost {
        @Override
        public void onChanged() {
            mView.invalidate();
        }

        @Override
        public void remove(Object mapObject) {
            if (mapObject == mInfoWindowMarker) {
                GoogleMap.this.hideInfoWindow();
            }
            mMarkers.remove(mapObject);
            mPolylines.remove(mapObject);
            mView.invalidate();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker == mInfoWindowMarker) {
                GoogleMap.this.hideInfoWindow();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == mInfoWindowMarker;
        }
    }

    /** An info window: one tap target, as the real one is a picture of its views. */
    private static class InfoWindowFrame extends FrameLayout {
        InfoWindowFrame(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }
    }

    private class MapView extends FrameLayout {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mTouchSlop;
        private float mDownX;
        private float mDownY;

        MapView(Context context) {
            super(context);
            setWillNotDraw(false);
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        /** The info window stands centred above its marker's icon. */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (mInfoWindow != null) {
                RectF icon = iconBounds(mInfoWindowMarker, getProjection());
                Point point = getProjection().toScreenLocation(mInfoWindowMarker.getPosition());
                float centreX = icon != null ? icon.centerX() : point.x;
                float bottomY = icon != null ? icon.top : point.y;
                int width = mInfoWindow.getMeasuredWidth();
                int height = mInfoWindow.getMeasuredHeight();
                int windowLeft = Math.round(centreX - width / 2f);
                int windowTop = Math.round(bottomY - height);
                mInfoWindow.layout(windowLeft, windowTop, windowLeft + width, windowTop + height);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mMapType != MAP_TYPE_NONE) {
                canvas.drawColor(mMapType == MAP_TYPE_NORMAL ? Color.rgb(0xE8, 0xE4, 0xD8) : Color.rgb(0x3E, 0x4E, 0x36));
            }
            for (TileOverlay overlay : mTileOverlays) {
                if (overlay.isVisible()) {
                    drawTiles(canvas, overlay);
                }
            }
            Projection projection = getProjection();
            mPaint.setStyle(Paint.Style.STROKE);
            for (Polyline polyline : mPolylines) {
                Path path = new Path();
                for (LatLng latLng : polyline.getPoints()) {
                    Point point = projection.toScreenLocation(latLng);
                    if (path.isEmpty()) {
                        path.moveTo(point.x, point.y);
                    } else {
                        path.lineTo(point.x, point.y);
                    }
                }
                mPaint.setColor(polyline.getColor());
                mPaint.setStrokeWidth(polyline.getWidth());
                canvas.drawPath(path, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            for (Marker marker : mMarkers) {
                RectF bounds = iconBounds(marker, projection);
                if (marker.isVisible() && bounds != null) {
                    Bitmap icon = (marker.getIcon() != null ? marker.getIcon() : DEFAULT_MARKER)
                            .getBitmap(getResources());
                    canvas.drawBitmap(icon, bounds.left, bounds.top, null);
                }
            }
            Location location = getMyLocation();
            if (location != null) {
                Point point = projection.toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                if (location.hasAccuracy()) {
                    // metres to pixels at the camera's zoom, on the location's parallel
                    double pixelsPerMetre = Projection.worldSize(mCamera.zoom, mDensity)
                            / (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(location.getLatitude())));
                    mPaint.setColor(Color.argb(0x30, 0x42, 0x85, 0xF4));
                    canvas.drawCircle(point.x, point.y, (float) (location.getAccuracy() * pixelsPerMetre), mPaint);
                }
                mPaint.setColor(Color.WHITE);
                canvas.drawCircle(point.x, point.y, 9 * mDensity, mPaint);
                mPaint.setColor(Color.rgb(0x42, 0x85, 0xF4));
                canvas.drawCircle(point.x, point.y, 7 * mDensity, mPaint);
            }
        }

        /** The tiles in view, of the camera's nearest whole zoom, scaled to the camera's zoom. */
        private void drawTiles(Canvas canvas, TileOverlay overlay) {
            int zoom = Math.max(0, Math.round(mCamera.zoom));
            int count = 1 << zoom;
            double world = Projection.worldSize(mCamera.zoom, mDensity);
            double size = world / count;
            double left = Projection.x(mCamera.target.longitude) * world - getWidth() / 2d;
            double top = Projection.y(mCamera.target.latitude) * world - getHeight() / 2d;
            int firstX = Math.max(0, (int) Math.floor(left / size));
            // Tiles beyond the one world are skipped, so the view never repeats the world east and
            // west as the real map does.
            int lastX = Math.min(count - 1, (int) Math.floor((left + getWidth()) / size));
            int firstY = Math.max(0, (int) Math.floor(top / size));
            int lastY = Math.min(count - 1, (int) Math.floor((top + getHeight()) / size));
            for (int x = firstX; x <= lastX; x++) {
                for (int y = firstY; y <= lastY; y++) {
                    Bitmap tile = getTile(overlay, x, y, zoom);
                    if (tile != null) {
                        canvas.drawBitmap(tile, null, new RectF((float) (x * size - left), (float) (y * size - top),
                                (float) ((x + 1) * size - left), (float) ((y + 1) * size - top)), null);
                    }
                }
            }
        }

        /** A provider's answer of null (no answer yet) is asked again at the next drawing. */
        private Bitmap getTile(TileOverlay overlay, int x, int y, int zoom) {
            String key = System.identityHashCode(overlay) + "/" + zoom + "/" + x + "/" + y;
            if (mTiles.containsKey(key)) {
                return mTiles.get(key);
            }
            // The provider runs on the UI thread inside onDraw, whereas the real map calls getTile
            // from background threads, so a slow provider stalls drawing here.
            Tile tile = overlay.getTileProvider().getTile(x, y, zoom);
            if (tile == null) {
                return null;
            }
            Bitmap bitmap = tile.data != null ? BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length) : null;
            mTiles.put(key, bitmap);
            return bitmap;
        }

        /** A touch that ends where it began, within the touch slop, is a tap. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only taps are handled: drags, pinches and double taps move nothing, whereas the real
            // map pans and zooms on them when its UiSettings allow.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (Math.abs(event.getX() - mDownX) <= mTouchSlop && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
                        performClick();
                        onTap(event.getX(), event.getY());
                    }
                    return true;
                default:
                    return true;
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
