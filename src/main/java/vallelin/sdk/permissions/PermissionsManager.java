package vallelin.sdk.permissions;

import android.app.Activity;

import java.util.Collection;
import java.util.Set;

/**
 * The permissions manager.
 */
public abstract class PermissionsManager {

    /**
     * Get a permissions manager instance.  The returned instance will request permissions
     * from the activity.
     *
     * @param act
     *          The activity.
     * @return The permissions management.
     */
    public static PermissionsManager instance(final Activity act) {
        // A null activity fails here instead of producing a manager that silently denies every
        // check and request.
        if (act == null) {
            throw new IllegalArgumentException("Activity can not be null in PermissionsManager.");
        }

        // Each call builds a new manager; callers that need one across calls should keep the
        // instance.
        return new ActivityPermissionsManager(act);
    }

    /**
     * Are a group of permissions allowed.
     *
     * <p>This is equivalent to calling {@link #checkPermission(String)} on every item in the collection.</p>
     *
     * @param perm The permissions to check.
     * @return A set of permissions that are denied, an empty set if the collection is null or empty.
     */
    public abstract Set<String> getDeniedPermissions(Collection<String> perm);

    /**
     * Are a group of permissions allowed.
     *
     * <p>This is equivalent to calling {@link #checkPermission(String)} on every item in the array.</p>
     *
     * @param perm The permissions to check.
     * @return A set of permissions that are denied, an empty set if the array is null or empty.
     */
    public abstract Set<String> getDeniedPermissions(String[] perm);

    /**
     * Check a permission.
     *
     * @param permission
     *          The permission to check.
     * @return True if the permission has been granted, false otherwise.
     */
    public abstract boolean checkPermission(String permission);

    /**
     * Request permissions.
     *
     * @param perms The permissions to request.
     * @param request The optional code to respond with.
     * @return True if the permissions were successfully requested.
     */
    public abstract boolean requestPermissions(final Collection<String> perms, final int request);

    /**
     * Request permissions.
     *
     * @param perms The permissions to request.
     * @param request The optional code to respond with.
     * @return True if the permissions were successfully requested.
     */
    public abstract boolean requestPermissions(final String[] perms, final int request);

    /**
     * Request a permission.
     *
     * @param permission The permission to request
     * @param request The optional code to respond with.
     * @return True if the permission was successfully requested.
     */
    public abstract boolean requestPermission(final String permission, final int request);

    /**
     * Should a rationale be presented before asking for a permission.
     *
     * @param perm The permission to check.
     * @return True if a rationale should be presented, false otherwise.
     */
    public abstract boolean shouldShowRequestPermissionRationale(final String perm);
}
