/*
 * A transparent host activity for the permission soft ask. It adds a headless
 * RequestPermissionsCreativeFragment that decides what to show, taking the API and app keys from
 * intent extras or from manifest meta-data. The fragment's callbacks map accept to the inherited
 * requestPermissions, decline to deferRequestPermissions, and cancel or an empty close to
 * declineRequestPermissions. When a rationale is reported, the shown dialog is dismissed and the
 * whole flow is added again on the next onResume, with creativeOnly forced off. IntentBuilder puts
 * together the extras that showDialog reads.
 */
package vallelin.sdk.permissions.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collection;

import vallelin.sdk.rest.models.Creative;
import vallelin.sdk.rest.models.Strategy;
import vallelin.sdk.util.AndroidUtils;
import vallelin.sdk.util.Logger2;

public class RequestPermissionsSoftAskActivity extends RequestPermissionsBaseActivity implements RequestDialogListener, RequestPermissionsCreativeFragment.CreativeListener {

    public static final String PARAM_CREATIVE_ONLY_BOOL = "creativeOnly";
    public static final String PARAM_API_KEY_STRING = "apiKey";
    public static final String PARAM_APP_KEY_STRING = "appKey";
    public static final String PARAM_TYPE_INT = "type";
    public static int TYPE_TEXT = 1;
    public static int TYPE_IMAGE = 2;
    /**
     * Tag of the headless creative fragment. onCreate checks for it so that recreation does not
     * add a second one.
     */
    static final String DIALOG_TAG = "XappDownloadDialog";
    /**
     * Set by onShowRationale and cleared by onResume after the dialog is shown again. Only null or
     * non-null matters here.
     */
    private Collection<Permission> mRationalePermissions;

    /**
     * Used only when a server override is given. Bundle(4) is a capacity hint and grows to hold
     * all six entries. A null collection is stored as an empty list, not as null, and the type
     * goes through validateType first.
     */
    private static RequestPermissionsCreativeFragment instance(String apiKey, String appKey, Collection<Permission> permissions,
                                                               int type, String serverOverride, boolean creativeOnly) {
        final Bundle bundle = new Bundle(4);
        bundle.putString(PARAM_API_KEY_STRING, apiKey);
        bundle.putString(PARAM_APP_KEY_STRING, appKey);
        bundle.putInt(PARAM_TYPE_INT, RequestPermissionsCreativeFragment.validateType(type));
        bundle.putString("XAPP_SERVER_ALT", serverOverride);
        bundle.putParcelableArrayList("permissions", permissions == null ? new ArrayList<Permission>(0) : new ArrayList<>(permissions));
        bundle.putBoolean(PARAM_CREATIVE_ONLY_BOOL, creativeOnly);

        RequestPermissionsCreativeFragment fragment = new RequestPermissionsCreativeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static IntentBuilder newIntent(Collection<Permission> permissions) {
        return new IntentBuilder(permissions);
    }

    /**
     * Writes only the permissions extra, so the keys come from meta-data, the type is the default,
     * and creativeOnly is false.
     */
    @Deprecated
    public static void requestPermission(@NonNull Activity callingActivity,
                                          @Nullable Collection<Permission> p,
                                          int requestCode) {
        final Intent intent = new Intent(callingActivity, RequestPermissionsSoftAskActivity.class);
        intent.putExtra("permission", p == null ? null : new ArrayList<Permission>(p));
        callingActivity.startActivityForResult(intent, requestCode);
    }

    private void showDialog(boolean showRationale) {
        final Intent intent = getIntent();

        String appKey;
        String apiKey;
        // A present extra wins even when its value is null, in which case the meta-data is not
        // read.
        if (intent.hasExtra(PARAM_API_KEY_STRING)) {
            apiKey = intent.getStringExtra(PARAM_API_KEY_STRING);
        }
        else {
            apiKey = AndroidUtils.getMetaData(this, "xapp.sdk.ApiKey");
        }

        if (intent.hasExtra(PARAM_APP_KEY_STRING)) {
            appKey = intent.getStringExtra(PARAM_APP_KEY_STRING);
        }
        else {
            appKey = AndroidUtils.getMetaData(this, "xapp.sdk.AppKey");
        }

        // If no type extra is present, the type is the creative fragment's TYPE_TEXT.
        int type = intent.getIntExtra(PARAM_TYPE_INT, RequestPermissionsCreativeFragment.TYPE_TEXT);
        String server = intent.getStringExtra("XAPP_SERVER_ALT");
        // Same "permission" key that IntentBuilder and requestPermission write; may be null.
        ArrayList<Permission> permissions = intent.getParcelableArrayListExtra("permission");
        boolean creativeOnly = intent.getBooleanExtra(PARAM_CREATIVE_ONLY_BOOL, false);

        final RequestPermissionsCreativeFragment fragment;
        // Without a server extra the creative fragment's own factory is used. When a rationale is
        // being shown, creativeOnly is always false.
        if (server == null) {
            fragment = RequestPermissionsCreativeFragment.instance(apiKey, appKey, permissions, type, showRationale ? false : creativeOnly);
        }
        else {
            fragment = instance(apiKey, appKey, permissions, type, server, showRationale ? false : creativeOnly);
        }

        // Added with no container, so the fragment has no view slot in the activity. commit is
        // asynchronous.
        getSupportFragmentManager().beginTransaction()
                .add(fragment, DIALOG_TAG)
                .commit();
    }

    @Override
    public void closing(RequestPermissionsCreativeFragment allCreativesDownloaded, boolean downloadingCache) {
        Logger2.logDebug("Permission", "Closing dialog, Downloading cache? " + downloadingCache);
        //  If we aren't downloading the cache, we have decided not to to show anything
        if (!downloadingCache) {
            declineRequestPermissions();
        }
    }

    @Override
    public boolean onAccept() {
        requestPermissions();
        return true;
    }

    @Override
    public void onCancel() {
        declineRequestPermissions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  No window background
        getWindow().setBackgroundDrawable(null);
        // The window has no background and the content is an empty frame, so only the dialog is
        // visible.
        final FrameLayout frame = new FrameLayout(this);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(frame);

        // No creative fragment under DIALOG_TAG means either a fresh start or a recreation that
        // did not restore it.
        if (getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) == null) {
            showDialog(false);
        }
    }

