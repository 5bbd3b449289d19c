// Stand-in for com.google.android.gms.maps.GoogleMapOptions (Google Play services maps): the map
// type and start camera of a new map, read from a layout tag's map attributes (mapType,
// cameraTargetLat, cameraTargetLng, cameraZoom).
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMapOptions {
    int mMapType = GoogleMap.MAP_TYPE_NORMAL;
    CameraPosition mCamera;

    /** Null when there are no attributes. */
    public static GoogleMapOptions createFromAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return null;
        }
        GoogleMapOptions options = new GoogleMapOptions();
        float latitude = 0, longitude = 0, zoom = GoogleMap.MIN_ZOOM;
        boolean camera = false;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            // Only these four names are read, matched by bare name in any namespace; the real
            // class reads styled map attributes and also the ui and lite-mode ones, which are
            // dropped here.
            switch (attrs.getAttributeName(i)) {
                case "mapType":
                    options.mMapType = attrs.getAttributeIntValue(i, options.mMapType);
                    break;
                case "cameraTargetLat":
                    latitude = attrs.getAttributeFloatValue(i, 0);
                    camera = true;
                    break;
                case "cameraTargetLng":
                    longitude = attrs.getAttributeFloatValue(i, 0);
                    camera = true;
                    break;
                case "cameraZoom":
                    zoom = attrs.getAttributeFloatValue(i, zoom);
                    camera = true;
                    break;
                default:
                    break;
            }
        }
        if (camera) {
            options.mCamera = CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), zoom);
        }
        return options;
    }
}
