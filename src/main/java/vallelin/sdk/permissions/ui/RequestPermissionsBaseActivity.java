package vallelin.sdk.permissions.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Collection;

import vallelin.sdk.rest.models.Creative;
import vallelin.sdk.rest.models.Strategy;

/**
 * This is intended to provide common implementations for handling permissions.
 * Currently this activity does not handle the UI of asking for permissions.
 */
public class RequestPermissionsBaseActivity extends AppCompatActivity {

    /**
     * These keys match the ones the hook reads and writes, so callers may use either class's
     * constants.
     */
    public static final String PARAM_PERMISSION_ARR_LIST = "permission";
    public static final String RESULT_PERMISSION_GRANTED_LIST = "permissionsGranted";
    public static final String RESULT_PERMISSION_DENIED_LIST = "declinedPermissions";

    private RequestPermissionsActivityHook mHook;

    /**
     * Method used to decline and Permission request.
     */
    protected void declineRequestPermissions() {
        mHook.declineAndFinishPermissions();
    }

    /**
     * Default method called whenever the UI concedes that we need to present the final rationale to the user.
     * @param declinedPermissions The permissions that we really need and will not get.
     */
    protected void onShowRationale(Collection<Permission> declinedPermissions) {}

    /**
     * Method used to request the permissions that are still denied.
     */
    protected void requestPermissions() {
        // Must be called only after onCreate has finished without cancelling, because the hook's
        // denied set and manager are set there.
        mHook.requestPermission();
    }

    /**
     * Method used to defer a Permission request.
     */
    void deferRequestPermissions() {
        mHook.deferPermissionRequest();
    }

    /**
     * Method used to get the permissions that are currently denied.
     */
    protected Collection<Permission> getDeniedPermissions(){
        return mHook.getDeniedPermissions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The hook reads the intent and may call finish, so it is created after the superclass has
        // set up the activity.
        super.onCreate(savedInstanceState);

        mHook = new RequestPermissionsActivityHook(this);
        mHook.setHookCallback(new HiddenHookCallback());
        mHook.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The hook ignores request codes that are not its own, so subclasses can use other codes
        // alongside it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mHook.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the hook's ask count so the rationale is shown only once across recreation.
        mHook.onSaveInstanceState(outState);
    }

    /**
     * Method used to report the strategy so we can determine if permissions oculd be used.
     */
    void presentingStrategy(String server, Strategy strategy, Creative creative) {
        // Without this call no strategy reports are sent, and deferring or answering a request
        // only finishes the activity.
        mHook.presentingStrategy(server, strategy, creative);
    }

    /* Implement the callback from the hook so we do not expose it */
    class HiddenHookCallback implements RequestPermissionsActivityHook.HookCallback {
        @Override
        public void onShowRationale(Collection<Permission> declinedPermissions) {
            // Sends the hook's rationale event to the overridable method without making the hook's
            // interface public.
            RequestPermissionsBaseActivity.this.onShowRationale(declinedPermissions);
        }
    }
}
