/*
 * Runs the camera, video and gallery actions of HTMLChallenge only once the needed runtime
 * permissions are held, and requests them otherwise. Each action has its own request code and
 * permission set. onRequestPermissionsResult maps the returned code back to its action and runs it
 * when every permission was granted.
 */
package com.cynovik.guide.game.challenge;

import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class HTMLChallengePermissionsDispatcher {
    /**
     * Request codes 5, 6 and 7 must stay distinct so each result reaches its own action.
     */
    private static final int REQUEST_OPENCAMERA = 5;

    private static final String[] PERMISSION_OPENCAMERA = new String[] {"android.permission.CAMERA"};

    private static final int REQUEST_RECORDVIDEO = 6;

    /**
     * Video capture needs microphone access as well as the camera.
     */
    private static final String[] PERMISSION_RECORDVIDEO = new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

    private static final int REQUEST_SAVEIMAGETOGALLERY = 7;

    private static final String[] PERMISSION_SAVEIMAGETOGALLERY = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private HTMLChallengePermissionsDispatcher() {
    }

    static void saveImageToGalleryWithPermissionCheck(HTMLChallenge target) {
        FragmentActivity activity = target.requireActivity();
        // No storage permission is needed (nor granted) for the gallery from Android 10 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || PermissionUtils.hasSelfPermissions(activity, PERMISSION_SAVEIMAGETOGALLERY)) {
            target.saveImageToGallery();
        } else {
            target.requestPermissions(PERMISSION_SAVEIMAGETOGALLERY, REQUEST_SAVEIMAGETOGALLERY);
        }
    }

    static void openCameraWithPermissionCheck(HTMLChallenge target) {
        FragmentActivity activity = target.requireActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_OPENCAMERA)) {
            target.openCamera();
        } else {
            target.requestPermissions(PERMISSION_OPENCAMERA, REQUEST_OPENCAMERA);
        }
    }

    static void recordVideoWithPermissionCheck(HTMLChallenge target) {
        FragmentActivity activity = target.requireActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_RECORDVIDEO)) {
            target.recordVideo();
        } else {
            target.requestPermissions(PERMISSION_RECORDVIDEO, REQUEST_RECORDVIDEO);
        }
    }

    static void onRequestPermissionsResult(HTMLChallenge target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_OPENCAMERA:
                // verifyPermissions requires every entry to be granted, so a partial grant counts
                // as a denial.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.openCamera();
                } else {
                    // No rationale after a denial is treated as never ask again, which leads to
                    // the settings dialog; otherwise the plain explanation dialog is shown.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OPENCAMERA)) {
                        target.onNeverAskAgain();
                    } else {
                        target.onPermissionDenied();
                    }
                }
                break;
            case REQUEST_RECORDVIDEO:
                // A denied video or gallery request does nothing, and the page gets no callback.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.recordVideo();
                }
                break;
            case REQUEST_SAVEIMAGETOGALLERY:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.saveImageToGallery();
                }
                break;
            default:
                break;
        }
    }
}
