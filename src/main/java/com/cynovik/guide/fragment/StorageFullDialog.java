/*
 * Shows a dialog saying storage is full, with a single OK button, and can finish the host activity
 * when the dialog is dismissed. newInstance stores that choice in the arguments, and onDismiss
 * reads it.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cynovik.guide.R;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;

public class StorageFullDialog extends DialogFragment {
    private static final String TAG = StorageFullDialog.class.getSimpleName();
    private static final String FINISH_ACTIVITY = "finish_activity";

    public static StorageFullDialog newInstance(boolean finishActivity) {
        StorageFullDialog fragment = new StorageFullDialog();

        Bundle args = new Bundle();
        args.putBoolean(FINISH_ACTIVITY, finishActivity);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Being non-cancelable, back presses and outside touches do not close it, so the OK button is
     * the way out.
     */
    public StorageFullDialog() {
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.dialog_title_storage_full)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dismiss();
                            }
                        });

        builder.setMessage(R.string.dialog_message_storage_full);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Missing arguments or a false flag leave the activity open; otherwise any dismissal,
        // including the OK button, finishes it.
        if (getArguments() != null && getArguments().getBoolean(FINISH_ACTIVITY, false))
            getActivity().finish();
    }
}
