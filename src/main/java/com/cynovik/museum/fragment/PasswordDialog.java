/*
 * Prompts for a password in an alert dialog with a single text field and checks the entry against
 * a fixed string when OK is pressed. On a match, the host activity is told through
 * PasswordCallback if it implements that interface; otherwise ConfigActivity is started. A wrong
 * entry shows a short toast, and Cancel just closes the dialog.
 */
package com.cynovik.museum.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cynovik.guide.R;
import com.cynovik.museum.ConfigActivity;

public final class PasswordDialog extends DialogFragment {

    /**
     * Host activities implement this to take over what happens after a correct password, in place
     * of the default launch of ConfigActivity.
     */
    public interface PasswordCallback {
        void onPasswordValid();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText password = new EditText(getActivity());
        return new AlertDialog.Builder(getActivity())
                .setTitle("Password")
                .setView(password)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The comparison is exact and case-sensitive, with no trimming of spaces.
                        if ("2009".equals(password.getText().toString())) {
                            if (requireActivity() instanceof PasswordCallback) {
                                ((PasswordCallback) requireActivity()).onPasswordValid();
                            } else {
                                startActivity(new Intent(getActivity(), ConfigActivity.class));
                            }
                        } else {
                            Toast.makeText(getActivity(), "Wrong Password", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .create();
    }

}
