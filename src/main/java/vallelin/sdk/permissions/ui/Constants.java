package vallelin.sdk.permissions.ui;

/**
 * Constants class.
 */
class Constants {

    /**
     * The request code for requesting
     * dynamic permissions.
     */
    public static final int REQUEST_PERM_CODE = 214;
}
