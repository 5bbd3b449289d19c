/*
 * Shows a dialog where the user types an app id, which the SDK's game manager then checks. On
 * success the id is stored through GuideApp.switchApp and the process kills itself after two
 * seconds. While the check runs, both action buttons are disabled, and they are re-enabled only if
 * it fails. A neutral button switches back to the default id when another id is active, and a
 * non-blank prefill starts the check at once.
 */
package com.cynovik.guide.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Process
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.input
import com.cynovik.guide.GuideApp
import com.cynovik.guide.R
import com.cynovik.sdk.core.LfyMaster
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("CheckResult")
fun showSwitchAppDialog(context: Context, prefill: String? = null) {
    val dialog = MaterialDialog(context).apply {
        title(R.string.dialog_title_switch_app)
        message(R.string.dialog_message_switch_app)
        input(
            hintRes = R.string.dialog_input_hint_app_name,
            prefill = prefill
        ) { _, text ->
            getActionButton(WhichButton.POSITIVE).isEnabled = false
            getActionButton(WhichButton.NEGATIVE).isEnabled = false
            val appId = text.toString().trim()

            LfyMaster.getInstance().gameManager
                .getApp(appId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _, ex ->
                    if (ex != null) {
                        Toast.makeText(
                            context,
                            R.string.toast_message_app_invalid,
                            Toast.LENGTH_LONG
                        ).show()
                        getActionButton(WhichButton.POSITIVE).isEnabled = true
                        getActionButton(WhichButton.NEGATIVE).isEnabled = true
                    } else {
                        GuideApp.switchApp(appId)
                        Toast.makeText(
                            context,
                            R.string.toast_message_app_restart,
                            Toast.LENGTH_LONG
                        ).show()
                        // The delay leaves the restart toast on screen before the process ends.
                        GlobalScope.launch {
                            delay(2000L)
                            Process.killProcess(Process.myPid())
                        }
                    }
                }
        }

        positiveButton(R.string.dialog_btn_fetch)
        negativeButton(R.string.cancel) {
            dismiss()
        }
        if (GuideApp.getAppId() != "thingvellir") {
            neutralButton(R.string.dialog_btn_reset) {
                GuideApp.switchApp("thingvellir")
                Toast.makeText(context, R.string.toast_message_app_restart, Toast.LENGTH_LONG)
                    .show()
                GlobalScope.launch {
                    delay(2000L)
                    Process.killProcess(Process.myPid())
                }
            }
        }
        // Without this the positive button would close the dialog before the asynchronous check
        // returns.
        noAutoDismiss()
        cancelOnTouchOutside(false)
    }
    dialog.show()
    // Clicking positive right after show sends the prefilled text through the input callback with
    // no user action.
    if (!prefill.isNullOrBlank()) {
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
    }
}
