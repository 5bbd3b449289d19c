// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location):
// how often and how accurately fixes are wanted. The stand-in FusedLocationProviderClient asks every
// provider whatever the priority, and hands on fixes as often as the fastest interval allows.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 60 * 60 * 1000;
    /** Negative while unset: then a sixth of the interval. */
    private long mFastestInterval = -1;
    private int mPriority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        // Takes negative values, which mean unset; the real request throws
        // IllegalArgumentException for them.
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public long getFastestInterval() {
        return mFastestInterval >= 0 ? mFastestInterval : mInterval / 6;
    }
}
