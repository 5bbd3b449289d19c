/*
 * Keeps RedeemFragment.showQRCode behind the CAMERA runtime permission. If the permission is held,
 * showQRCode is called at once; otherwise it is requested with a fixed request code. The fragment
 * forwards its permission results here, and only a result for that code with every permission
 * granted enters scanner mode. A denial leaves the fragment in typing mode.
 */
package com.cynovik.guide.fragment;

import android.Manifest;

import androidx.annotation.NonNull;

import permissions.dispatcher.PermissionUtils;

final class RedeemFragmentPermissionsDispatcher {
    /**
     * Used to match the permission result to this request in onRequestPermissionsResult.
     */
    private static final int REQUEST_SHOWQRCODE = 10;

    private static final String[] PERMISSION_SHOWQRCODE = new String[]{Manifest.permission.CAMERA};

    private RedeemFragmentPermissionsDispatcher() {
    }

    static void showQRCodeWithPermissionCheck(@NonNull RedeemFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_SHOWQRCODE)) {
            target.showQRCode();
        } else {
            target.requestPermissions(PERMISSION_SHOWQRCODE, REQUEST_SHOWQRCODE);
        }
    }

    static void onRequestPermissionsResult(@NonNull RedeemFragment target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWQRCODE:
                // Every entry must be granted; a denial or an empty result does nothing.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showQRCode();
                }
                break;
            default:
                break;
        }
    }
}
