/*
 * Builds the three dialogs used in the location-permission flow, exposed as @JvmStatic companion
 * functions so Java callers can call them directly. showRationale hands the user's choice back to
 * a PermissionsDispatcher PermissionRequest. showNeverAskAgain offers a route to the system
 * app-details screen, where the permission can still be granted. showPermissionDenied only informs
 * and dismisses.
 */
package com.cynovik.guide.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.afollestad.materialdialogs.MaterialDialog
import com.cynovik.guide.R
import com.cynovik.sdk.core.LfyMaster
import permissions.dispatcher.PermissionRequest

class LocationPermissionUtil {
  companion object {
    @JvmStatic
    fun showNeverAskAgain(activity: Activity) {
      val dialog = MaterialDialog(activity)
      dialog.title(R.string.dialog_title_permission_required)
      dialog.message(R.string.dialog_message_location_needed)
      dialog.negativeButton(R.string.not_now) { dialog.dismiss() }
      dialog.positiveButton(R.string.settings) {
        dialog.dismiss()
        // open this app's settings screen
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The settings screen is launched with FLAG_ACTIVITY_NEW_TASK, which starts it in a
        // separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The app-details screen opens for the package name returned by
        // LfyMaster.getInstance().packageName, not for one taken from the activity.
        val uri = Uri.fromParts("package", LfyMaster.getInstance().packageName, null)
        intent.data = uri
        activity.startActivity(intent)
      }
      dialog.show()
    }

    @JvmStatic
    fun showRationale(context: Context, request: PermissionRequest) {
      val dialog = MaterialDialog(context)
      dialog.message(R.string.permission_location_rationale)
      // With PermissionsDispatcher, proceed goes on to the real system permission request, and
      // cancel routes the flow to its denied handling.
      dialog.positiveButton(R.string.ok) { request.proceed() }
      dialog.negativeButton(R.string.not_now) { request.cancel() }
      // A tap outside the dialog does not dismiss it, so the user answers through the two buttons.
      dialog.cancelOnTouchOutside(false)
      dialog.show()
    }

    @JvmStatic
    fun showPermissionDenied(context: Context) {
      val dialog = MaterialDialog(context)
      dialog.title(R.string.dialog_title_permission_required)
      dialog.message(R.string.dialog_message_location_needed)
      dialog.positiveButton(R.string.ok) { dialog.dismiss() }
      dialog.show()
    }
  }
}
