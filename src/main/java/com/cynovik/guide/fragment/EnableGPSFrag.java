/*
 * Shows a yes/no dialog asking the user to turn on location. Yes opens the system location source
 * settings screen. No has a null listener, so it only dismisses the dialog.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import com.cynovik.guide.R;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;

public class EnableGPSFrag extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setMessage(R.string.dialog_enable_gps_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.no, null);
        return builder.create();
    }
}
