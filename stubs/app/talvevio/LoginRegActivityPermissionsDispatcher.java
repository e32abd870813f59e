// Stand-in for the class the PermissionsDispatcher 3.x annotation processor generates for
// LoginRegActivity: runs getMyServer() once READ_PHONE_STATE is granted and routes the system's
// answers to the @OnShowRationale / @OnPermissionDenied / @OnNeverAskAgain methods.
package app.talvevio;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class LoginRegActivityPermissionsDispatcher {

    private static final int REQUEST_GETMYSERVER = 0;
    private static final String[] PERMISSION_GETMYSERVER = {Manifest.permission.READ_PHONE_STATE};

    private LoginRegActivityPermissionsDispatcher() {
    }

    static void getMyServerWithPermissionCheck(LoginRegActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETMYSERVER)) {
            target.getMyServer();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETMYSERVER)) {
            target.showRationaleForPhone(PermissionUtils.request(target, PERMISSION_GETMYSERVER,
                    REQUEST_GETMYSERVER, target::showDeniedForPhone));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_GETMYSERVER, REQUEST_GETMYSERVER);
        }
    }

    static void onRequestPermissionsResult(LoginRegActivity target, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_GETMYSERVER) {
            return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
            target.getMyServer();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETMYSERVER)) {
            target.showNeverAskForPhone();
        } else {
            target.showDeniedForPhone();
        }
    }
}
