/*
 * Shows a single catalog guide on a map. onAttach looks the guide up by the id in the arguments,
 * and onViewCreated requests the map. onMapReady configures the map, places a pin with an info
 * window and either draws the guide's path and fits the camera to it or zooms in on the guide's
 * coordinate. Tapping the info window reports the guide to the activity when it implements
 * GuideDetailMapFragCallback. selectLocale lets the activity retitle the pin.
 */
package com.cynovik.guide.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.io.File;
import java.util.List;

public class GuideDetailMapFrag extends SupportMapFragment implements GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter, OnMapReadyCallback {

    static final String ARG_GUIDE = "guide";

    /**
     * Null when the id has no match or after detach. onMapReady then draws nothing.
     */
    private LfyCatalogItem mGuide;
    private GoogleMap mMap;
    /**
     * Kept so selectLocale can retitle the pin. It is null until the map is ready and after the
     * view is destroyed.
     */
    private Marker mMarker;

    public static GuideDetailMapFrag newInstance(String guide) {
        Bundle args = new Bundle();
        args.putString(ARG_GUIDE, guide);

        GuideDetailMapFrag fragment = new GuideDetailMapFrag();
        fragment.setArguments(args);
        return fragment;
    }

    public GuideDetailMapFrag() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mGuide = LfyMaster.getInstance().getCatalogManager().findGuideById(getArguments().getString(ARG_GUIDE));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mGuide = null;
    }

    public void selectLocale(LfyCatalogItem.LocaleResource localeResource) {
        if (mMarker != null) {
            mMarker.setTitle(localeResource.getTitle());
            // Hiding and then showing forces the info window to redraw with the new title. Without
            // this, the shown window would keep the old text.
            mMarker.hideInfoWindow();
            mMarker.showInfoWindow();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (mGuide == null) return;
        mMap = googleMap;
        // Tilt, rotation, the compass and the map toolbar are turned off.
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setInfoWindowAdapter(this);

        BitmapDescriptor icon;
        File iconFile = mGuide.getPinImage();
        // A downloaded pin image is used when present. Otherwise a bundled pin is chosen by
        // whether the guide is a game or a tour.
        if (iconFile.exists()) {
            icon = BitmapDescriptorFactory.fromPath(iconFile.getAbsolutePath());
        } else {
            icon = BitmapDescriptorFactory.fromResource(mGuide.isGame() ? R.drawable.pin_game : R.drawable.pin_tour);
        }
        // The (0.5, 1) anchor puts the bottom centre of the pin on the coordinate.
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .icon(icon)
                .anchor(0.5f, 1f)
                .draggable(false)
                .position(Utils.toLatLng(mGuide.getCoordinate()))
                .title(mGuide.getDefaultLocale().getTitle()));
        marker.showInfoWindow();
        mMarker = marker;

        // A path is only drawn with two or more points. With fewer, the camera zooms to the guide
        // at level 15.
        if (mGuide.getPath() != null && mGuide.getPath().size() > 1) {
            List<Coordinate> path = mGuide.getPath();
            PolylineOptions polylineOptions = new PolylineOptions().color(mGuide.getPathColor()).width(3);
            LatLngBounds.Builder b = new LatLngBounds.Builder();
            for (Coordinate i : path) {
                polylineOptions.add(Utils.toLatLng(i));
                b.include(Utils.toLatLng(i));
            }
            CameraUpdate cameraUpdate;
            // The bounds update without a size needs the map view to be laid out. Before
            // measurement, the screen size stands in, with 120 px of padding in both cases.
            if (getView().getMeasuredWidth() == 0 || getView().getMeasuredHeight() == 0) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(b.build(), dm.widthPixels, dm.heightPixels, 120);
            } else {
                cameraUpdate= CameraUpdateFactory.newLatLngBounds(b.build(), 120);
            }

            googleMap.addPolyline(polylineOptions);
            googleMap.moveCamera(cameraUpdate);
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.toLatLng(mGuide.getCoordinate()), 15));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getMapAsync(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMarker = null;
        if (mMap != null) {
            // Removes markers and listeners so the map keeps no references to this fragment.
            mMap.clear();
            mMap.setOnInfoWindowClickListener(null);
            mMap.setInfoWindowAdapter(null);
            mMap = null;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Does nothing when the activity does not implement the callback.
        if (getActivity() instanceof GuideDetailMapFragCallback) {
            ((GuideDetailMapFragCallback) getActivity()).onGuideMarkerClicked(mGuide);
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the default window frame, with the contents coming from
        // getInfoContents.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Builds the contents as a bold black title with a right arrow drawn after it.
        TextView view = new TextView(getActivity());
        view.setText(marker.getTitle());
        view.setGravity(Gravity.CENTER);
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_small_right_black, 0);
        view.setTextColor(0xFF000000);
        view.setTypeface(null, Typeface.BOLD);
        view.setCompoundDrawablePadding(10);
        return view;
    }

    public interface GuideDetailMapFragCallback {
        void onGuideMarkerClicked(LfyCatalogItem guide);
    }
}
