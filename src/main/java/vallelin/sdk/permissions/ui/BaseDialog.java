package vallelin.sdk.permissions.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collection;

import vallelin.sdk.permissions.PermissionsManager;

/**
 * Base dialog for permissions package.
 */
abstract class BaseDialog extends DialogFragment {

    static final String PARAM_PERMISSION_LIST = "permission";
    static final String PARAM_PERMISSION_REVOKE_LIST = "revokedPermissions";

    /**
     * Same value as the request code in Constants; the two must stay equal if results are matched
     * against either one.
     */
    public static int REQUEST_CODE_PERMISSIONS = 214;

    // Should dismiss be dispatched
    // This really only needs to be once, but there are multiple call
    // paths that check.
    private boolean mDismissNotSet;

    // Has an action been performed
    private boolean mActionPerformed;

    // The listener to capture fragments events
    private RequestDialogListener mListener;

    // All permissions
    private PermissionWrapper mAllPermissions;

    // Revoked permissions
    private PermissionWrapper mRevokedPermissions;

    // The permissions manager.
    private PermissionsManager mPermissionsManager;

    /**
     * Dispatch on dismiss
     */
    private void dispatchOnDismiss() {
        // Both dismiss() and onDismiss() call this, so the flag makes the listener fire at most
        // once per attach.
        if (mDismissNotSet) {
            if (mListener != null) {
                // onCancel is only sent when neither accept nor decline ran, and always comes
                // before onDismiss.
                if (!mActionPerformed) {
                    mListener.onCancel();
                }

                mListener.onDismiss();
            }

            mDismissNotSet = false;
        }
    }

    /**
     * Get a string value, check for null values.
     *
     * @param bundle
     *          The bundle.
     * @param key
     *          The value name.
     * @param defaultValue
     *          Default value if the key returns no value.
     * @return The result.
     */
    static String getString(final Bundle bundle, final String key, final String defaultValue) {
        // The bundle must be non-null; only a missing or null value falls back to the default.
        final String result = bundle.getString(key);
        return result != null ? result : defaultValue;
    }

    /**
     * Internal accept.
     */
    private void internalAccept() {
        if (mPermissionsManager != null) {
            // Requests every permission given to the dialog, not only the revoked ones; the
            // manager skips the request if the activity is gone.
            mPermissionsManager.requestPermissions(mAllPermissions.names(), REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * Internal decline.
     */
    private void internalDecline() {

    }

    @Override
    public void dismiss() {
        dispatchOnDismiss();
        super.dismiss();
    }

    /**
     * Get a copied list of revoked permissions view model.
     *
     * @return A new list of the revoked permissions.
     */
    Collection<Permission> getRevokedPermissions() {
        return mRevokedPermissions.copyCollection();
    }

    @Override
    public void onAttach(final Activity ctx) {
        super.onAttach(ctx);

        try {
            // A host activity that does not implement the listener is allowed; the dialog then
            // uses only its default behaviour.
            mListener = (RequestDialogListener) ctx;
        } catch (final ClassCastException ignored) {
            mListener = null;
        }

        // The super call is needed because this class's setCancelable override always throws.
        super.setCancelable(false);
        mPermissionsManager = PermissionsManager.instance(ctx);
        // Set on attach so a re-attached dialog can dispatch dismiss again.
        mDismissNotSet = true;
    }
    
    @Override
    public void onCancel(final DialogInterface dialog) {

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionPerformed = false;

        if (savedInstanceState == null) {
            final Bundle args = getArguments();

            if (args == null) {
                mAllPermissions = new PermissionWrapper(null);
                // Both wrappers point at the same empty list so later reads never see null.
                mRevokedPermissions = mAllPermissions;
                // Without permission arguments there is nothing to show, so the dialog closes
                // right away.
                dismiss();
            } else {
                final ArrayList<Permission> perms = args.getParcelableArrayList(PARAM_PERMISSION_LIST);

                if (perms == null || perms.isEmpty()) {
                    mAllPermissions = new PermissionWrapper(null);
                    mRevokedPermissions = mAllPermissions;
                    dismiss();

                } else {
                    final PermissionsManager pMan = PermissionsManager.instance(getActivity());
                    final ArrayList<Permission> revoked = new ArrayList<>(perms.size());

                    for (final Permission cur : perms) {
                        // Revoked means not granted at creation time; permissions granted later
                        // stay in this list.
                        final boolean granted = pMan.checkPermission(cur.permission());
                        if (!granted) {
                            revoked.add(cur);
                        }
                    }

                    mAllPermissions = new PermissionWrapper(perms);
                    mRevokedPermissions = new PermissionWrapper(revoked);
                }
            }
        } else {
            // On restore the saved lists are reused as they are; permissions are not checked
            // again.
            final ArrayList<Permission> perms = savedInstanceState.getParcelableArrayList(PARAM_PERMISSION_LIST);
            final ArrayList<Permission> revoked = savedInstanceState.getParcelableArrayList(PARAM_PERMISSION_REVOKE_LIST);

            mAllPermissions = new PermissionWrapper(perms);
            mRevokedPermissions = new PermissionWrapper(revoked);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so a detached dialog keeps no manager and its accept path does nothing.
        mPermissionsManager = null;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        dispatchOnDismiss();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(PARAM_PERMISSION_LIST, mAllPermissions.copyCollection());
        outState.putParcelableArrayList(PARAM_PERMISSION_REVOKE_LIST, mRevokedPermissions.copyCollection());
    }

    @Override
    public void setCancelable(final boolean cancelable) {
        // Always throws so the user has to choose accept or decline.
        throw new UnsupportedOperationException("Permissions fragments are not cancelable.  The user must choose an option.");
    }

    /**
     * Move to the default or user delegate accept behavior.
     */
    final void userAccepts() {
        mActionPerformed = true;
        final boolean result = mListener != null && mListener.onAccept();

        // The default behavior runs unless the listener handled the accept.
        if (!result) {
            internalAccept();
        }

        dismiss();
    }

    /**
     * Move to the default or user delegate decline behavior.
     */
    final void userDeclines() {
        mActionPerformed = true;
        // Returning true from onDecline replaces the default decline handling.
        final boolean result = mListener != null && mListener.onDecline();
        if (!result) {
            internalDecline();
        }
        dismiss();
    }
}
