/*
 * Wraps the Google Play services error dialog in a dialog fragment. getInstance stores the error
 * and request codes in the arguments so they survive recreation, and onCreateDialog reads them
 * back. The fragment is passed as the cancel listener.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleServiceErrorDialog extends DialogFragment {
    public static GoogleServiceErrorDialog getInstance(int errorCode, int requestCode) {
        GoogleServiceErrorDialog dialog = new GoogleServiceErrorDialog();

        //Argument
        Bundle args = new Bundle();
        args.putInt("error_code", errorCode);
        args.putInt("request_code", requestCode);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int error_code = getArguments().getInt("error_code");
        int request_code = getArguments().getInt("request_code");
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // The request code is used when the resolution screen is launched, so the host can match
        // the result.
        return googleApiAvailability.getErrorDialog(getActivity(), error_code, request_code,this);
    }
}