    @Override
    public boolean onDecline() {
        // Decline defers the request, unlike onCancel and closing, which decline it.
        deferRequestPermissions();
        return true;
    }

    @Override
    public void onDismiss() {
        //  Ignore
    }

    /**
     * A rationale recorded by onShowRationale causes the dialog to be shown again on resume.
     * mRationalePermissions is cleared once the dialog is shown, so it is shown only once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mRationalePermissions != null) {
            showDialog(true);
            mRationalePermissions = null;
        }
    }

    @Override
    protected void onShowRationale(Collection<Permission> rationale) {
        // The dialog is shown under the creative fragment's tag; DIALOG_TAG holds the creative
        // fragment itself, which is not a DialogFragment.
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(RequestPermissionsCreativeFragment.DIALOG_FRAGMENT_TAG);
        if (fragment != null) {
            fragment.dismiss();
        }
        mRationalePermissions = rationale;
    }

    @Override
    public void showingStrategy(String appToken, Strategy event, Creative creative) {
        // Passes the token, strategy and creative straight to the inherited presentingStrategy.
        presentingStrategy(appToken, event, creative);
    }

    /**
     * The type extra is always written, so if type() was never called, showDialog reads 0 and not
     * its TYPE_TEXT default.
     */
    public static class IntentBuilder {
        private Collection<Permission> mPermissions;
        private int mType;
        private String mApiKey;
        private String mAppKey;
        private boolean mCreativeOnly;

        /**
         * Build a private intent and pass in {@code null} for no list of permissions.
         *
         * @param permissions The permissions to request
         */
        public IntentBuilder(Collection<Permission> permissions) {
            // Keeps the caller's collection; buildIntent copies it into an ArrayList each time.
            mPermissions = permissions == null ? null : permissions;
        }

        /**
         * Has no target component. The keys are written only when set, so showDialog falls back to
         * manifest meta-data for any missing key.
         */
        Intent buildIntent() {
            final Intent intent = new Intent();
            intent.putExtra("permission", mPermissions == null ? null : new ArrayList<>(mPermissions));
            intent.putExtra(PARAM_TYPE_INT, mType);
            if (mApiKey != null) intent.putExtra(PARAM_API_KEY_STRING, mApiKey);
            if (mAppKey != null) intent.putExtra(PARAM_APP_KEY_STRING, mAppKey);
            intent.putExtra(PARAM_CREATIVE_ONLY_BOOL, mCreativeOnly);
            return intent;
        }

        /**
         * Create an intent
         *
         * @param ctx The context to use when creating the intent
         * @return An intent to the {@link RequestPermissionsSoftAskActivity} with
         * the parameters in the builder set
         */
        @NonNull
        public Intent buildIntent(Context ctx) {
            final Intent intent = buildIntent();
            // Points the builder's extras at this activity.
            intent.setClass(ctx, RequestPermissionsSoftAskActivity.class);
            return intent;
        }

        public IntentBuilder creativeOnly(boolean only) {
            mCreativeOnly = only;
            return this;
        }

        public IntentBuilder keys(String apiKey, String appKey) {
            mApiKey = apiKey;
            mAppKey = appKey;
            return this;
        }

        public void startActivity(Activity activity, int requestCode) {
            // The result comes back to the calling activity's onActivityResult with requestCode.
            activity.startActivityForResult(buildIntent(activity), requestCode);
        }

        public IntentBuilder type(int type) {
            mType = type;
            return this;
        }
    }
}
