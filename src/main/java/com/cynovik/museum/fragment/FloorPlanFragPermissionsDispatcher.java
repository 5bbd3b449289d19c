/*
 * Runs one of two Bluetooth dialog methods on a FloorPlanFrag only once a set of runtime
 * permissions is held. One set uses BLUETOOTH and BLUETOOTH_ADMIN, the other BLUETOOTH_SCAN and
 * BLUETOOTH_CONNECT, and both add coarse and fine location. Each WithPermissionCheck method calls
 * its dialog at once when every permission in its set is granted; otherwise it asks the fragment
 * to request them under its own request code. The fragment must forward its permission result to
 * onRequestPermissionsResult, which maps the code back and shows the dialog only if all
 * permissions were granted; a denial does nothing.
 */
package com.cynovik.museum.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class FloorPlanFragPermissionsDispatcher {
    /**
     * Request codes tie a permission result back to the dialog that asked for it, so they must
     * stay distinct.
     */
    private static final int REQUEST_SHOWBLUETOOTHDIALOGSDK30 = 1;

    private static final int REQUEST_SHOWBLUETOOTHDIALOGSDK31 = 2;

    private static final String[] PERMISSION_SHOWBLUETOOTHDIALOGSDK30 = new String[]{"android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    private static final String[] PERMISSION_SHOWBLUETOOTHDIALOGSDK31 = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    private FloorPlanFragPermissionsDispatcher() {
    }

    static void showBluetoothDialogSdk30WithPermissionCheck(@NonNull FloorPlanFrag target) {
        // requireActivity throws if the fragment is not attached to an activity.
        FragmentActivity activity = target.requireActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_SHOWBLUETOOTHDIALOGSDK30)) {
            target.showBluetoothDialogSdk30();
        } else {
            target.requestPermissions(PERMISSION_SHOWBLUETOOTHDIALOGSDK30, REQUEST_SHOWBLUETOOTHDIALOGSDK30);
        }
    }

    static void showBluetoothDialogSdk31WithPermissionCheck(@NonNull FloorPlanFrag target) {
        FragmentActivity activity = target.requireActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_SHOWBLUETOOTHDIALOGSDK31)) {
            target.showBluetoothDialogSdk31();
        } else {
            target.requestPermissions(PERMISSION_SHOWBLUETOOTHDIALOGSDK31, REQUEST_SHOWBLUETOOTHDIALOGSDK31);
        }
    }

    /**
     * Unknown request codes are ignored, so results for other requests made by the same fragment
     * pass through with no effect.
     */
    static void onRequestPermissionsResult(@NonNull FloorPlanFrag target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWBLUETOOTHDIALOGSDK30:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showBluetoothDialogSdk30();
                }
                break;
            case REQUEST_SHOWBLUETOOTHDIALOGSDK31:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showBluetoothDialogSdk31();
                }
                break;
            default:
                break;
        }
    }
}
