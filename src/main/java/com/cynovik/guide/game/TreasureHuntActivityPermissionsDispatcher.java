/*
 * Routes the treasure hunt activity's three location permission flows through a check, an optional
 * rationale step, a system request and a result callback. Each flow first checks whether every
 * permission in its set is held and, if so, calls the activity's matching method at once;
 * otherwise it asks the system under its own request code. The activity must pass its permission
 * result back into onRequestPermissionsResult, which uses that code to pick the flow's granted,
 * never-ask or denied handler. Rationale prompts receive a PermissionRequest that holds the
 * activity weakly, so a late proceed or cancel does nothing once the activity is gone.
 */
package com.cynovik.guide.game;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class TreasureHuntActivityPermissionsDispatcher {
  /**
   * The codes 17, 18 and 19 are how onRequestPermissionsResult tells the flows apart, so they must
   * stay distinct from each other and from any other request codes the activity uses.
   */
  private static final int REQUEST_REQUESTLOCATIONPERMISSION = 17;

  private TreasureHuntActivityPermissionsDispatcher() {
  }

  /**
   * hasSelfPermissions and verifyPermissions treat the set as all-or-nothing, so one missing entry
   * sends the flow to the request path.
   */
  private static final String[] PERMISSION_REQUESTLOCATIONPERMISSION = new String[]{"android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private static final int REQUEST_REQUESTLOCATIONPERMISSIONSDK31 = 18;

  private static final String[] PERMISSION_REQUESTLOCATIONPERMISSIONSDK31 = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private static final int REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT = 19;

  private static final String[] PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  /**
   * This flow has no rationale step, and a denial always reaches onPermissionDeniedForLocation
   * whether or not the user chose never to be asked again.
   */
  static void requestLocationPermissionWithoutBtWithPermissionCheck(
      @NonNull TreasureHuntActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT)) {
      target.requestLocationPermissionWithoutBt();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT, REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT);
    }
  }

  static void requestLocationPermissionSdk31WithPermissionCheck(
      @NonNull TreasureHuntActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31)) {
      target.requestLocationPermissionSdk31();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31)) {
      target.showRationaleLocationPermissionSdk31(new TreasureHuntActivityRequestLocationPermissionSdk31PermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31, REQUEST_REQUESTLOCATIONPERMISSIONSDK31);
    }
  }

  static void requestLocationPermissionWithPermissionCheck(@NonNull TreasureHuntActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
      target.requestLocationPermission();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
      target.showRationaleGPSNormal(new TreasureHuntActivityRequestLocationPermissionPermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION, REQUEST_REQUESTLOCATIONPERMISSION);
    }
  }

  /**
   * grantResults must come from the same callback as requestCode, because only its values are
   * checked, not which permissions they belong to.
   */
  static void onRequestPermissionsResult(@NonNull TreasureHuntActivity target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_REQUESTLOCATIONPERMISSION:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.requestLocationPermission();
      } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
        target.onNeverAskGPSNormal();
      } else {
        target.onPermissionDeniedNormal();
      }
      break;
      case REQUEST_REQUESTLOCATIONPERMISSIONSDK31:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.requestLocationPermissionSdk31();
      } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31)) {
        target.showNeverAskLocationPermissionSdk31();
      } else {
        target.showDeniedLocationPermissionSdk31();
      }
      break;
      case REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.requestLocationPermissionWithoutBt();
      } else  {
        target.onPermissionDeniedForLocation();
      }
      break;
      // Unknown codes are ignored, letting the activity forward every permission result here
      // unfiltered.
      default:
      break;
    }
  }

  /**
   * Proceed reissues the request under code 17, so the answer lands in the first case of
   * onRequestPermissionsResult; cancel reports the same plain denial as that case.
   */
  private static final class TreasureHuntActivityRequestLocationPermissionPermissionRequest implements PermissionRequest {
    private final WeakReference<TreasureHuntActivity> weakTarget;

    private TreasureHuntActivityRequestLocationPermissionPermissionRequest(@NonNull TreasureHuntActivity target) {
      this.weakTarget = new WeakReference<TreasureHuntActivity>(target);
    }

    @Override
    public void proceed() {
      TreasureHuntActivity target = weakTarget.get();
      // The weak reference is cleared if the activity has been collected, so the call is dropped
      // rather than touching a dead activity.
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION, REQUEST_REQUESTLOCATIONPERMISSION);
    }

    @Override
    public void cancel() {
      TreasureHuntActivity target = weakTarget.get();
      if (target == null) return;
      target.onPermissionDeniedNormal();
    }
  }

  /**
   * Same pattern as the first request class, bound to code 18 and its permission set; cancel
   * reports a plain denial through showDeniedLocationPermissionSdk31.
   */
  private static final class TreasureHuntActivityRequestLocationPermissionSdk31PermissionRequest implements PermissionRequest {
    private final WeakReference<TreasureHuntActivity> weakTarget;

    private TreasureHuntActivityRequestLocationPermissionSdk31PermissionRequest(@NonNull TreasureHuntActivity target) {
      this.weakTarget = new WeakReference<TreasureHuntActivity>(target);
    }

    @Override
    public void proceed() {
      TreasureHuntActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31, REQUEST_REQUESTLOCATIONPERMISSIONSDK31);
    }

    @Override
    public void cancel() {
      TreasureHuntActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedLocationPermissionSdk31();
    }
  }
}
