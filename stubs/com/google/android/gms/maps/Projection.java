// Stand-in for com.google.android.gms.maps.Projection (Google Play services maps): turns points on
// the earth into pixels of the map view and back, for the camera at the time it was taken. Web
// Mercator, as the real map: at zoom z the world is 256 dp * 2^z wide; the camera target is at the
// view's centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final double mWorldSize;
    private final double mLeft;
    private final double mTop;

    /**
     * Only target and zoom shape this projection, since the stub camera has no bearing or tilt,
     * which the real projection takes into account.
     */
    Projection(CameraPosition camera, int width, int height, float density) {
        mWorldSize = worldSize(camera.zoom, density);
        mLeft = x(camera.target.longitude) * mWorldSize - width / 2d;
        mTop = y(camera.target.latitude) * mWorldSize - height / 2d;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) * mWorldSize - mLeft),
                (int) Math.round(y(location.latitude) * mWorldSize - mTop));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude((point.y + mTop) / mWorldSize),
                (point.x + mLeft) / mWorldSize * 360d - 180d);
    }

    static double worldSize(float zoom, float density) {
        return 256d * density * Math.pow(2, zoom);
    }

    /** The longitude as a fraction of the world's width, from its west edge. */
    static double x(double longitude) {
        return (longitude + 180d) / 360d;
    }

    /** The latitude as a fraction of the world's height, from its north edge. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5d - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5d - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
