/*
 * Builds a non-cancelable network error alert whose message depends on whether the device is
 * connected right now, and can finish the host activity once dismissed. newInstance stores the
 * finish flag in the arguments, and setNoNetworkErrorMessage adds the offline message to the same
 * bundle before the dialog is shown.
 */
package com.cynovik.guide.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.cynovik.guide.R;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;

public class NetworkErrorDialog extends DialogFragment {
    private static final String FINISH_ACTIVITY = "finish_activity";
    private static final String KEY_ERROR_MESSAGE = "error_message_string";
    private static final String TAG = "NetworkErrorDialog";

    public static NetworkErrorDialog newInstance(boolean finishActivity) {
        NetworkErrorDialog pcd = new NetworkErrorDialog();
        Bundle args = new Bundle();
        args.putBoolean(FINISH_ACTIVITY, finishActivity);
        pcd.setArguments(args);
        return pcd;
    }

    public NetworkErrorDialog() {
        // Back presses and outside taps don't close it; only the OK button does.
        setCancelable(false);
    }

    /**
     * Returns this so it can be chained after newInstance; it creates the bundle only if none is
     * set yet.
     */
    public NetworkErrorDialog setNoNetworkErrorMessage(@StringRes int msg) {
        Bundle args = getArguments();
        if(args == null) {
            args = new Bundle();
            setArguments(args);
        }

        args.putInt(KEY_ERROR_MESSAGE, msg);
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.dialog_network_error_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        // A live connection gets the general error message; the stored custom message is used only
        // when offline, falling back to the download message when none was set.
        if(isConnected) {
            builder.setMessage(R.string.dialog_network_error_message);
        }
        else {
            if (getArguments() == null) {
                builder.setMessage(R.string.dialog_no_network_to_download_error_message);
            }
            else {
                builder.setMessage(getArguments().getInt(KEY_ERROR_MESSAGE, R.string.dialog_no_network_to_download_error_message));
            }
        }

        // An activity implementing NetworkErrorCallback may alter the builder after the defaults
        // above are set and before the dialog is created.
        if (requireActivity() instanceof NetworkErrorCallback) {
            ((NetworkErrorCallback) requireActivity()).setupDialog(builder);
        }

        return builder.create();
    }

    public interface NetworkErrorCallback {
        void setupDialog(MaterialAlertDialogBuilder builder);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        Activity attachedActivity = getActivity();

        // The flag is checked on every dismissal, so a dialog made with newInstance(true) ends its
        // activity whenever one is still attached.
        if (getArguments() != null && getArguments().getBoolean(FINISH_ACTIVITY, false)) {
            if (attachedActivity != null) {
                attachedActivity.finish();
            }
        }
    }
}
