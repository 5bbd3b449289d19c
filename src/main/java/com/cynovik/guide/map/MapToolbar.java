/*
 * Builds a floating control column over a GoogleMap: a directions button, a spacer slot, a
 * map-style button and a locate-me button, with a hidden bubble for picking the map, hybrid or
 * offline style. The constructor turns off the map's built-in toolbar, location and zoom buttons,
 * builds the views, then installs its own marker-click, map-click and camera listeners, which
 * update toolbar state before passing each event to the listener given through the matching
 * setter. Once a Guide is set, a tile overlay from that guide is added once and the starting style
 * is picked by clicking one of the bubble's labels in code. Tapping a marker records it for the
 * directions button, and showDirectionsButton can also request a driving route from the current
 * location to that marker and draw it as a polyline. Clicks on every button and label go to
 * onClick, which tells them apart by view identity.
 */
package com.cynovik.guide.map;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.map.tour.OSMTileProvider;
import com.cynovik.guide.map.tour.TileProvider;
import com.cynovik.guide.map.tour.TourMapTileProvider;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.Guide;

public class MapToolbar implements View.OnClickListener, RoutingListener, IMapToolbar {
    private static final String TAG = "MapToolbar";
    private Activity mActivity;
    private View mLayout;
    private View mBtnDirections;
    private ImageView mSwitchTypeBtn;
    private GoogleMap mGoogleMap;
    private Routing mRouting;
    /**
     * Route line currently on the map; cancelRouting removes it from the map.
     */
    private Polyline mPoyline;
    /**
     * Marker the directions button points to; set by marker taps and showDirectionsButton, cleared
     * by map taps.
     */
    private Marker mMarker;
    private GoogleMap.OnMarkerClickListener mMarkerListener;
    private GoogleMap.OnMapClickListener mMapListener;
    private GoogleMap.OnCameraChangeListener mCameraChangeListener;
    private View mMapTypeSelector;
    private TextView mTypeOffline;
    private TextView mTypeNormal;
    private TextView mTypeHybrid;
    private Guide mGuide;
    /**
     * Created at most once, in addTourMapOverlay, together with mTourMapOverlay, so the overlay is
     * non-null whenever the provider is.
     */
    private TileProvider mTourMapProvider;
    private TileOverlay mTourMapOverlay;

    private ImageView mLocateMeBtn;
    private IMapToolbar.OnLocateMeClickListener mOnLocateMeClickListener;

    /**
     * Only an OSMTileProvider has its database closed here; other provider types are left as they
     * are.
     */
    @Override
    public void destroy() {
        if (mTourMapProvider != null && mTourMapProvider instanceof OSMTileProvider) {
            ((OSMTileProvider)mTourMapProvider).closeDatabase();
        }
    }

    /**
     * initView must run before initMap, because initMap ends in addTourMapOverlay, which reads the
     * selector labels and the style button that initView creates.
     */
    public MapToolbar(Activity activity, GoogleMap map) {
        mActivity = activity;
        mGoogleMap = map;
        UiSettings settings = mGoogleMap.getUiSettings();
        settings.setMapToolbarEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        initView(activity);
        initMap();
    }

