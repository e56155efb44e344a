/*
 * Checks and requests Android runtime permissions for one Activity, which is held only through a
 * weak reference so that the manager does not keep it alive. Every method reads that reference
 * first: if the activity is gone or the argument is null, checks report not granted, rationale
 * reports false and requests return false. The single-permission and collection request methods
 * turn their input into an array and pass it to the array overload, which makes the one
 * ActivityCompat request call. Both denied-set methods call checkPermission for each entry.
 */
package vallelin.sdk.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Package implementation of {@link vallelin.sdk.permissions.PermissionsManager PermissionsManager}.  This implements
 * permissions management over all Android devices.
 */
final class ActivityPermissionsManager extends PermissionsManager {

    /**
     * get() returns null once the activity has been garbage collected, so every use checks for
     * null.
     */
    private final WeakReference<Activity> activityRef;

    /**
     * Constructor.
     */
    ActivityPermissionsManager(final Activity activity) {
        super();

        activityRef = new WeakReference<>(activity);
    }

    @Override
    public final boolean checkPermission(final String permission) {
        final Activity act = activityRef.get();
        // Once the activity is gone, every permission reads as not granted, so the denied-set
        // methods then return every input.
        return permission != null && act != null &&
               ContextCompat.checkSelfPermission(act, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public final Set<String> getDeniedPermissions(final Collection<String> perms) {
        final Set<String> denied;
        if (perms != null && !perms.isEmpty()) {
            denied = new HashSet<>(perms.size());

            // A null entry counts as denied and is added to the set; duplicate names collapse into
            // one entry.
            for (final String current : perms) {
                final boolean perm = checkPermission(current);
                if (!perm) {
                    denied.add(current);
                }
            }
        } else {
            denied = new HashSet<>(0);
        }
        return denied;
    }

    @Override
    public final Set<String> getDeniedPermissions(final String[] perms) {
        final Set<String> denied;
        if (perms != null && perms.length != 0) {
            denied = new HashSet<>(perms.length);

            for (int i = 0; i < perms.length; i++) {
                final boolean perm = checkPermission(perms[i]);
                if (!perm) {
                    denied.add(perms[i]);
                }
            }
        } else {
            denied = new HashSet<>(0);
        }
        return denied;
    }

    @Override
    public final boolean requestPermission(final String permission, final int request) {
        // Wraps the single permission in a one-element array so that the array overload's checks
        // apply to it as well.
        return permission != null && requestPermissions(new String[]{permission}, request);
    }

    @Override
    public final boolean requestPermissions(final Collection<String> perms, final int request) {
        return perms != null && requestPermissions(perms.toArray(new String[perms.size()]), request);
    }

    @Override
    public final boolean requestPermissions(final String[] perms, final int request) {
        final Activity activity = activityRef.get();

        final boolean success;
        // Below API 23, ActivityCompat reports results through OnRequestPermissionsResultCallback,
        // so the request is only made when the activity implements it.
        if (perms != null && activity != null &&
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ||
             activity instanceof ActivityCompat.OnRequestPermissionsResultCallback)) {
            ActivityCompat.requestPermissions(activity, perms, request);
            // True means the request was issued, not that it was granted; the outcome arrives
            // later with the request code.
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    @Override
    public final boolean shouldShowRequestPermissionRationale(final String perm) {
        final Activity act = activityRef.get();
        return perm != null && act != null &&
                ActivityCompat.shouldShowRequestPermissionRationale(act, perm);
    }
}
