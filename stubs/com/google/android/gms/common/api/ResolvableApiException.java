// Stand-in for com.google.android.gms.common.api.ResolvableApiException (Google Play services):
// a failure that the user can fix through the screen its PendingIntent opens.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public class ResolvableApiException extends Exception {
    private final PendingIntent mResolution;

    public ResolvableApiException(String message, PendingIntent resolution) {
        super(message);
        mResolution = resolution;
    }

    public PendingIntent getResolution() {
        return mResolution;
    }
}
