// Stand-in for the class the PermissionsDispatcher 3.x annotation processor generates for
// AddDeviceActivity: runs showWatchIdScanFragment() once CAMERA is granted and checkNumber(...)
// once SEND_SMS is granted, and routes the system's answers to the @OnShowRationale /
// @OnNeverAskAgain methods.
package app.talvevio.add;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class AddDeviceActivityPermissionsDispatcher {

    private static final int REQUEST_SHOWWATCHIDSCANFRAGMENT = 0;
    private static final String[] PERMISSION_SHOWWATCHIDSCANFRAGMENT = {Manifest.permission.CAMERA};
    private static final int REQUEST_CHECKNUMBER = 1;
    private static final String[] PERMISSION_CHECKNUMBER = {Manifest.permission.SEND_SMS};

    private static CheckNumberFragment pendingCheckNumberFragment;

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

    static void checkNumberWithPermissionCheck(AddDeviceActivity target, CheckNumberFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKNUMBER)) {
            target.checkNumber(fragment);
            return;
        }
        pendingCheckNumberFragment = fragment;
        if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKNUMBER)) {
            target.showRationaleForSms(PermissionUtils.request(target, PERMISSION_CHECKNUMBER,
                    REQUEST_CHECKNUMBER, null));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CHECKNUMBER, REQUEST_CHECKNUMBER);
        }
    }

    static void onRequestPermissionsResult(AddDeviceActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWWATCHIDSCANFRAGMENT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showWatchIdScanFragment();
                }
                break;
            case REQUEST_CHECKNUMBER:
                CheckNumberFragment fragment = pendingCheckNumberFragment;
                pendingCheckNumberFragment = null;
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (fragment != null) {
                        target.checkNumber(fragment);
                    }
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKNUMBER)) {
                    target.showNeverAskForSms();
                }
                break;
            default:
                break;
        }
    }
}