    /**
     * All three labels share one ColorStateList, so setting a label selected changes its text
     * color, and MapTypeSelectorView also uses the selected flag to draw its highlight.
     */
    private MapTypeSelectorView initSelectorView(Context context) {
        MapTypeSelectorView layout = new MapTypeSelectorView(context);
        int width = Utils.getPixelFromDp(context.getResources(), 70);
        ColorStateList colors = ResourcesCompat.getColorStateList(context.getResources(), R.color.map_type_text_color, context.getTheme());
        mTypeNormal = new TextView(context);
        mTypeNormal.setGravity(Gravity.CENTER);
        mTypeNormal.setText(R.string.map);
        mTypeNormal.setTextColor(colors);
        // The normal label starts selected, in step with the map's default normal type.
        mTypeNormal.setSelected(true);
        mTypeNormal.setOnClickListener(this);
        layout.addView(mTypeNormal, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        mTypeHybrid = new TextView(context);
        mTypeHybrid.setGravity(Gravity.CENTER);
        mTypeHybrid.setText(R.string.hybrid);

        mTypeHybrid.setTextColor(colors);
        mTypeHybrid.setOnClickListener(this);
        layout.addView(mTypeHybrid, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        mTypeOffline = new TextView(context);
        mTypeOffline.setGravity(Gravity.CENTER);
        mTypeOffline.setText(R.string.offline_map);
        mTypeOffline.setTextColor(colors);
        // The offline label stays hidden until addTourMapOverlay finds that the tour tiles are
        // available.
        mTypeOffline.setVisibility(View.GONE);
        mTypeOffline.setOnClickListener(this);
        layout.addView(mTypeOffline, new LinearLayout.LayoutParams( width, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    /**
     * The column is a 40dp-high selector bubble stacked above a right-aligned set of 36dp buttons;
     * each button gets a bottom margin of 15dp, which is the 5dp margin times 3.
     */
    private void initView(Context context) {
        int margin = Utils.getPixelFromDp(context.getResources(), 5);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setClipChildren(false);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        mMapTypeSelector = initSelectorView(context);
        mMapTypeSelector.setVisibility(View.GONE);
        // Bottom padding keeps the bubble a 5dp gap above the first button.
        mMapTypeSelector.setPadding(0, 0, 0, margin);
        layout.addView(mMapTypeSelector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Utils.getPixelFromDp(context.getResources(), 40)));

        LinearLayout btnLayout = new LinearLayout(context);
        btnLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.getPixelFromDp(context.getResources(), 36), Utils.getPixelFromDp(context.getResources(), 36));
        params.bottomMargin = margin * 3;
        ImageView directions = new ImageView(context);
        directions.setImageResource(R.drawable.button_directions);
        directions.setContentDescription(context.getString(R.string.btn_directions));
        btnLayout.addView(directions, params);
        // A blank button-sized slot between the directions and style buttons; setShowCompass finds
        // it by this id and shows or hides it.
        View emptyView = new View(context);
        emptyView.setId(R.id.empty_view);
        btnLayout.addView(emptyView, params);
        ImageView switchType = new ImageView(context);
        switchType.setContentDescription(context.getString(R.string.btn_switch_map_style, context.getString(R.string.hybrid)));
        switchType.setImageResource(R.drawable.button_map_settings);
        btnLayout.addView(switchType, params);

        ImageView locateMe = new ImageView(context);
        locateMe.setContentDescription(context.getString(R.string.btn_locate_me));
        locateMe.setImageResource(R.drawable.button_locate);
        btnLayout.addView(locateMe, params);


        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Right gravity keeps the buttons against the right edge while the bubble above keeps its
        // own width.
        btnParams.gravity= Gravity.RIGHT;
        layout.addView(btnLayout, btnParams);
        mBtnDirections = directions;
        mSwitchTypeBtn = switchType;
        mLocateMeBtn = locateMe;
        mBtnDirections.setOnClickListener(this);
        mSwitchTypeBtn.setOnClickListener(this);
        mLocateMeBtn.setOnClickListener(this);
        // Hidden at first; updateDirectionsButton shows it once a marker is selected and
        // directions are enabled in the build.
        mBtnDirections.setVisibility(View.GONE);

        mLayout = layout;
    }

    private void initMap() {
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A marker tap cancels any route and only sets button visibility; passing false
                // means it never starts routing.
                mMarker = marker;
                updateDirectionsButton(false);
                mMapTypeSelector.setVisibility(View.GONE);
                // Returns the outer listener's answer, so with no listener set this is false and
                // the map keeps its default marker behavior.
                return mMarkerListener != null && mMarkerListener.onMarkerClick(marker);
            }
        });
        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                // Clearing the marker makes updateDirectionsButton hide the directions button.
                mMarker = null;
                updateDirectionsButton(false);
                mMapTypeSelector.setVisibility(View.GONE);
                if (mMapListener != null) {
                    mMapListener.onMapClick(latLng);
                }
            }
        });
        mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // keep the camera within the tour map's zoom range while the tour map is shown
                if (GuideApp.isLauschtour() && mTourMapProvider != null && mTourMapOverlay.isVisible() && (Math.abs(cameraPosition.target.latitude) > 1 || Math.abs(cameraPosition.target.longitude) > 1)) {
                    // Example: with a maximum zoom of 18, a camera at zoom 19.3 is moved to zoom
                    // 18 on the same target; that move fires this callback again at 18, which is
                    // in range, so no further move follows. The check skips targets within one
                    // degree of 0,0 in both latitude and longitude.
                    if (cameraPosition.zoom > mTourMapProvider.getMaximumZoom()) {
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, mTourMapProvider.getMaximumZoom()));
                    } else if (cameraPosition.zoom < mTourMapProvider.getMinimumZoom()) {
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, mTourMapProvider.getMinimumZoom()));
                    }

                }

                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(cameraPosition);
                }
            }
        });
        // In the constructor mGuide is still null, so this call adds nothing; the overlay is
        // actually added when setGuide is called.
        addTourMapOverlay();
    }

    @Override
    public View getView() {
        return mLayout;
    }

    @Override
    public void setGuide(Guide guide) {
        mGuide = guide;
        addTourMapOverlay();
    }

    @Override
    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        mMarkerListener = listener;
    }

    @Override
    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mMapListener = listener;
    }

    @Override
    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    @Override
    public void setOnLocateMeClickListener(IMapToolbar.OnLocateMeClickListener listener) {
        mOnLocateMeClickListener = listener;
    }

    @Override
    public void setShowLocateMeButton(boolean isShow) {
        if (mLocateMeBtn != null) {
            mLocateMeBtn.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Indicate whether locate me button is shown or not
     * @return if locateMe button is shown
     */
    @Override
    public boolean isLocateMeButtonShown() {
        return mLocateMeBtn != null && mLocateMeBtn.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setShowCompass(boolean isShow) {
        View empty = mLayout.findViewById(R.id.empty_view);
        empty.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTracking(boolean isTracking) {
        if (mLocateMeBtn != null) {
            mLocateMeBtn.setImageResource(isTracking ? R.drawable.button_locate_active : R.drawable.button_locate);
        }
    }

    /**
     * With isShow true and a marker, this also starts a route from the current location; with
     * false it only removes any route and updates button visibility.
     */
    @Override
    public void showDirectionsButton(Marker marker, boolean isShow) {
        mMarker = marker;
        updateDirectionsButton(isShow);
    }

    /**
     * Runs only once, when the map and guide are both present and no provider exists yet. The
     * provider type follows the guide's isOSM flag.
     */
    private void addTourMapOverlay() {
        if (mGoogleMap != null && mGuide != null && mTourMapProvider == null) {
            if (mGuide.isOSM()) {
                mTourMapProvider = new OSMTileProvider(mGuide);
            } else {
                mTourMapProvider = new TourMapTileProvider(mGuide);
            }

            // The overlay is added even when its tiles are unavailable; the performClick calls
            // below run onClick right away, and that decides whether the overlay is shown.
            mTourMapOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(mTourMapProvider).zIndex(0));
            if (mTourMapProvider.isAvailable()) {
                mTypeOffline.setVisibility(View.VISIBLE);
                // Selecting offline makes the overlay visible and picks the base map type from the
                // build flag.
                mTypeOffline.performClick();

                // With offline available, the style button opens the selector instead of toggling,
                // so its description does not name a target style.
                mSwitchTypeBtn.setContentDescription(mActivity.getString(R.string.btn_map_style));


            } else {
                mTypeOffline.setVisibility(View.GONE);
                if (BuildConfig.SHOW_HYBRID_MAP_DEFAULT) {
                    mTypeHybrid.performClick();
                } else {
                    mTypeNormal.performClick();
                }
                // performClick has already set the map type, so this reads the new value: after
                // the normal label is clicked the type is NORMAL, and the description names hybrid
                // as the style the button switches to.
                mSwitchTypeBtn.setContentDescription(mActivity.getString(R.string.btn_switch_map_style, mActivity.getString(mGoogleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? R.string.hybrid : R.string.map)));

            }
        }
    }

    /**
     * Stops a route request still in progress so its result cannot draw a line later, and removes
     * the line already drawn.
     */
    private void cancelRouting() {
        if (mRouting != null) {
            mRouting.cancel(true);
            mRouting = null;
        }
        if (mPoyline != null) {
            mPoyline.remove();
        }
    }

    /**
     * Always clears the previous route first, so every marker or map tap removes the old line.
     * Button visibility depends only on the build flag and whether a marker is set, not on isShow.
     */
    private void updateDirectionsButton(boolean isShow) {
        cancelRouting();
        if (mMarker != null && isShow) {
            LatLng curLocation = getCurrentLocation();
            if (curLocation != null) {
                mRouting = new Routing(AbstractRouting.TravelMode.DRIVING);
                mRouting.registerListener(this);
                mRouting.execute(curLocation, mMarker.getPosition());
            } else {
                // No route is requested and the button state is still updated below.
                Log.e(TAG, "current location cannot be found");
            }
        }
        mBtnDirections.setVisibility(BuildConfig.ENABLE_DIRECTIONS && mMarker != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRoutingFailure() {
        // Shows the user that no route was found; nothing is drawn.
        Toast.makeText(mActivity, R.string.route_cannot_be_found, Toast.LENGTH_SHORT).show();
        Log.e(TAG, "onRoutingFailure");
    }

    @Override
    public void onRoutingStart() {

    }

    @Override
    public void onRoutingSuccess(PolylineOptions options, Route route) {
        // Only the points of the returned options are used; the line is always drawn 3 pixels wide
        // in blue.
        PolylineOptions polyOptions = new PolylineOptions();
        polyOptions.color(Color.BLUE);
        polyOptions.width(3);
        polyOptions.addAll(options.getPoints());
        // Kept so the next cancelRouting call can remove it.
        mPoyline = mGoogleMap.addPolyline(polyOptions);

    }

    /**
     * Returns null when the my-location layer is off, when there is no fix yet, or when either
     * coordinate is exactly 0, so a fix at latitude 0.0 is also rejected.
     */
    private LatLng getCurrentLocation() {
        if (!mGoogleMap.isMyLocationEnabled()) {
            return null;
        }
        Location location = mGoogleMap.getMyLocation();
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }

        return null;
    }

    public static void navigateByGoogleMap(final Activity activity, LatLng latLng) {
        // For 48.1, 11.5 this gives "google.navigation:q=48.1,11.5".
        final String uri = "google.navigation:q=" + latLng.latitude + "," + latLng.longitude;
        // Tied to the Google Maps package, so without that app startActivity throws
        // ActivityNotFoundException; the catch only prints the stack trace and no toast is shown.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW).setPackage("com.google.android.apps.maps").setData(Uri.parse(uri));
        try {
            activity.startActivity(mapIntent);
            Handler handler = new Handler();
            // The toast is shown one second after navigation starts.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getString(R.string.navigation_toast, activity.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                }
            }, 1000);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // A directions click with no marker matches none of the branches and does nothing.
        if (v == mBtnDirections && mMarker != null) {
            navigateByGoogleMap(mActivity, mMarker.getPosition());

        } else if (v == mSwitchTypeBtn) {
            // When offline tiles exist, the style button opens the bubble instead of toggling
            // between two styles.
            if (mTypeOffline.getVisibility() == View.VISIBLE) {
                int width = mLocateMeBtn.getVisibility() == View.VISIBLE ? 35 : ViewGroup.LayoutParams.WRAP_CONTENT;
                ((LinearLayout.LayoutParams) mMapTypeSelector.getLayoutParams()).rightMargin = Utils.getPixelFromDp(mActivity.getResources(), width);
                mMapTypeSelector.setVisibility(View.VISIBLE);
            } else if (mGoogleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                mSwitchTypeBtn.setContentDescription(mActivity.getString(R.string.btn_switch_map_style, mActivity.getString(R.string.map)));
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                mSwitchTypeBtn.setContentDescription(mActivity.getString(R.string.btn_switch_map_style, mActivity.getString(R.string.hybrid)));
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        } else if (v == mLocateMeBtn) {
            if (mOnLocateMeClickListener != null) {
                mOnLocateMeClickListener.onLocateMeClick();
            }
            // Any open style bubble is closed when locate-me is tapped.
            mMapTypeSelector.setVisibility(View.GONE);
        } else if (v == mTypeNormal) {
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            if (mTourMapOverlay != null) {
                mTourMapOverlay.setVisible(false);
            }
            mTypeNormal.setSelected(true);
            mTypeHybrid.setSelected(false);
            mTypeOffline.setSelected(false);
            mMapTypeSelector.setVisibility(View.GONE);
        } else if (v == mTypeHybrid) {
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            if (mTourMapOverlay != null) {
                mTourMapOverlay.setVisible(false);
            }
            mTypeNormal.setSelected(false);
            mTypeHybrid.setSelected(true);
            mTypeOffline.setSelected(false);
            mMapTypeSelector.setVisibility(View.GONE);
        } else if (v == mTypeOffline) {
            // The lines below dereference mTourMapOverlay, which is set only once
            // addTourMapOverlay has run.
            Log.assertLog(mTourMapOverlay != null, "offline map type selected but tour map overlay is null");
            // The build flag decides whether a Google base map is shown under the tour tiles or no
            // base map at all.
            if (BuildConfig.HIDE_GOOGLE_MAP_IN_CUSTOM_MAP) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            } else {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            mTourMapOverlay.setVisible(true);
            mTypeNormal.setSelected(false);
            mTypeHybrid.setSelected(false);
            mTypeOffline.setSelected(true);
            mMapTypeSelector.setVisibility(View.GONE);
        }
    }

    /**
     * A horizontal bubble with dividers between its labels. It highlights a selected or pressed
     * label by multiplying a colored rectangle into the bubble's background.
     */
    public static class MapTypeSelectorView extends LinearLayout {
        private Paint mPaint;

        public MapTypeSelectorView(Context context) {
            super(context);
            init();
        }

        private void init() {
            setOrientation(LinearLayout.HORIZONTAL);
            setClipToPadding(false);
            setBackgroundResource(R.drawable.bg_bubble);
            setDividerDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.map_type_divider, getContext().getTheme()));
            setShowDividers(SHOW_DIVIDER_MIDDLE);
            mPaint = new Paint();
            // Under MULTIPLY, this color tints the background under the label instead of covering
            // it.
            mPaint.setColor(0xFF1E9B82);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        }


        @Override
        public void draw(Canvas canvas) {
            // Drawing into its own layer means the MULTIPLY rectangles blend only with this view's
            // background, not with the map behind it; restoreToCount then draws the finished
            // layer.
            int layerId = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            super.draw(canvas);
            canvas.restoreToCount(layerId);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Redraws on every touch so that a label's pressed highlight shows; returning false
            // leaves every event for the labels.
            invalidate();
            return false;
        }

        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            // The rectangle covers the label's horizontal span at full height and is drawn before
            // the label, so the text stays on top.
            if (child.isSelected() || child.isPressed()) {
                canvas.drawRect(child.getLeft(), 0, child.getRight(), getHeight(), mPaint);
            }
            return super.drawChild(canvas, child, drawingTime);
        }


    }
}
