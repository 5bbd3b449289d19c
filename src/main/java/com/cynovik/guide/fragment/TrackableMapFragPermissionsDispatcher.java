/*
 * Runs two location-dependent actions of TrackableMapFrag, checkLocationSettings and
 * onLocateMeClickInternal, only once both coarse and fine location permissions are held. Each
 * WithPermissionCheck entry point runs its action at once when the permissions are already
 * granted. Otherwise it either gives the fragment a PermissionRequest so it can show a rationale,
 * or asks the system directly under its own request code. The fragment must pass its permission
 * results to onRequestPermissionsResult, which uses the request code to resume the matching action
 * or to report a denial.
 */
package com.cynovik.guide.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class TrackableMapFragPermissionsDispatcher {

  /**
   * Each request code tells onRequestPermissionsResult which action to resume; the two codes must
   * differ from each other and from any other request code the fragment uses.
   */
  private static final int REQUEST_CHECKLOCATIONSETTINGS = 15;

  private static final int REQUEST_ONLOCATEMECLICKINTERNAL = 16;

  /**
   * hasSelfPermissions needs every listed permission, so holding only the coarse one still leads
   * to a request.
   */
  private static final String[] PERMISSION_CHECKLOCATIONSETTINGS = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

  private static final String[] PERMISSION_ONLOCATEMECLICKINTERNAL = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

  private TrackableMapFragPermissionsDispatcher() {
  }

  static void checkLocationSettingsWithPermissionCheck(TrackableMapFrag target) {
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_CHECKLOCATIONSETTINGS)) {
      target.checkLocationSettings();
    } else {
      // The rationale branch hands control to the fragment, which later calls proceed or cancel on
      // the request object; no system dialog is shown until proceed.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKLOCATIONSETTINGS)) {
        target.showRationaleForLocation(new TrackableMapFragCheckLocationSettingsPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_CHECKLOCATIONSETTINGS, REQUEST_CHECKLOCATIONSETTINGS);
      }
    }
  }

  static void onLocateMeClickInternalWithPermissionCheck(TrackableMapFrag target) {
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_ONLOCATEMECLICKINTERNAL)) {
      target.onLocateMeClickInternal();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATEMECLICKINTERNAL)) {
        target.showRationaleForLocation(new TrackableMapFragOnLocateMeClickInternalPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_ONLOCATEMECLICKINTERNAL, REQUEST_ONLOCATEMECLICKINTERNAL);
      }
    }
  }

  /**
   * Codes other than the two above reach default and are ignored, so results for unrelated
   * requests pass through untouched.
   */
  static void onRequestPermissionsResult(TrackableMapFrag target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CHECKLOCATIONSETTINGS:
      // Every grant result must be granted; if either location permission is refused, the denial
      // branch runs.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.checkLocationSettings();
      } else {
        // After a refusal, a false rationale flag means the system will no longer prompt (never
        // ask again), while true means an ordinary denial that may be asked again.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKLOCATIONSETTINGS)) {
          target.onLocationPermissionNeverAskAgain();
        } else {
          target.onLocationPermissionDenied();
        }
      }
      break;
      case REQUEST_ONLOCATEMECLICKINTERNAL:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.onLocateMeClickInternal();
      } else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATEMECLICKINTERNAL)) {
          target.onLocationPermissionNeverAskAgain();
        } else {
          target.onLocationPermissionDenied();
        }
      }
      break;
      default:
      break;
    }
  }

  private static final class TrackableMapFragCheckLocationSettingsPermissionRequest implements PermissionRequest {
    /**
     * The weak reference keeps a pending rationale from holding a detached fragment alive; if the
     * fragment has been collected, proceed and cancel return without doing anything.
     */
    private final WeakReference<TrackableMapFrag> weakTarget;

    private TrackableMapFragCheckLocationSettingsPermissionRequest(TrackableMapFrag target) {
      this.weakTarget = new WeakReference<TrackableMapFrag>(target);
    }

    @Override
    public void proceed() {
      TrackableMapFrag target = weakTarget.get();
      if (target == null) return;
      // Reusing REQUEST_CHECKLOCATIONSETTINGS routes the result back into the matching case of
      // onRequestPermissionsResult.
      target.requestPermissions(PERMISSION_CHECKLOCATIONSETTINGS, REQUEST_CHECKLOCATIONSETTINGS);
    }

    @Override
    public void cancel() {
      TrackableMapFrag target = weakTarget.get();
      if (target == null) return;
      // Cancelling the rationale is reported as an ordinary denial, never as never-ask-again.
      target.onLocationPermissionDenied();
    }
  }

  /**
   * Same as the class above but for the locate-me action; only the permission array and request
   * code differ.
   */
  private static final class TrackableMapFragOnLocateMeClickInternalPermissionRequest implements PermissionRequest {
    private final WeakReference<TrackableMapFrag> weakTarget;

    private TrackableMapFragOnLocateMeClickInternalPermissionRequest(TrackableMapFrag target) {
      this.weakTarget = new WeakReference<TrackableMapFrag>(target);
    }

    @Override
    public void proceed() {
      TrackableMapFrag target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_ONLOCATEMECLICKINTERNAL, REQUEST_ONLOCATEMECLICKINTERNAL);
    }

    @Override
    public void cancel() {
      TrackableMapFrag target = weakTarget.get();
      if (target == null) return;
      target.onLocationPermissionDenied();
    }
  }
}
