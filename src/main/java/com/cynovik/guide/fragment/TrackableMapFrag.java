/*
 * Hosts a Google map in a child SupportMapFragment and stacks a satellite-signal icon, a compass
 * and a pluggable toolbar above it, then runs a tracking mode that keeps the device's location dot
 * on screen. onCreateView builds the layers and onViewCreated adds the map fragment. When the map
 * is ready, the toolbar is built by reflection from the class read in onInflate, and any callback
 * queued by getMapAsync is run. Tracking goes from startTracking through the permission dispatcher
 * to checkLocationSettings, which may show the system settings dialog (answered in
 * onActivityResult), then to startTrackingInternal, whose location streams feed onLocationChanged.
 * Touching the map pauses following for 9 seconds through mHandler, and all location subscriptions
 * live in mDisposable, which is disposed on pause and on stop.
 */
package com.cynovik.guide.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.map.IMapToolbar;
import com.cynovik.guide.map.MapToolbar;
import com.cynovik.guide.util.LocationUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;
import com.cynovik.guide.util.Utils;
import com.cynovik.guide.view.TouchableFrameLayout;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Guide;

import io.reactivex.disposables.CompositeDisposable;

import org.apache.commons.lang3.StringUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * Map with a blue location dot and also a touchable view to get user touching event.
 * Add MapToolbar as a floating toolbar on map and also listen to MapToolbar's events.
 */
