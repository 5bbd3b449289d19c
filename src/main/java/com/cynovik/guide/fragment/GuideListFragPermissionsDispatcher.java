/*
 * Runs GuideListFrag.getLastLocation only once both the coarse and fine location permissions are
 * held. When they are missing, it requests them with code 1; the fragment passes back the result,
 * and getLastLocation runs if the grants verify.
 */
package com.cynovik.guide.fragment;

import permissions.dispatcher.PermissionUtils;

final class GuideListFragPermissionsDispatcher {
  private static final int REQUEST_GETLASTLOCATION = 1;

  private static final String[] PERMISSION_GETLASTLOCATION = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

  private GuideListFragPermissionsDispatcher() {
  }

  static void getLastLocationWithPermissionCheck(GuideListFrag target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_GETLASTLOCATION)) {
      target.getLastLocation();
    } else {
      target.requestPermissions(PERMISSION_GETLASTLOCATION, REQUEST_GETLASTLOCATION);
    }
  }

  static void onRequestPermissionsResult(GuideListFrag target, int requestCode, int[] grantResults) {
    // Results for any other request code are ignored.
    switch (requestCode) {
      case REQUEST_GETLASTLOCATION:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.getLastLocation();
      }
      break;
      default:
      break;
    }
  }
}
