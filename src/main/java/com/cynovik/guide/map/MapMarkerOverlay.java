/*
 * Overlay of map-marker pins that can bring one marker into view. animateToMarker searches the
 * inherited pin list for the pin that wraps the given marker, then zooms and centres the camera on
 * it, makes the overlay visible and opens its info window.
 */
package com.cynovik.guide.map;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.MapMarker;

public class MapMarkerOverlay extends PopupOverlay<MapMarkerPin> {

    public MapMarkerOverlay(Context context, GoogleMap map) {
        super(context, map);
    }

    public Marker animateToMarker(MapMarker mapMarker) {
        // Pins are looked up by their map marker, since the overlay may have skipped markers.
        MapMarkerPin pin = null;
        for (MapMarkerPin candidate : mPins) {
            if (mapMarker.equals(candidate.getMapMarker())) {
                pin = candidate;
                break;
            }
        }
        // Returns null, leaving the camera untouched, when no pin matches or the matching pin's
        // map marker does not exist yet.
        if (pin != null && pin.getMarker() != null) {
            mParentMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Utils.toLatLng(mapMarker.getPosition()),
                    Math.max(10.5F, mParentMap.getCameraPosition().zoom)));
            setVisible(true);
            pin.getMarker().showInfoWindow();
            return pin.getMarker();
        } else {
            return null;
        }
    }
}
