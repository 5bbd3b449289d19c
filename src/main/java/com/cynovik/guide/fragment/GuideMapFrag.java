/*
 * Shows catalog guides as pins on a Google map next to a separate overlay of map markers, and
 * passes taps on either to the host activity through GuideMapCallback. When the map is ready,
 * onMapReady loads guide pins into mGuides, builds the marker overlay, fits the camera to
 * whichever set has points, and registers listeners. The update streams subscribed in
 * onViewCreated rebuild the guide pins or the overlay on the main thread. A first tap on a guide
 * pin selects it as mCurrentGuide and draws its route or frames its spot; a second tap or an
 * info-window tap opens it. The host activity is cast to GuideMapCallback, so it must implement
 * that interface.
 */
package com.cynovik.guide.fragment;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.map.MapMarkerOverlay;
import com.cynovik.guide.map.MapMarkerPin;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.util.StringUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GuideMapFrag extends TrackableMapFrag implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.InfoWindowAdapter,
        OnMapReadyCallback {
    private static final String TAG = GuideMapFrag.class.getName();
    public static final String ARG_KEEP_MAP_MARKERS = "arg_keep_map_markers";
    public static final String ARG_MARKER_CATEGORIES = "arg_marker_categories";
    private GoogleMap mMap;
    /**
     * Keys are the Marker objects returned by addMarker in loadItems, so only pins this fragment
     * added resolve to a guide; reloadItems and onDestroyView empty it.
     */
    private HashMap<Marker, LfyCatalogItem> mGuides = new HashMap<>(20);
    private MapMarkerOverlay mMapMarkers;
    private Polyline mTourRoute;
    private LfyCatalogItem mCurrentGuide;
    /**
     * When false, selecting a guide only pans to its coordinate and keeps the current zoom.
     */
    private boolean mZoomInToGuide = true;
    /**
     * Remembers the overlay's shown state so onCameraChange calls setVisible only when the state
     * actually flips.
     */
    private boolean mVisible = true;
    /**
     * Wraps both update subscriptions in one CompositeDisposable so that onDestroyView can stop
     * both with a single dispose.
     */
    private Disposable mSubscriber;
    private AccessibilityManager accessibilityManager;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Kept so onMarkerClick can check whether a spoken-feedback service is running.
        accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    public GoogleMap getMap() {
        return mMap;
    }

    /**
     * Nothing happens before the map is ready; the directions button is shown only when the
     * overlay returns a pin for the marker.
     */
    public void animateToMarker(MapMarker mapMarker, boolean showDirectionButton) {
        if (mMap != null) {
            Marker marker = mMapMarkers.animateToMarker(mapMarker);
            if (marker != null)
                showDirectionsButton(marker, showDirectionButton);
        }
    }

    private boolean keepMapMarkersShowing() {
        // Without arguments, or without the flag, this is false.
        return getArguments() != null && getArguments().getBoolean(ARG_KEEP_MAP_MARKERS, false);
    }

    /**
     * Returns the fragment so the call can be chained.
     */
    public GuideMapFrag setZoomInToGuide(boolean zoomInToGuide) {
        mZoomInToGuide = zoomInToGuide;
        return this;
    }

    public void reloadItems() {
        // Old pins must be taken off the map before reloading, or each reload would leave a
        // duplicate set behind.
        for (Marker mark : mGuides.keySet()) {
            mark.remove();
        }
        mGuides.clear();
        loadItems();
    }

    private void loadItems() {
        if (mMap == null)
            return;
        // When the arguments name marker categories, the fragment shows only the marker overlay
        // and adds no guide pins.
        if (getArguments() != null && StringUtils.isNotBlank(getArguments().getString(ARG_MARKER_CATEGORIES, null)))
            return;

        List<LfyCatalogItem> guides = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        // The previous selection belongs to pins that are being replaced.
        mCurrentGuide = null;
        if (guides == null) {
            return;
        }

        // A non-zero category_id is added to the ids parsed from category_ids, and the combined
        // list becomes the filter; 0 means no single id was given.
        final int categoryId = null != getArguments() ? getArguments().getInt("com.cynovik.guide.category_id", 0) : 0;
        final ArrayList<Integer> categoryIds = StringUtil.splitToIntArray(null != getArguments() ? getArguments().getString("com.cynovik.guide.category_ids", "") : "", ",");
        if (categoryId != 0) {
            categoryIds.add(categoryId);
        }

        BitmapDescriptor icon;
        for (LfyCatalogItem item : guides) {
            // An empty filter lets every catalog item through.
            if (categoryIds.isEmpty() || categoryIds.contains(item.getCategory())) {
                File pin = item.getPinImage();
                // A downloaded pin image is preferred; otherwise a bundled drawable is chosen by
                // whether the item is a game.
                if (pin.exists()) {
                    icon = BitmapDescriptorFactory.fromPath(pin.getAbsolutePath());
                } else {
                    icon = BitmapDescriptorFactory.fromResource(item.isGame() ? R.drawable.pin_game : R.drawable.pin_tour);
                }

                Marker marker = mMap.addMarker(new MarkerOptions()
                        .icon(icon)
                        .anchor(.5f, 1f)
                        .draggable(false)
                        .position(Utils.toLatLng(item.getCoordinate()))
                        .title(item.getDefaultLocale().getTitle())
                );
                mGuides.put(marker, item);
            }
        }
        // Each load also handles a pending guide id or invitation; onResume repeats the check on
        // later returns.
        checkBranchIO();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;

        UiSettings ui = mMap.getUiSettings();
        // Turning off tilt, rotation and the compass keeps the map flat and north-up.
        ui.setTiltGesturesEnabled(false);
        ui.setRotateGesturesEnabled(false);
        ui.setCompassEnabled(false);

        mMap.clear();
        loadItems();

        LatLngBounds.Builder b = new LatLngBounds.Builder();
        // Records whether any point was added; LatLngBounds.Builder.build() throws when no points
        // were included, so the camera moves only if this is true.
        boolean b1 = false;
        for (LfyCatalogItem item : mGuides.values()) {
            b.include(Utils.toLatLng(item.getCoordinate()));
            b1 = true;
        }

        mMapMarkers = MarkerManager.getInstance().getMarkerOverlay(
                requireActivity(),
                googleMap,
                getArguments() != null ? getArguments().getString(ARG_MARKER_CATEGORIES, null) : null);
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        // Without guides, fit the camera to the map markers instead
        if (mGuides.isEmpty() && null != mMapMarkers && mMapMarkers.size() > 0) {
            for (int i = 0; i < mMapMarkers.size(); i++) {
                b.include(Utils.toLatLng(mMapMarkers.getOverlay(i).getMapMarker().getPosition()));
                b1 = true;
            }
        }
        if (b1) {
            // Explicit screen width and height let the bounds fit before the map view is laid out;
            // the padding is 30 dp, so 60 px at density 2.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), w, h, (int) (30 * getResources().getDisplayMetrics().density)));
            // Caps the fit at zoom 15, so a lone guide, whose bounds are a single point, is not
            // shown at the closest zoom.
            if (googleMap.getCameraPosition().zoom > 15) {
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(15));
            }
        }
        // Turns on the my-location layer if permission is held, and asks for it otherwise.
        GuideMapFragPermissionsDispatcher.enableMyLocationWithPermissionCheck(this);

        setOnMarkerClickListener(this);
        setOnMapClickListener(this);
        setOnCameraChangeListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setInfoWindowAdapter(this);
    }

    /**
     * Only the dispatcher calls this, after it has confirmed the permission, which is why the lint
     * warning is suppressed.
     */
    @SuppressLint("MissingPermission")
    void enableMyLocation() {
        if (mMap != null)
            mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on so that a grant can enable the location layer.
        GuideMapFragPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onMapReady runs once the map is available; the subscriptions below react to later
        // catalog and marker changes.
        getMapAsync(this);
        mSubscriber = new CompositeDisposable(
                LfyMaster.getInstance().getCatalogManager().observeUpdates()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<LfyMaster.LfyCatalogManager>() {
                            @Override
                            public void accept(LfyMaster.LfyCatalogManager lfyCatalogManager) throws Exception {
                                // A catalog change replaces all guide pins.
                                reloadItems();
                            }
                        }),
                LfyMaster.getInstance().getMarkerManager().observeUpdates()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<LfyMaster.LfyMarkerManager>() {
                            @Override
                            public void accept(LfyMaster.LfyMarkerManager lfyMarkerManager) throws Exception {
                                // The old overlay's markers are removed first so the rebuilt
                                // overlay does not stack on top of them.
                                if (mMapMarkers != null) {
                                    mMapMarkers.clearOverlays();
                                    mMapMarkers = null;
                                }
                                getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(final GoogleMap googleMap) {
                                        mMapMarkers = MarkerManager.getInstance().getMarkerOverlay(
                                                getActivity(),
                                                googleMap,
                                                getArguments() != null ? getArguments().getString(ARG_MARKER_CATEGORIES, null) : null);
                                    }
                                });
                            }
                        })
        );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing first stops update callbacks from running against a map that is about to be
        // cleared.
        mSubscriber.dispose();
        mSubscriber = null;
        if (mMap != null) {
            // The field is cleared before the cleanup, so methods that check mMap, such as
            // loadItems and enableMyLocation, stop working with this map.
            final GoogleMap map = mMap;
            mMap = null;
            map.clear();
            map.setOnMarkerClickListener(null);
            map.setOnInfoWindowClickListener(null);
            map.setOnMapClickListener(null);
            map.setInfoWindowAdapter(null);
        }
        mGuides.clear();
        mMapMarkers = null;
        mTourRoute = null;
        mCurrentGuide = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the map is ready there is nothing to do here; the first check runs from
        // loadItems.
        if (mMap != null) {
            checkBranchIO();
        }
    }

    /**
     * Handles at most one pending item per call. A guide id that resolves in the catalog wins, and
     * each global is nulled after it is dispatched, so it fires only once. An id that does not
     * resolve yet is kept, and the invitation is handled instead.
     */
    private void checkBranchIO() {
        LfyMaster.LfyCatalogManager catalogManager = LfyMaster.getInstance().getCatalogManager();
        if (StringUtils.isNotBlank(GuideApp.sBranchOpenGuideId) && catalogManager.findGuideById(GuideApp.sBranchOpenGuideId) != null) {
            ((GuideMapCallback) getActivity()).openGuide(catalogManager.findGuideById(GuideApp.sBranchOpenGuideId), this);
            GuideApp.sBranchOpenGuideId = null;
        } else if (StringUtils.isNotBlank(GuideApp.sBranchInvitation)) {
            ((GuideMapCallback) getActivity()).redeemCode(GuideApp.sBranchInvitation);
            GuideApp.sBranchInvitation = null;
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // With the keep flag set, the overlay is forced visible once and zoom is ignored.
        if (keepMapMarkersShowing()) {
            if (!mVisible) {
                mVisible = true;
                if (mMapMarkers != null) mMapMarkers.setVisible(mVisible);
            }
            return;
        }
        // Map markers are only shown from zoom level 12 inwards
        if ((cameraPosition.zoom >= 12 && !mVisible) || (cameraPosition.zoom < 12 && mVisible)) {
            mVisible = !mVisible;
            if (mMapMarkers != null) mMapMarkers.setVisible(mVisible);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping empty map clears the selection, so the next tap on the same pin selects it again
        // instead of opening it.
        if (mTourRoute != null) {
            mTourRoute.remove();
            mTourRoute = null;
        }
        mCurrentGuide = null;
    }

    /**
     * Matches the item by identity rather than equals, then acts as if its pin were tapped.
     * openGuideOnClick matters only when that guide is already selected.
     */
    public void highlightGuide(final LfyCatalogItem selected, final boolean animation2Box, final boolean openGuideOnClick) {
        for (Map.Entry<Marker, LfyCatalogItem> entry : mGuides.entrySet()) {
            if (entry.getValue() == selected) {
                final Marker marker = entry.getKey();
                onMarkerClick(marker, openGuideOnClick);
                showDirectionsButton(marker, animation2Box);
                break;
            }
        }
    }

    private void onMarkerClick(Marker marker, boolean openInfoWindowOnGuide) {
        // A repeat tap on the selected guide opens it when asked to, without moving the camera
        // again.
        if (mCurrentGuide != null && mCurrentGuide.equals(mGuides.get(marker))) {
            if (openInfoWindowOnGuide)
                onInfoWindowClick(marker);
            return;
        }

        if (mTourRoute != null) {
            mTourRoute.remove();
            mTourRoute = null;
        }

        // For overlay pins this is null, so the camera stays put, but the info window is still
        // shown.
        mCurrentGuide = mGuides.get(marker);
        if (mCurrentGuide != null) {
            // A route is drawn only when the path has at least two points; otherwise the guide's
            // own coordinate is framed.
            if (mCurrentGuide.getPath() != null && mCurrentGuide.getPath().size() > 1) {
                List<Coordinate> coordinates = mCurrentGuide.getPath();
                PolylineOptions pl = new PolylineOptions()
                        .color(mCurrentGuide.getPathColor())
                        .width(3);
                final LatLngBounds.Builder latLngBuider = new LatLngBounds.Builder();
                for (Coordinate c : coordinates) {
                    pl.add(Utils.toLatLng(c));
                    latLngBuider.include(Utils.toLatLng(c));
                }
                if (mZoomInToGuide) {
                    animateToBound(latLngBuider.build());
                } else {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(Utils.toLatLng(mCurrentGuide.getCoordinate())));
                }
                // Stored so that the next selection or a map tap can remove the route.
                mTourRoute = mMap.addPolyline(pl);
            } else {
                if (mZoomInToGuide) {
                    final LatLngBounds.Builder latLngBuider = new LatLngBounds.Builder();
                    Coordinate coordinate = mCurrentGuide.getCoordinate();
                    // Frames a box 0.05 degrees each way around the guide; for example, a guide at
                    // (48.0, 11.0) gives latitudes 47.95 to 48.05 and longitudes 10.95 to 11.05.
                    final double offset = 0.05d;
                    latLngBuider.include(new LatLng(coordinate.latitude - offset, coordinate.longitude - offset));
                    latLngBuider.include(new LatLng(coordinate.latitude + offset, coordinate.longitude + offset));
                    latLngBuider.include(new LatLng(coordinate.latitude + offset, coordinate.longitude - offset));
                    latLngBuider.include(new LatLng(coordinate.latitude - offset, coordinate.longitude + offset));
                    animateToBound(latLngBuider.build());
                } else {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(Utils.toLatLng(mCurrentGuide.getCoordinate())));
                }
            }
        }
        marker.showInfoWindow();

        // When a spoken-feedback service is on, one tap also performs the info-window action.
        if (accessibilityManager != null && accessibilityManager.isEnabled() &&
                !accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty()) {
            onInfoWindowClick(marker);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        final boolean openOnClick = true;
        onMarkerClick(marker, openOnClick);
        // Returning true consumes the tap, so the map's default centring and info-window behaviour
        // do not run.
        return true;
    }

    @Override
    public void onInfoWindowClick(final Marker marker) {
        // Guide pins open their guide and clear the selection; any other marker is looked up in
        // the overlay.
        if (mGuides.containsKey(marker)) {
            LfyCatalogItem item = mGuides.get(marker);
            ((GuideMapCallback) getActivity()).openGuide(item, this);
            mCurrentGuide = null;
        } else {
            MapMarkerPin pin = mMapMarkers != null ? mMapMarkers.getPin(marker) : null;
            if (pin != null) {
                ((GuideMapCallback) getActivity()).openMarker(pin.getMapMarker(), this);
            }
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null makes Maps use its default frame filled by getInfoContents.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Overlay pins supply their own view; guide pins get a bold title label with an arrow.
        View params = mMapMarkers != null ? mMapMarkers.getInfoWindow(marker) : null;
        if (params != null)
            return params;

        TextView tv = new TextView(getActivity());
        tv.setText(marker.getTitle());
        tv.setGravity(Gravity.CENTER);
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_small_right_black, 0);
        tv.setCompoundDrawablePadding(10);
        tv.setContentDescription(marker.getTitle());

        tv.setTextColor(Color.BLACK);
        tv.setTypeface(null, Typeface.BOLD);
        // Limits the label to 80% of the screen width, so 864 px on a 1080 px screen.
        tv.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.8));

        return tv;
    }

    /**
     * Implemented by the host activity, which is cast to this type without a check.
     */
    public interface GuideMapCallback {
        void openGuide(LfyCatalogItem item, GuideMapFrag instance);

        void openMarker(MapMarker marker, GuideMapFrag instance);

        void redeemCode(String code);
    }
}
