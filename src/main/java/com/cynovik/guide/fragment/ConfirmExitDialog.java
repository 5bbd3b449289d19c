/*
 * Shows a yes/no dialog whose title comes from the fragment arguments, defaulting to exit_confirm.
 * Choosing yes finishes the host activity, and choosing no only closes the dialog.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ConfirmExitDialog extends DialogFragment {

    private static final String ARG_TITLE = "arg_title";

    /**
     * Puts the title string resource id into the arguments, creating the bundle if there is none,
     * and returns this so it can be chained before show.
     */
    public ConfirmExitDialog setTitle(int title) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putInt(ARG_TITLE, title);
        return this;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog dialog = new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());
        Bundle args = getArguments();
        // The default title applies both when there are no arguments and when the title key is
        // missing.
        dialog.title(args != null ? args.getInt(ARG_TITLE, R.string.exit_confirm) : R.string.exit_confirm, null);
        // Finishes the hosting activity rather than just closing the dialog.
        dialog.positiveButton(R.string.yes, null, new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog dialog) {
                getActivity().finish();
                return null;
            }
        });
        // A null callback means no just dismisses the dialog.
        dialog.negativeButton(R.string.no, null, null);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }
}
