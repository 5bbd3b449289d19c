/*
 * Shows a dialog that cannot be dismissed by back press or outside touch and asks for a numeric
 * tag, prefilled from the host's current tag. The host context must implement EnterTagCallback,
 * because onAttach casts it and onCreateDialog reads getTag from it. The positive button's builder
 * listener does nothing; onStart replaces that button's click handler so that the dialog closes
 * only after a valid int has been passed to onEnterTag. The negative button reports onCancel and
 * lets AlertDialog dismiss as usual.
 */
package com.cynovik.museum.uwb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cynovik.guide.R;

import org.apache.commons.lang3.StringUtils;

public final class EnterTagDialog extends DialogFragment {
  private EnterTagCallback mCallback;
  private EditText mTagInput;

  public EnterTagDialog() {
    setCancelable(false);
  }

  @Override public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // Throws ClassCastException if the host does not implement EnterTagCallback.
    mCallback = (EnterTagCallback) context;
  }

  @Override public void onStart() {
    super.onStart();

    // super.onStart() has shown the dialog, so its buttons exist here; setting the Button's own
    // listener bypasses AlertDialog's automatic dismiss on click.
    final AlertDialog d = (AlertDialog) getDialog();
    if (d != null) {
      Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
      positiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String text = mTagInput.getText().toString();
          // Only non-empty, all-digit text is accepted, so an empty field or a minus sign keeps
          // the dialog open. A digit string too long for an int keeps it open as well.
          if (StringUtils.isNotEmpty(text) && StringUtils.isNumeric(text)) {
            int tag;
            try {
              tag = Integer.parseInt(text);
            } catch (NumberFormatException e) {
              return;
            }
            // The callback runs before dismiss, while the dialog is still showing.
            mCallback.onEnterTag(EnterTagDialog.this, tag);
            d.dismiss();
          }
        }
      });
    }
  }

  @NonNull
  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    mTagInput = new EditText(getActivity());
    mTagInput.setText(String.valueOf(mCallback.getTag()));
    mTagInput.setGravity(Gravity.CENTER_HORIZONTAL);
    // A number-only keyboard narrows input, but the click handler still checks the text before
    // accepting it.
    mTagInput.setInputType(InputType.TYPE_CLASS_NUMBER);

    builder.setTitle(R.string.dialog_title_location_tag)
        .setMessage(R.string.dialog_message_location_tag)
        .setView(mTagInput)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mCallback.onCancel(EnterTagDialog.this);
          }
        })
        .setPositiveButton(R.string.use, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // nothing to do, do not dismiss dialog, handle in onStart()
          }
        });

    return builder.create();
  }

  @Override public void onDismiss(@NonNull DialogInterface dialog) {
    super.onDismiss(dialog);
    // Drops the EditText reference once the dialog closes; onCreateDialog builds a fresh one.
    mTagInput = null;
  }

  public interface EnterTagCallback {
    int getTag();
    void onEnterTag(EnterTagDialog dialog, int tag);
    void onCancel(EnterTagDialog dialog);
  }
}
