/*
 * Asks the player for a nickname, and optionally an email, in a non-cancelable MaterialDialog,
 * then reports the choice to the host. The host context must implement NicknameCallback, which
 * supplies prefilled values, the disclaimer, and the flags deciding whether email is asked,
 * whether the nickname is editable and whether a solo button appears. OK and solo both go through
 * onNicknameEntered, which dismisses only when the nickname is not blank.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.commons.lang3.StringUtils;

public final class NicknameDialog extends DialogFragment {
    private NicknameCallback mCallback;

    public NicknameDialog() {
        super();
        setCancelable(false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the host context doesn't implement
        // NicknameCallback; every later method relies on mCallback being set here.
        mCallback = (NicknameCallback) context;
    }

    public interface NicknameCallback {
        @Nullable String getNickName();
        @Nullable String getEmail();
        void onEnterNickName(NicknameDialog dialog, String nickName, String email, boolean solo);
        void onCancel(NicknameDialog dialog);
        boolean canPlaySolo();
        boolean shouldAskForEmail();
        boolean shouldDisableNickname();
        String getDisclaimer(NicknameDialog dialog);
    }

    private CharSequence getMessage() {
        String message = getString(mCallback.shouldAskForEmail() ? R.string.enter_name_and_email : R.string.dialog_title_enter_name);
        // The disclaimer is appended on a new line only when email is requested and the disclaimer
        // is not blank.
        return (mCallback.shouldAskForEmail() && StringUtils.isNotBlank(mCallback.getDisclaimer(this))) ? message + "\n" + mCallback.getDisclaimer(this) : message;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog dlg = new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());
        LinearLayout layout = (LinearLayout) LayoutInflater.from(requireContext()).inflate(R.layout.layout_nickname, null, false);

        TextView textView = layout.findViewById(R.id.message);
        textView.setText(getMessage());

        final EditText nicknameText = layout.findViewById(R.id.nickname);
        nicknameText.setText(mCallback.getNickName());

        if (mCallback.shouldDisableNickname()) {
            nicknameText.setEnabled(false);
        }

        final EditText emailText = layout.findViewById(R.id.email);
        // The email field is shown only on request; otherwise its visibility stays as the layout
        // defines it.
        if (mCallback.shouldAskForEmail()) {
            emailText.setVisibility(View.VISIBLE);
            emailText.setText(mCallback.getEmail());
        }

        // With auto-dismiss off, a tap on OK with a blank nickname leaves the dialog open; each
        // handler dismisses explicitly.
        dlg.setAutoDismissEnabled$core(false);

        DialogCustomViewExtKt.customView(dlg, 0, layout, false, false, false, false);
        MaterialDialog actions = dlg.negativeButton(R.string.cancel, null, new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                // The host is told before the dialog closes.
                mCallback.onCancel(NicknameDialog.this);
                materialDialog.dismiss();

                return null;
            }
        });

        // Solo needs both the build flag and the host's canPlaySolo.
        if (BuildConfig.ENABLE_PLAY_SOLO && mCallback.canPlaySolo()) {
            actions = actions.neutralButton(R.string.play_game_solo, null, new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog materialDialog) {
                    onNicknameEntered(nicknameText, emailText, true, materialDialog);
                    return null;
                }
            });
        }

        actions.positiveButton(R.string.ok, null, new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                onNicknameEntered(nicknameText, emailText, false, materialDialog);
                return null;
            }
        });

        return dlg;
    }

    /**
     * A blank or whitespace-only nickname reports nothing and keeps the dialog up. The email text
     * is read even when its field is hidden, so the host receives that field's text rather than
     * null.
     */
    private void onNicknameEntered(TextView nicknameText, TextView emailText, boolean solo, MaterialDialog materialDialog) {
        String nickname = nicknameText.getText().toString();
        String email = null;
        if (emailText != null) {
            email = emailText.getText().toString();
        }

        if (StringUtils.isNotBlank(nickname)) {
            mCallback.onEnterNickName(NicknameDialog.this, nickname, email, solo);
            materialDialog.dismiss();
        }
    }
}
