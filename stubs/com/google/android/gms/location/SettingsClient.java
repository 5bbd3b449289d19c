// Stand-in for com.google.android.gms.location.SettingsClient (Google Play services location).
// Fixes come straight from android.location.LocationManager, with no Play services settings to
// change, so every check answers satisfied.
package com.google.android.gms.location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SettingsClient {
    SettingsClient() {
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        // This holds even with location off, where the real check fails with a
        // ResolvableApiException.
        source.setResult(new LocationSettingsResponse());
        return source.getTask();
    }
}
