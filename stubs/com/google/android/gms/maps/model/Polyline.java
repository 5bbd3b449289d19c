// Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services maps): a line that
// GoogleMap.addPolyline drew, made from a copy of its options.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.model.internal.MapObjectHost;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final MapObjectHost mHost;
    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;

    /** Made by the stand-in GoogleMap, which is the host. */
    public Polyline(PolylineOptions options, MapObjectHost host) {
        mHost = host;
        mPoints = new ArrayList<>(options.getPoints());
        mColor = options.getColor();
        mWidth = options.getWidth();
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }

    /** Removing a line that is already gone does nothing. */
    public void remove() {
        mHost.remove(this);
    }
}
