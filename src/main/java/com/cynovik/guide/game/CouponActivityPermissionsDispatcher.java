package com.cynovik.guide.game;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Routes the storage permission request for saving coupon images and its result back to
 * CouponActivity.
 */
final class CouponActivityPermissionsDispatcher {
  private static final String[] PERMISSION_SAVECOUPONIMAGE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * The request code must match the case in onRequestPermissionsResult, or the result is ignored.
   */
  private static final int REQUEST_SAVECOUPONIMAGE = 0;

  private CouponActivityPermissionsDispatcher() {
  }

  static void saveCouponImageWithPermissionCheck(@NonNull CouponActivity target) {
    // The gallery takes images without a storage permission from Android 10 on, and from 13 on
    // that permission is never granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVECOUPONIMAGE)) {
      target.saveCouponImage();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SAVECOUPONIMAGE, REQUEST_SAVECOUPONIMAGE);
    }
  }

  static void onRequestPermissionsResult(@NonNull CouponActivity target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SAVECOUPONIMAGE:
      // A plain denial does nothing, so the user can try again.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.saveCouponImage();
      } else {
        // Never ask again is selected, or device policy prohibits the app from having that permission.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVECOUPONIMAGE)) {
          target.onNeverAskSaveCouponImage();
        }
      }
      break;
      default:
      break;
    }
  }
}
