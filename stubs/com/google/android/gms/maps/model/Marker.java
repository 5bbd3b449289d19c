// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps): a marker that
// GoogleMap.addMarker put on the map. It starts from a copy of its options; the map draws it, hit-
// tests it and shows its info window.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.model.internal.MapObjectHost;

public final class Marker {
    private final MapObjectHost mHost;
    private final LatLng mPosition;
    private final String mSnippet;
    private final float mAnchorU;
    private final float mAnchorV;
    private String mTitle;
    private BitmapDescriptor mIcon;
    private boolean mVisible = true;

    /** Made by the stand-in GoogleMap, which is the host. */
    public Marker(MarkerOptions options, MapObjectHost host) {
        mHost = host;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
        mAnchorU = options.getAnchorU();
        mAnchorV = options.getAnchorV();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /** The icon, or null for the default pin. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        mHost.onChanged();
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /** A hidden marker is not drawn, can't be tapped and loses its info window. */
    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) {
            mHost.hideInfoWindow(this);
        }
        mHost.onChanged();
    }

    public void showInfoWindow() {
        mHost.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        mHost.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return mHost.isInfoWindowShown(this);
    }

    public void remove() {
        mHost.remove(this);
    }
}
