/*
 * Gates WaitGameStartActivity.startGame on location access. It runs startGame directly when both
 * permissions are held, and otherwise requests them and routes the result back.
 */
package com.cynovik.guide.game;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class WaitGameStartActivityPermissionsDispatcher {
  private static final int REQUEST_STARTGAME = 21;

  /**
   * Fine and coarse location are requested together, and all must be granted.
   */
  private static final String[] PERMISSION_STARTGAME = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private WaitGameStartActivityPermissionsDispatcher() {
  }

  static void startGameWithPermissionCheck(WaitGameStartActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTGAME)) {
      target.startGame();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_STARTGAME, REQUEST_STARTGAME);
    }
  }

  static void onRequestPermissionsResult(WaitGameStartActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_STARTGAME:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.startGame();
      } else {
        // A denial with no rationale to show means further prompts are blocked, so the activity
        // offers its settings screen instead.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTGAME)) {
          target.onLocationPermissionNeverAsk();
        } else {
          target.onLocationPermissionDenied();
        }
      }
      break;
      default:
      break;
    }
  }
}
