// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps): camera
// moves to a point, a zoom, or bounds fitted into the view (or a given size) less a padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((current, width, height, density) ->
                CameraPosition.fromLatLngZoom(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, width, height, density) ->
                CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((current, width, height, density) ->
                CameraPosition.fromLatLngZoom(current.target, zoom));
    }

    /** Fits the bounds into the map view; throws IllegalStateException while it has no size. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, width, height, density) -> {
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet"
                        + " occurred for the map view.");
            }
            return fit(bounds, width, height, padding, density);
        });
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((current, viewWidth, viewHeight, density) ->
                fit(bounds, width, height, padding, density));
    }

    /** The bounds' centre, at the highest zoom at which they fit (GoogleMap clamps the zoom). */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding,
                                      float density) {
        int fitWidth = width - 2 * padding;
        int fitHeight = height - 2 * padding;
        if (fitWidth <= 0 || fitHeight <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        LatLng centre = new LatLng(Projection.latitude((north + south) / 2),
                (west + east) / 2 * 360d - 180d);
        double scale = Math.min(fitWidth / ((east - west) * Projection.worldSize(0, density)),
                fitHeight / ((south - north) * Projection.worldSize(0, density)));
        return CameraPosition.fromLatLngZoom(centre, (float) (Math.log(scale) / Math.log(2)));
    }
}
