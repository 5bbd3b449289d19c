// Stand-in for com.google.android.gms.location.LocationServices (Google Play services location):
// the entry points of fused location and its settings check.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext());
    }

    public static SettingsClient getSettingsClient(Context context) {
        // Ignores the context; the real client is built on it.
        return new SettingsClient();
    }
}
