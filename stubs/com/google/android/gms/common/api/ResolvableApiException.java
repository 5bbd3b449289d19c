// Stand-in for com.google.android.gms.common.api.ResolvableApiException (Google Play services):
// a failure that the user can fix through the screen its PendingIntent opens.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {
    private final PendingIntent mResolution;

    public ResolvableApiException(String message, PendingIntent resolution) {
        super(message);
        mResolution = resolution;
    }

    /** Opens the resolution; its result reaches the activity's onActivityResult with requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
