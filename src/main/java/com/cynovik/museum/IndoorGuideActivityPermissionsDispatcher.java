/*
 * Wraps IndoorGuideActivity.changeToQrcode in a camera permission check. It runs at once when the
 * permission is already held; otherwise the system dialog is shown, and
 * onRequestPermissionsResult, to which the activity forwards its results, runs it after a grant.
 */
package com.cynovik.museum;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Asks for the camera before the QR code panel opens, and routes the result back to
 * IndoorGuideActivity.
 */
final class IndoorGuideActivityPermissionsDispatcher {
  /**
   * The code matched in onRequestPermissionsResult; results carrying any other code are ignored.
   */
  private static final int REQUEST_CHANGETOQRCODE = 8;

  private static final String[] PERMISSION_CHANGETOQRCODE = new String[] {"android.permission.CAMERA"};

  private IndoorGuideActivityPermissionsDispatcher() {
  }

  static void changeToQrcodeWithPermissionCheck(@NonNull IndoorGuideActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHANGETOQRCODE)) {
      target.changeToQrcode();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_CHANGETOQRCODE, REQUEST_CHANGETOQRCODE);
    }
  }

  /**
   * A denial, or an unknown request code, does nothing.
   */
  static void onRequestPermissionsResult(@NonNull IndoorGuideActivity target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CHANGETOQRCODE:
      // changeToQrcode runs only when the results report the camera as granted.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.changeToQrcode();
      }
      break;
      default:
      break;
    }
  }
}
