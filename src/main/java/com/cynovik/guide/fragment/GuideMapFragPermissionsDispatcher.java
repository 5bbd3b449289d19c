/*
 * Checks for coarse and fine location permission for GuideMapFrag and calls enableMyLocation when
 * both are held, or when a later request result grants them.
 */
package com.cynovik.guide.fragment;

import androidx.annotation.NonNull;

import permissions.dispatcher.PermissionUtils;

final class GuideMapFragPermissionsDispatcher {

    private GuideMapFragPermissionsDispatcher() {
    }

    static void enableMyLocationWithPermissionCheck(@NonNull GuideMapFrag target) {
        // Both permissions in the array must be held.
        if (PermissionUtils.hasSelfPermissions(target.requireActivity() , PERMISSION_ENABLEMYLOCATION)) {
            target.enableMyLocation();
        } else {
            target.requestPermissions(PERMISSION_ENABLEMYLOCATION, REQUEST_ENABLEMYLOCATION);
        }
    }

    static void onRequestPermissionsResult(@NonNull GuideMapFrag target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Request code 4 ties the result to this request; any other code is ignored.
            case REQUEST_ENABLEMYLOCATION:
                // If the permission is denied, nothing happens and the location layer stays off.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.enableMyLocation();
                }
                break;
        }
    }

    private static final int REQUEST_ENABLEMYLOCATION = 4;

    private static final String[] PERMISSION_ENABLEMYLOCATION = new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};

}
