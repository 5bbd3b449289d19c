// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services base).
// The maps and location stand-ins beside it work without the Play services app, so the check
// answers available; no error can be resolved by installing or updating anything here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        // Fixed at false for every code, unlike Play services, which answers true for errors the
        // user can fix, such as a missing or outdated app.
        return false;
    }

    /**
     * A dialog telling the error, or null for SUCCESS. It offers no fix, since nothing here can be
     * installed or updated; cancelling it reaches the cancel listener.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode,
                                 DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setOnCancelListener(cancelListener)
                .create();
    }
}
