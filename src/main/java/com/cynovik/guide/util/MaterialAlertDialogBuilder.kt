/*
 * Exposes an AlertDialog.Builder-style chained API over one MaterialDialog created with the
 * builder. Each setter configures that dialog immediately and returns the builder, so calls can be
 * chained in any order before create or show.
 */
package com.cynovik.guide.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import com.afollestad.materialdialogs.MaterialDialog

class MaterialAlertDialogBuilder(private val context: Context) {
    internal val dialog = MaterialDialog(context)
    fun setTitle(textRes: Int): MaterialAlertDialogBuilder {
        dialog.title(textRes)
        return this
    }

    fun setTitle(text: String): MaterialAlertDialogBuilder {
        dialog.title(text = text)
        return this
    }

    fun setMessage(textRes: Int): MaterialAlertDialogBuilder {
        dialog.message(textRes)
        return this
    }

    fun setMessage(text: CharSequence): MaterialAlertDialogBuilder {
        dialog.message(text = text)
        return this
    }

    fun setMessage(
        text: CharSequence?,
        onLinkClick: ((String) -> Unit)?
    ): MaterialAlertDialogBuilder {
        // Treats the message text as HTML and passes the link-tap callback on to the library.
        dialog.message(text = text) {
            html(onLinkClick)
        }
        return this
    }

    fun setPositiveButton(
        textRes: Int,
        listener: DialogInterface.OnClickListener?
    ): MaterialAlertDialogBuilder {
        // Adapts the library's click lambda to the DialogInterface listener, which receives the
        // dialog itself and BUTTON_POSITIVE; with a null listener the button is still added.
        dialog.positiveButton(textRes) {
            listener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
        }
        return this
    }

    fun setNegativeButton(
        textRes: Int,
        listener: DialogInterface.OnClickListener?
    ): MaterialAlertDialogBuilder {
        dialog.negativeButton(textRes) {
            listener?.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
        }
        return this
    }

    fun setNeutralButton(
        textRes: Int,
        listener: DialogInterface.OnClickListener?
    ): MaterialAlertDialogBuilder {
        dialog.neutralButton(textRes) {
            listener?.onClick(dialog, DialogInterface.BUTTON_NEUTRAL)
        }
        return this
    }

    fun setCancelOnTouchOutside(cancelOnTouchOutside: Boolean): MaterialAlertDialogBuilder {
        dialog.cancelOnTouchOutside(cancelOnTouchOutside)
        return this
    }

    /**
     * Returns the same instance the setters configured, without showing it.
     */
    fun create(): Dialog {
        return dialog
    }

    fun show() {
        dialog.show()
    }
}
