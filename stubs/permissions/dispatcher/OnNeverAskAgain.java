// Stand-in for PermissionsDispatcher 3.x (permissions.dispatcher.OnNeverAskAgain): marks a method for the
// hand-written *PermissionsDispatcher classes; it carries the permissions the method is about.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnNeverAskAgain {
    String[] value();
}
