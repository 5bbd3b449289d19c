/*
 * Wraps each Play services Task or callback in a Maybe, Observable or Single built with create.
 * The request therefore starts only on subscribe, and each new subscriber starts its own. A null
 * location from the client becomes an empty completion, and failures go to tryOnError. Disposal
 * cancels or removes whatever was started.
 */
package com.cynovik.guide.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.CancellationTokenSource;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * Rx over the fused location client. Task listeners and location callbacks run on the main
 * thread, so every source here emits on the main thread. The callers hold the location
 * permission.
 */
public final class LocationUtil {

    private LocationUtil() {
    }

    public static boolean hasLocationPermission(Context context) {
        // Either fine or coarse permission counts.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The last known location; completes empty when there is none.
     */
    @SuppressLint("MissingPermission")
    public static Maybe<Location> lastLocation(FusedLocationProviderClient client) {
        // The task is only read, so disposing does not stop it; a result that arrives later is
        // ignored by the disposed emitter.
        return Maybe.create(emitter -> client.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (location != null) {
                        emitter.onSuccess(location);
                    } else {
                        emitter.onComplete();
                    }
                })
                .addOnFailureListener(emitter::tryOnError));
    }

    /**
     * One fresh high-accuracy fix; completes empty when none could be had. Disposing cancels the
     * request.
     */
    @SuppressLint("MissingPermission")
    public static Maybe<Location> currentLocation(FusedLocationProviderClient client) {
        return Maybe.create(emitter -> {
            // A token per subscription, so cancelling one request leaves the others alone.
            CancellationTokenSource cancellation = new CancellationTokenSource();
            // Registered before the request starts, so a disposal at any moment cancels it.
            emitter.setCancellable(cancellation::cancel);
            client.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancellation.getToken())
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            emitter.onSuccess(location);
                        } else {
                            emitter.onComplete();
                        }
                    })
                    .addOnFailureListener(emitter::tryOnError);
        });
    }

    /**
     * Every location the request delivers, until disposed, which removes the updates.
     */
    @SuppressLint("MissingPermission")
    public static Observable<Location> updates(FusedLocationProviderClient client, LocationRequest request) {
        return Observable.create(emitter -> {
            // A new callback per subscriber, so each stream can be removed on its own.
            LocationCallback callback = new LocationCallback() {
                @Override
                public void onLocationResult(@NonNull LocationResult result) {
                    // One result can carry several locations; they are emitted in the order given.
                    for (Location location : result.getLocations()) {
                        emitter.onNext(location);
                    }
                }
            };
            // Removes exactly this callback, leaving other subscribers' updates running.
            emitter.setCancellable(() -> client.removeLocationUpdates(callback));
            // Delivered on the main looper whatever thread subscribes, and a failed request errors
            // the stream.
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
                    .addOnFailureListener(emitter::tryOnError);
        });
    }

    /**
     * Succeeds when the device settings satisfy the request; otherwise fails with the client's
     * error, a ResolvableApiException when the user can fix them.
     */
    public static Single<LocationSettingsResponse> checkSettings(SettingsClient client, LocationSettingsRequest request) {
        // tryOnError drops a failure that arrives after disposal instead of passing it to RxJava's
        // global error handler.
        return Single.create(emitter -> client.checkLocationSettings(request)
                .addOnSuccessListener(emitter::onSuccess)
                .addOnFailureListener(emitter::tryOnError));
    }
}
