// Part of the Google Play services maps stand-in, in place of the real SDK's internal delegates:
// the link through which a Marker, Polyline or TileOverlay tells the stand-in GoogleMap that owns
// it about a change, a removal or its info window.
package com.google.android.gms.maps.model.internal;

import com.google.android.gms.maps.model.Marker;

public interface MapObjectHost {
    /** Something drawn changed. */
    void onChanged();

    void remove(Object mapObject);

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);
}
