// Stand-in for the class the PermissionsDispatcher 3.x annotation processor generates for
// AddDeviceActivity: runs showWatchIdScanFragment() once CAMERA is granted. (checkNumber's
// SEND_SMS check is never called: the FAB uses checkNumberWithoutPermission.)
package app.talvevio.add;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class AddDeviceActivityPermissionsDispatcher {

    private static final int REQUEST_SHOWWATCHIDSCANFRAGMENT = 0;
    private static final String[] PERMISSION_SHOWWATCHIDSCANFRAGMENT = {Manifest.permission.CAMERA};

    private AddDeviceActivityPermissionsDispatcher() {
    }

    static void showWatchIdScanFragmentWithPermissionCheck(AddDeviceActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWWATCHIDSCANFRAGMENT)) {
            target.showWatchIdScanFragment();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWWATCHIDSCANFRAGMENT,
                    REQUEST_SHOWWATCHIDSCANFRAGMENT);
        }
    }

    static void onRequestPermissionsResult(AddDeviceActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWWATCHIDSCANFRAGMENT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showWatchIdScanFragment();
                }
                break;
            default:
                break;
        }
    }
}
