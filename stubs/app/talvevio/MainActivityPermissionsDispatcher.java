// Stand-in for the class the PermissionsDispatcher 3.x annotation processor generates for
// MainActivity: runs the @NeedsPermission methods once their permissions are granted and routes
// the system's answers to the @OnShowRationale / @OnPermissionDenied / @OnNeverAskAgain methods.
package app.talvevio;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {

    private static final int REQUEST_GOLOCATION = 0;
    private static final String[] PERMISSION_GOLOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int REQUEST_CHOOSEIMAGE = 1;
    private static final String[] PERMISSION_CHOOSEIMAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static boolean pendingGoLocationMode;
    private static Intent pendingChooseImageIntent;

    private MainActivityPermissionsDispatcher() {
    }

    static void goLocationWithPermissionCheck(MainActivity target, boolean mode) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GOLOCATION)) {
            target.goLocation(mode);
            return;
        }
        pendingGoLocationMode = mode;
        if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GOLOCATION)) {
            target.showRationaleForLocation(PermissionUtils.request(target, PERMISSION_GOLOCATION,
                    REQUEST_GOLOCATION, target::showDeniedForLocation));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_GOLOCATION, REQUEST_GOLOCATION);
        }
    }

    static void chooseImageWithPermissionCheck(MainActivity target, Intent intent) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHOOSEIMAGE)) {
            target.chooseImage(intent);
            return;
        }
        pendingChooseImageIntent = intent;
        if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHOOSEIMAGE)) {
            target.showRationaleForStorage(PermissionUtils.request(target, PERMISSION_CHOOSEIMAGE,
                    REQUEST_CHOOSEIMAGE, target::showDeniedForStorage));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CHOOSEIMAGE, REQUEST_CHOOSEIMAGE);
        }
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GOLOCATION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.goLocation(pendingGoLocationMode);
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GOLOCATION)) {
                    target.showNeverAskForLocation();
                } else {
                    target.showDeniedForLocation();
                }
                break;
            case REQUEST_CHOOSEIMAGE:
                Intent intent = pendingChooseImageIntent;
                pendingChooseImageIntent = null;
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (intent != null) {
                        target.chooseImage(intent);
                    }
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHOOSEIMAGE)) {
                    target.showNeverAskForStorage();
                } else {
                    target.showDeniedForStorage();
                }
                break;
            default:
                break;
        }
    }
}
