/*
 * Gates GuideListFrag's getLastLocation behind the coarse and fine location permissions.
 * getLastLocationWithPermissionCheck calls it at once when both are held. Otherwise it either
 * hands the fragment a request object so it can show its rationale, or asks the system directly.
 * The fragment must forward its permission result to onRequestPermissionsResult, which runs
 * getLastLocation again only when the results verify as granted.
 */
package com.cynovik.guide.normal;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class GuideListFragPermissionsDispatcher {
  /**
   * Request code the fragment's result callback must carry for onRequestPermissionsResult to act
   * on it.
   */
  private static final int REQUEST_GETLASTLOCATION = 3;

  private static final String[] PERMISSION_GETLASTLOCATION = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

  private GuideListFragPermissionsDispatcher() {
  }

  static void getLastLocationWithPermissionCheck(GuideListFrag target) {
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_GETLASTLOCATION)) {
      target.getLastLocation();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETLASTLOCATION)) {
        target.showRationaleForLocation(new GuideListFragGetLastLocationPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_GETLASTLOCATION, REQUEST_GETLASTLOCATION);
      }
    }
  }

  static void onRequestPermissionsResult(GuideListFrag target, int requestCode,
      int[] grantResults) {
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

  /**
   * Rationale handle given to the fragment: proceed issues the same system request, and cancel
   * does nothing. The fragment is held weakly, so proceed does nothing once the fragment has been
   * collected.
   */
  private static final class GuideListFragGetLastLocationPermissionRequest implements PermissionRequest {
    private final WeakReference<GuideListFrag> weakTarget;

    private GuideListFragGetLastLocationPermissionRequest(GuideListFrag target) {
      this.weakTarget = new WeakReference<GuideListFrag>(target);
    }

    @Override
    public void proceed() {
      GuideListFrag target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_GETLASTLOCATION, REQUEST_GETLASTLOCATION);
    }

    @Override
    public void cancel() {
    }
  }
}
