/*
 * Declares what a map toolbar component must offer: its view and teardown, a guide to show, and
 * switches for tracking, the compass and the locate-me button. It also forwards locate-me, marker
 * click, map click and camera change listeners, and shows or hides a directions button for a given
 * marker.
 */
package com.cynovik.guide.map;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.sdk.core.model.Guide;

public interface IMapToolbar {
    public View getView();
    public void destroy();

    public void setGuide(Guide guide);
    public void setTracking(boolean useCompassMode);
    public void setShowCompass(boolean showCompass);
    public void setShowLocateMeButton(boolean showLocateMe);
    public boolean isLocateMeButtonShown();

    public void setOnLocateMeClickListener(OnLocateMeClickListener listener);
    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener);
    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener);
    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener);

    public void showDirectionsButton(Marker marker, boolean show);

    public static interface OnLocateMeClickListener {
        public void onLocateMeClick();
    }

}
