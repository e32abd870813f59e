// Stand-in for PermissionsDispatcher 3.x (permissions.dispatcher.PermissionUtils): the checks the
// hand-written *PermissionsDispatcher classes share.
package permissions.dispatcher;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class PermissionUtils {

    private PermissionUtils() {
    }

    /** True when every permission is granted to the app. */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            // Each permission is checked as given, while the library counts a permission that the
            // device's SDK does not know as granted.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when the system asks to explain at least one of the permissions. */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /** True when the request was answered and every result is a grant. */
    public static boolean verifyPermissions(int... grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * A request for an @OnShowRationale method: proceed() asks the system for the permissions
     * under the request code, cancel() runs onCancel (the @OnPermissionDenied method; may be null).
     */
    public static PermissionRequest request(final Activity activity, final String[] permissions,
                                            final int requestCode, final Runnable onCancel) {
        // The library's PermissionUtils has no such factory, because its generated code builds
        // these requests itself.
        return new PermissionRequest() {
            @Override
            public void proceed() {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }

            @Override
            public void cancel() {
                if (onCancel != null) {
                    onCancel.run();
                }
            }
        };
    }
}
