/*
 * Gives a MaterialDialog list dialog a chainable builder API that takes a platform
 * DialogInterface.OnClickListener. The single dialog is created in the constructor, each setter
 * changes it and returns this, and create returns that same instance rather than a copy.
 */
package com.cynovik.guide.util

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems

/**
 * The return values of MaterialDialog's configuration calls are deliberately ignored.
 */
@SuppressLint("CheckResult")
class ListMaterialDialogBuilder(private val context: Context) {
  private val dialog: MaterialDialog = MaterialDialog(context)

  fun title(titleRes: Int): ListMaterialDialogBuilder {
    dialog.title(titleRes)
    return this
  }

  fun listItems(items: List<CharSequence>, onClick: DialogInterface.OnClickListener): ListMaterialDialogBuilder {
    // The selection handler passes on only the dialog and the item's index and drops the item
    // text.
    dialog.listItems(items = items) { d, index, _ ->
      onClick.onClick(d, index)
    }
    return this
  }

  fun create(): Dialog = dialog

  fun show() {
    dialog.show()
  }
}
