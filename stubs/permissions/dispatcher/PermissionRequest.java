// Stand-in for PermissionsDispatcher 3.x (permissions.dispatcher.PermissionRequest): handed to an
// @OnShowRationale method; proceed() asks the system for the permissions, cancel() gives up.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
