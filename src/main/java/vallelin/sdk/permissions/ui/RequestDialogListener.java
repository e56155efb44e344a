package vallelin.sdk.permissions.ui;

/**
 * Listener to capture user actions.
 */
public interface RequestDialogListener {

    /**
     * Accept the permissions request.
     *
     * @return True to skip the default accept behavior.  False if the default behavior should be used.
     */
    boolean onAccept();

    /**
     * The dialog was canceled and no request was made or answered.
     */
    void onCancel();

    /**
     * Dismissed.
     *
     * This occurs after accept or decline.
     */
    void onDismiss();

    /**
     * Decline the permissions request.
     *
     * @return True to skip the default decline behavior.  False if the default behavior should be used.
     */
    boolean onDecline();

}
