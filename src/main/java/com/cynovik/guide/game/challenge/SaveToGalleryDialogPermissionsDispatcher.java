/*
 * Guards the gallery save of UploadPicture.SaveToGalleryDialog with the storage write permission.
 * The check method saves at once when allowed and otherwise requests the permission with code 11.
 * The dialog must pass its permission result to onRequestPermissionsResult to finish the save.
 */
package com.cynovik.guide.game.challenge;

import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class SaveToGalleryDialogPermissionsDispatcher {
    private static final int REQUEST_SAVECOUPONIMAGE = 11;

    private static final String[] PERMISSION_SAVECOUPONIMAGE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private SaveToGalleryDialogPermissionsDispatcher() {
    }

    static void saveCouponImageWithPermissionCheck(UploadPicture.SaveToGalleryDialog target) {
        FragmentActivity targetActivity = target.requireActivity();
        // No storage permission is needed (nor granted) for the gallery from Android 10 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || PermissionUtils.hasSelfPermissions(targetActivity, PERMISSION_SAVECOUPONIMAGE)) {
            target.saveCouponImage();
        } else {
            target.requestPermissions(PERMISSION_SAVECOUPONIMAGE, REQUEST_SAVECOUPONIMAGE);
        }
    }

    static void onRequestPermissionsResult(UploadPicture.SaveToGalleryDialog target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVECOUPONIMAGE:
                // The save runs only when the grant results verify as granted; a denial does
                // nothing, and results for other request codes are ignored.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.saveCouponImage();
                }
                break;
            default:
                break;
        }
    }
}
