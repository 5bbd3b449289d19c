// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services
// location). Fused location needs the Play services app; this one hands on to
// android.location.LocationManager instead: the last location is the newest last known location of
// its providers, and fixes come from every enabled provider but the passive one, whatever the
// priority asked for.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Completes with null when no provider knows a location; fails without location permission. */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            Location newest = null;
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            source.setResult(newest);
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /**
     * Completes with the next fix any provider delivers. After the token is cancelled no fix is
     * waited for and the task stays incomplete.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mLocationManager.removeUpdates(this);
                source.trySetResult(location);
            }
        };
        try {
            // With only the passive provider enabled, nothing is asked and the task never
            // completes, whereas the fused client answers null when it finds no location.
            for (String provider : providers()) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            mLocationManager.removeUpdates(listener);
            source.setException(e);
            return source.getTask();
        }
        // A cancelled token only stops the updates here; the fused client cancels the returned
        // task instead.
        if (token != null) {
            token.onCanceledRequested(() -> mLocationManager.removeUpdates(listener));
        }
        return source.getTask();
    }

    /**
     * Delivers each fix to the callback on the looper (the calling thread's when null), until
     * removeLocationUpdates. A callback that is already registered is registered anew.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                             Looper looper) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        removeUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        try {
            for (String provider : providers()) {
                mLocationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0,
                        listener, looper != null ? looper : Looper.myLooper());
            }
            synchronized (mListeners) {
                mListeners.put(callback, listener);
            }
            source.setResult(null);
        } catch (SecurityException e) {
            mLocationManager.removeUpdates(listener);
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        removeUpdates(callback);
        source.setResult(null);
        return source.getTask();
    }

    private void removeUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (mListeners) {
            listener = mListeners.remove(callback);
        }
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>(mLocationManager.getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }
}