@RuntimePermissions
public class TrackableMapFrag extends Fragment
        implements TouchableFrameLayout.MapTouchListener, IMapToolbar.OnLocateMeClickListener {
    /**
     * Provide interface to listener interact with Tracking state
     */
    public interface TrackableMapListener {
        void onTrackStarted();
        void onTrackStopped();
    }

    private static final String TAG = TrackableMapListener.class.getName();
    /**
     * Request code for the location-settings resolution dialog; onActivityResult matches it to
     * tell that result apart from others.
     */
    private static final int REQUEST_CHECK_SETTINGS = 38;

    /**
     * Shared by the settings check and the update stream, so the settings are checked for the same
     * request that is later made. Intervals are in milliseconds: about one fix every 2 s, but
     * fixes may arrive as often as every 16 ms.
     */
    private static final LocationRequest HIGH_REQUEST = LocationRequest.create()
            .setInterval(2 * 1000)
            .setFastestInterval(16)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    private FrameLayout mLayout;
    private TouchableFrameLayout mContainer;
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    private OnMapReadyCallback mMapReadyCallback;
    private IMapToolbar mMapToolbar;
    /**
     * Replaced by the class named in the layout attribute. Whatever class is used must have a
     * public (Activity, GoogleMap) constructor, because onMapReady calls exactly that one by
     * reflection.
     */
    private Class<? extends IMapToolbar> mMapToolbarClass = MapToolbar.class;
    private ImageView mSatelliteSignal;
    private CompassFrag.Compass mCompass;
    /**
     * A negative value means no layout attributes were applied. onAttach fills in gravity and
     * margins only while this is still negative, so values read by onInflate are kept.
     */
    private int mToolbarGravity = -1;
    /**
     * Toolbar margins in pixels, used for the toolbar and also as the base offsets of the compass.
     */
    private int mToolbarMarginLeft;
    private int mToolbarMarginTop;
    private int mToolbarMarginRight;
    private int mToolbarMarginBottom;

    /**
     * Built from the XML tag's attributes in onInflate; stays null when the fragment is created in
     * code, and then the map fragment gets default options.
     */
    private GoogleMapOptions mMapOptions;

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Holds every location subscription. dispose() replaces it rather than clearing it, because a
     * disposed CompositeDisposable would at once dispose anything added later.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();
    /**
     * True only between onResume and onPause; settings checks, tracking start and camera following
     * all do nothing while it is false.
     */
    private boolean mResumed = false;
    // Tracking mode will keep user inside area by bound the blue dot inside map area. remove tracking when user click locate me button
    private boolean mTrackingMode = false;
    // Tracking mode doesn't update when user is touching event
    private boolean mTouchingMode = false;
    /**
     * Message code that ends the touch pause started in onTouchEvent.
     */
    private static final int MSG_FINISH_TOUCH = 0;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FINISH_TOUCH:
                    mTouchingMode = false;
                    // Once the pause ends, the last known location is applied at once, so the
                    // camera catches up without waiting for the next update; onLocationChanged
                    // still checks the tracking and resume flags.
                    mDisposable.add(LocationUtil.lastLocation(mFusedLocationClient)
                            .subscribe(TrackableMapFrag.this::onLocationChanged,
                                    e -> Log.e(TAG, "get last location error", e)));
                    break;
            }
        }
    };
    private TrackableMapListener mListener;

    public TrackableMapFrag() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // One fused client per attach, used by every location call in this class.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        // Defaults used when no layout attributes were read: right and bottom, with 12 dp on the
        // right and 80 dp (100 dp on tablets) at the bottom.
        if (mToolbarGravity < 0) {
            mToolbarGravity = Gravity.RIGHT | Gravity.BOTTOM;
            mToolbarMarginLeft = 0;
            mToolbarMarginRight = getRightMargin();
            mToolbarMarginTop = 0;
            mToolbarMarginBottom = getBottomMargin();
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Lets map attributes on the same XML tag configure the inner SupportMapFragment.
        mMapOptions = GoogleMapOptions.createFromAttributes(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TrackableMapFrag);
        try {
            // Attribute index 0 is read as a fully qualified toolbar class name; a blank value or
            // a class that cannot be found falls back to MapToolbar.
            String className = a.getString(0);
            if (StringUtils.isNotBlank(className)) {
                @SuppressWarnings("unchecked")
                Class<? extends IMapToolbar> mapToolbarClass =
                        (Class<? extends IMapToolbar>) Class.forName(className);
                mMapToolbarClass = mapToolbarClass;
            } else {
                mMapToolbarClass = MapToolbar.class;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            mMapToolbarClass = MapToolbar.class;
        }
        // Each default here matches the ones onAttach would apply, so an attribute left out
        // behaves as if no attributes were given.
        mToolbarGravity = a.getInteger(1, Gravity.RIGHT | Gravity.BOTTOM);
        mToolbarMarginLeft = a.getDimensionPixelSize(5, 0);
        mToolbarMarginRight = a.getDimensionPixelSize(6, getRightMargin());
        mToolbarMarginTop = a.getDimensionPixelSize(7, 0);
        mToolbarMarginBottom = a.getDimensionPixelSize(4, getBottomMargin());

        // Reached on both paths, since ClassNotFoundException is caught above, so the TypedArray
        // is recycled after every read.
        a.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Children are added in drawing order: the map container at the bottom, then the signal
        // icon, then the compass. The toolbar is added last in onMapReady, so it is drawn above
        // all of them.
        Context context = getActivity();
        FrameLayout layout = new FrameLayout(context);
        addMapContainer(context, layout);
        addSatelliteSignal(context, layout);
        addCompassView(context, layout);

        mLayout = layout;
        return layout;
    }

    private void addMapContainer(Context context, FrameLayout layout) {
        TouchableFrameLayout container = new TouchableFrameLayout(context);
        // This id is the target of the child transaction in onViewCreated that puts the map
        // fragment inside this container.
        container.setId(R.id.trackable_map_container);
        // Touches on the container reach onTouchEvent, which pauses camera following.
        container.setMapTouchListener(this);
        mContainer = container;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(container, layoutParams);
    }

    private void addSatelliteSignal(Context context, FrameLayout layout) {
        mSatelliteSignal = new ImageView(context);
        // From API 29 the icon opts out of force dark, so its colours are not inverted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            mSatelliteSignal.setForceDarkAllowed(false);
        }
        mSatelliteSignal.setId(R.id.satellite_signal);
        // The drawable is switched by image level in updateAccuracy; it stays hidden until
        // setShowSatelliteSignal(true).
        mSatelliteSignal.setImageResource(R.drawable.tourguide_satellite_sginal);
        mSatelliteSignal.setVisibility(View.GONE);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Uses the same 12 dp side margin as the toolbar, but from the top-left corner.
        layoutParams.leftMargin = getRightMargin();
        layoutParams.topMargin = getTopMargin();
        layout.addView(mSatelliteSignal, layoutParams);
    }

    private void addCompassView(Context context, FrameLayout layout) {
        // The compass is 36 dp square and placed with the toolbar's gravity and margins, then
        // lifted above it: 117 dp when the locate-me button shows, otherwise 66 dp. On a fresh
        // view mMapToolbar is still null, so 66 dp applies; for example, with the 80 dp phone
        // default its bottom margin is 146 dp.
        mCompass = new CompassFrag.Compass(context, true);
        mCompass.setId(R.id.topbar_compass);
        mCompass.setVisibility(View.GONE);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                Utils.getPixelFromDp(getResources(), 36),
                Utils.getPixelFromDp(getResources(), 36));
        layoutParams.gravity = mToolbarGravity;
        layoutParams.rightMargin = mToolbarMarginRight;
        if (mMapToolbar != null && mMapToolbar.isLocateMeButtonShown()) {
            layoutParams.bottomMargin = mToolbarMarginBottom + Utils.getPixelFromDp(getResources(), 117);
        } else {
            layoutParams.bottomMargin = mToolbarMarginBottom + Utils.getPixelFromDp(getResources(), 66);
        }
        layoutParams.topMargin = mToolbarMarginTop;
        layoutParams.leftMargin = mToolbarMarginLeft;
        layout.addView(mCompass, layoutParams);
    }

    private int getTopMargin() {
        // Top margin for the signal icon: 20 dp on tablets and 10 dp on phones, converted to
        // pixels.
        return Utils.getPixelFromDp(
                getResources(), GuideApp.sIsTablet ? 20 : 10);
    }

    private int getBottomMargin() {
        // Default toolbar bottom margin: 100 dp on tablets and 80 dp on phones.
        return Utils.getPixelFromDp(
                getResources(), GuideApp.sIsTablet ? 100 : 80);
    }

    private int getRightMargin() {
        return Utils.getPixelFromDp(
                getResources(), 12);
    }

    /**
     * Set satellite signal visibility
     * @param visible
     */
    public void setShowSatelliteSignal(boolean visible) {
        // Does nothing before the view exists or after onDestroyView clears the icon.
        if (mSatelliteSignal != null) {
            mSatelliteSignal.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set compass visibility
     * @param visible
     */
    public void setShowCompass(boolean visible) {
        if (mCompass != null) {
            mCompass.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // The toolbar is told as well, so its own compass state matches this overlay.
        if (mMapToolbar != null) {
            mMapToolbar.setShowCompass(visible);
        }
    }

    public void setShowLocateMeButton(boolean visible) {
        // Does nothing until the map is ready and the toolbar exists. The compass's existing
        // layout params are changed in place to the toolbar margin plus 117 dp or 66 dp; for
        // example, 80 dp + 117 dp = 197 dp when the button shows.
        if (mMapToolbar != null) {
            mMapToolbar.setShowLocateMeButton(visible);
            int bottomMargin = visible ? Utils.getPixelFromDp(getResources(), 117)
                    : Utils.getPixelFromDp(getResources(), 66);
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) mCompass.getLayoutParams();
            layoutParams.bottomMargin = mToolbarMarginBottom + bottomMargin;
        }
    }

    private static final int SATELLITE_SIGNAL_HIGH_ACCURACY = 20;
    private static final int SATELLITE_SIGNAL_MED_ACCURACY = 80;
    private static final int SATELLITE_SIGNAL_LOW_ACCURACY = 200;
    private static final int SATELLITE_SIGNAL_LEVEL_HIGH = 3;
    private static final int SATELLITE_SIGNAL_LEVEL_MED = 2;
    private static final int SATELLITE_SIGNAL_LEVEL_LOW = 1;
    private static final int SATELLITE_SIGNAL_LEVEL_NONE = 0;
    /**
     * Maps an accuracy value to one of four image levels with strict comparisons: below 20 gives
     * 3, below 80 gives 2, below 200 gives 1, anything else gives 0. For example, 50 gives level 2
     * and exactly 200 gives 0.
     */
    public void updateAccuracy(float accuracy) {
        final ImageView signal = mSatelliteSignal;
        if (signal == null) {
            return;
        }

        if (accuracy < SATELLITE_SIGNAL_HIGH_ACCURACY) {
            signal.setImageLevel(SATELLITE_SIGNAL_LEVEL_HIGH);
        } else if (accuracy < SATELLITE_SIGNAL_MED_ACCURACY) {
            signal.setImageLevel(SATELLITE_SIGNAL_LEVEL_MED);
        } else if (accuracy < SATELLITE_SIGNAL_LOW_ACCURACY) {
            signal.setImageLevel(SATELLITE_SIGNAL_LEVEL_LOW);
        } else {
            signal.setImageLevel(SATELLITE_SIGNAL_LEVEL_NONE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new map fragment is created for each view, using the XML options when onInflate
        // supplied them.
        mMapFragment = mMapOptions != null ?
                SupportMapFragment.newInstance(mMapOptions) : SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction()
                .add(R.id.trackable_map_container, mMapFragment, "real_map")
                .commit();
        // The map is requested straight away. The callback arrives once the map fragment is
        // attached and its map is ready.
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull GoogleMap map) {
                mMap = map;
                // The toolbar is built once per view. Any reflection failure, such as a missing
                // (Activity, GoogleMap) constructor, is rethrown unchecked and crashes.
                if (mMapToolbar == null) {
                    try {
                        mMapToolbar = mMapToolbarClass
                                .getConstructor(Activity.class, GoogleMap.class)
                                .newInstance(requireActivity(), map);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    // Copies the size the toolbar view already declares, so that view must carry
                    // layout params; then the configured gravity and margins are applied.
                    FrameLayout.LayoutParams layoutParams =
                            new FrameLayout.LayoutParams(
                                    mMapToolbar.getView().getLayoutParams()
                            );
                    layoutParams.gravity = mToolbarGravity;
                    layoutParams.topMargin = mToolbarMarginTop;
                    layoutParams.bottomMargin = mToolbarMarginBottom;
                    layoutParams.rightMargin = mToolbarMarginRight;
                    layoutParams.leftMargin = mToolbarMarginLeft;
                    mLayout.addView(mMapToolbar.getView(), layoutParams);
                    mMapToolbar.setOnLocateMeClickListener(TrackableMapFrag.this);
                    // Passes on a compass visibility that may have been set before the map was
                    // ready.
                    mMapToolbar.setShowCompass(mCompass != null && mCompass.getVisibility() == View.VISIBLE);
                }
                // The queued callback is cleared before it is invoked, so it runs only once even
                // if onMapReady fires again.
                OnMapReadyCallback callback = mMapReadyCallback;
                mMapReadyCallback = null;
                if (callback != null) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every view reference is cleared, so nothing keeps the old view alive. onMapReady
        // rebuilds the toolbar for the next view; the old one is destroyed with its view.
        mMapFragment = null;
        mMap = null;
        mMapReadyCallback = null;
        if (mMapToolbar != null) {
            // The toolbar is destroyed with its view. onDestroy only destroys it again if one
            // still exists.
            mMapToolbar.destroy();
        }
        mMapToolbar = null;
        mContainer = null;
        mSatelliteSignal = null;
        mCompass = null;
        mLayout = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause disposed the location subscriptions. If tracking is still on and permission is
        // held, the settings check runs again, which restarts updates.
        mResumed = true;
        if (mTrackingMode) {
            if (LocationUtil.hasLocationPermission(getContext())) {
                checkLocationSettings();
            }
            mTouchingMode = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        // Stops every location stream and pending camera move while paused; mTrackingMode is left
        // unchanged so onResume can resume.
        dispose();
        if (mTrackingMode) {
            // Removes a pending touch-end message so no location fetch happens while paused.
            mHandler.removeMessages(MSG_FINISH_TOUCH);
            mTouchingMode = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapToolbar != null) {
            mMapToolbar.destroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result of the resolution dialog started in checkLocationSettings.
        // Only an OK result starts updates; anything else turns tracking off.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode != Activity.RESULT_OK) {
                // We can't track user, because location service isn't turned.
                // So doesn't show dialog, instead of remove tracking
                stopTrackingInternal();
            } else {
                startTrackingInternal();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwarded to the generated dispatcher, which calls the @NeedsPermission method on a
        // grant and the denial or never-ask handler otherwise.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // NOTE: delegate the permission handling to generated method
        TrackableMapFragPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Once the map fragment exists the callback goes straight to it. Before that, it is queued for
     * onMapReady; only one callback is kept, so a second early call replaces the first.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMapFragment != null) {
            mMapReadyCallback = null;
            mMapFragment.getMapAsync(callback);
        } else {
            mMapReadyCallback = callback;
        }
    }

    @Override
    public void onTouchEvent(MotionEvent ev) {
        if (mTrackingMode) {
            mTouchingMode = true;
            mHandler.removeMessages(MSG_FINISH_TOUCH);
            // User stop touching in 9 seconds, turn on tracking mode.
            mHandler.sendEmptyMessageDelayed(MSG_FINISH_TOUCH, 9000);
        }
    }

    /**
     * Called after the settings check passes or the resolution dialog returns OK. It adds two
     * subscriptions: the last known location for an immediate update and the HIGH_REQUEST update
     * stream. Both feed onLocationChanged, and both are dropped on pause or stop.
     */
    private void startTrackingInternal() {
        if (mResumed && mTrackingMode) {
            // Update location immediately at first run
            mDisposable.addAll(LocationUtil.lastLocation(mFusedLocationClient)
                    .subscribe(this::onLocationChanged,
                            e -> Log.e(TAG, "get last location error", e)),
                    LocationUtil.updates(mFusedLocationClient, HIGH_REQUEST)
                            .subscribe(this::onLocationChanged,
                                    e -> Log.e(TAG, "request location failed", e)));
        }
    }

    /**
     * Disposes all subscriptions and clears both flags and any pending touch-end message, then
     * resets the toolbar and notifies the listener. It needs mMapToolbar, so it must run after the
     * map is ready.
     */
    private void stopTrackingInternal() {
        dispose();
        mTrackingMode = false;
        mTouchingMode = false;
        mHandler.removeMessages(MSG_FINISH_TOUCH);
        mMapToolbar.setTracking(false);
        if (mListener != null) {
            mListener.onTrackStopped();
        }
    }

    private void dispose() {
        // A disposed CompositeDisposable cannot be reused, so a fresh one is created for later
        // subscriptions.
        mDisposable.dispose();
        mDisposable = new CompositeDisposable();
    }

    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void showRationaleForLocation(PermissionRequest request) {
        showRationaleDialog(R.string.permission_location_rationale, request);
    }


    private void showRationaleDialog(@StringRes int messageResId, final PermissionRequest request) {
        new MaterialAlertDialogBuilder(requireContext())
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> request.proceed())
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> request.cancel())
                .setCancelOnTouchOutside(false)
                .setMessage(messageResId)
                .show();
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void checkLocationSettings() {
        if (mResumed && mTrackingMode) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(HIGH_REQUEST);
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
            } else if (mMapFragment != null) {
                mMapFragment.getMapAsync(map -> map.setMyLocationEnabled(true));
            }
            mDisposable.add(LocationUtil.checkSettings(
                    LocationServices.getSettingsClient(requireContext()), builder.build())
                    .subscribe(locationSettingsResponse -> startTrackingInternal(), e -> {
                        if (e instanceof ResolvableApiException) {
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            try {
                                // Show the dialog from this fragment, so the result comes
                                // back to its onActivityResult().
                                startIntentSenderForResult(((ResolvableApiException) e).getResolution().getIntentSender(), REQUEST_CHECK_SETTINGS, null, 0, 0, 0, null);
                            } catch (IntentSender.SendIntentException sendEx) {
                                // Ignore the error.
                            }
                        }
                    }));

        }
    }

    /**
     * Set callback listener for external class to listen for
     */
    public void setTrackableListener(TrackableMapListener listener) {
        // May be null; start and stop events are then simply not reported.
        mListener = listener;
    }

    /**
     * Set marker click listener to the map.
     */
    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        // Delegates to the toolbar, so it may be called only after the map is ready.
        mMapToolbar.setOnMarkerClickListener(listener);
    }

    /**
     * Handle map click event internally.
     */
    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        // Delegates to the toolbar, so it may be called only after the map is ready.
        mMapToolbar.setOnMapClickListener(listener);
    }

    /**
     * Handle camera change listener internally.
     */
    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        // Delegates to the toolbar, so it may be called only after the map is ready.
        mMapToolbar.setOnCameraChangeListener(listener);
    }

    /**
     * Show or hide a button to do search directions
     */
    public void showDirectionsButton(Marker marker, boolean show) {
        // Does nothing until the map is ready and the toolbar exists.
        if (mMapToolbar != null) {
            mMapToolbar.showDirectionsButton(marker, show);
        }
    }

    /**
     * Provide guide package
     */
    public void setGuide(Guide guide) {
        // Delegates to the toolbar, so it may be called only after the map is ready.
        mMapToolbar.setGuide(guide);
    }

    /**
     * Handle when user tap on locate me button. It's toggle the tracking mode and focus on user
     */
    @Override
    public void onLocateMeClick() {
        // Ignored until the map is ready, because onLocateMeClickInternal uses mMap to move the
        // camera.
        if (mMap == null) {
            return;
        }
        // The generated method runs onLocateMeClickInternal if permission is held; otherwise it
        // requests permission, possibly showing the rationale first.
        TrackableMapFragPermissionsDispatcher.onLocateMeClickInternalWithPermissionCheck(this);
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void onLocateMeClickInternal() {
        // When the build flag is off, the button only re-centres the camera and never changes
        // tracking.
        if (BuildConfig.ENABLE_TRACK) {
            toggleTracking();
        }
        // Focus on current location immediately
        mDisposable.add(LocationUtil.currentLocation(mFusedLocationClient)
                .subscribe(location -> mMap.animateCamera(CameraUpdateFactory
                                .newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
                                        Math.max(mMap.getCameraPosition().zoom,
                                                12.6F))),
                        e -> Log.e(TAG, "get last location error", e)));
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void onLocationPermissionDenied() {
        // Stops tracking if it was on, which also resets the toolbar and notifies the listener.
        stopTracking();
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void onLocationPermissionNeverAskAgain() {
        // Tracking stops, then a dialog offers the app's details page in system settings,
        // identified by the SDK's package name, where the permission can be granted by hand.
        stopTracking();
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.dialog_title_permission_required)
                .setMessage(R.string.dialog_message_location_needed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri uri = Uri.fromParts("package",
                                LfyMaster.getInstance().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Start update tracking mode until user stop or exit the map
     */
    public void startTracking() {
        // Only acts when tracking is off. The flag is set before the permission-gated settings
        // check, because checkLocationSettings requires it. It uses mMapToolbar, so it must be
        // called after the map is ready.
        if (!mTrackingMode) {
            mTrackingMode = true;
            mTouchingMode = false;
            TrackableMapFragPermissionsDispatcher.checkLocationSettingsWithPermissionCheck(this);
            mMapToolbar.setTracking(true);
            if (mListener != null) {
                mListener.onTrackStarted();
            }
        }
    }

    public void stopTracking() {
        // Safe to call repeatedly; when tracking is already off, nothing happens and the listener
        // is not notified.
        if (mTrackingMode) {
            stopTrackingInternal();
        }
    }

    public void toggleTracking() {
        if (mTrackingMode) {
            stopTracking();
        } else {
            startTracking();
        }
    }

    /**
     * @return true if tracking mode is on
     */
    public boolean isTracking() {
        return mTrackingMode;
    }

    public void setInitialLatLngBounds(LatLngBounds bounds) {
        // Moves the camera instantly, treating the map as the full screen width and the screen
        // height less 200 dp, with 50 dp padding. For example, at density 2 on a 1080×1920 screen
        // it uses 1080×1520 px with 100 px padding. It does nothing before the map is ready or
        // when bounds is null.
        if (mMap != null && bounds != null) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                    displayMetrics.widthPixels,
                    (int) (displayMetrics.heightPixels - 200 * displayMetrics.density),
                    (int) (50 * displayMetrics.density)));
        }
    }

    public void setInitialPosition(LatLng latLng) {
        if (mMap != null && latLng != null) {
            // Fixed zoom of 12.6, the same minimum zoom used when following the user.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.6F));
        }
    }

    void onLocationChanged(Location location) {
        // Fixes are dropped while paused, when tracking is off, or during a touch pause.
        if (mResumed && mTrackingMode && !mTouchingMode) {
            animateToLocation(location);
        }
    }

    private void animateToLocation(Location location) {
        if (location == null || mContainer == null || mMap == null) {
            return;
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // check if marker is inside visible screen
        Point locationPoint = mMap.getProjection().toScreenLocation(latLng);
        // The container fills the layout from its origin, so its right and bottom are its width
        // and height. The camera moves only when the dot is on or beyond an edge: in a 1080×1920
        // container, a point at (1200, 500) re-centres the map while (500, 500) leaves it alone.
        if (locationPoint.x <= 0 || locationPoint.x >= mContainer.getRight()
                || locationPoint.y <= 0 || locationPoint.y >= mContainer.getBottom()) {
            // if marker is out of screen, move camera to user location
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                    Math.max(12.6F, mMap.getCameraPosition().zoom)));
        }
    }

    public void animateToBound(LatLngBounds bounds) {
        CameraUpdate cameraUpdate;
        View view = getView();
        // newLatLngBounds with padding alone needs a laid-out map. Before measurement, the display
        // size is given explicitly with 100 px padding; after it, the measured map is used with 50
        // px padding.
        if (view == null || view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, dm.widthPixels, dm.heightPixels,
                    100);
        } else {
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
        }
        // mMap must already be set, because the next line calls it directly.
        Log.assertLog(mMap != null, "Map should not be null");
        mMap.animateCamera(cameraUpdate);
    }
}
