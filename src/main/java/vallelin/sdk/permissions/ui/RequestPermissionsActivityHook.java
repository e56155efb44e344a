/*
 * Runs the permission request for a hosting activity. onCreate reads the requested permissions
 * from the launching intent, asks PermissionsManager which are denied, and finishes right away
 * when none are denied or the device is below M. Otherwise the host calls requestPermission, and
 * onRequestPermissionsResult recomputes the denied set: a first denial fires the rationale
 * callback and a later one finishes. Every finish returns granted and declined lists in the result
 * intent. setHookCallback must be called before any denial result arrives. If presentingStrategy
 * was called, each outcome is also reported to a server asynchronously.
 */
package vallelin.sdk.permissions.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import vallelin.sdk.DeviceInfo;
import vallelin.sdk.speech.LogglyLogger;
import vallelin.sdk.permissions.PermissionsManager;
import vallelin.sdk.rest.HttpClient;
import vallelin.sdk.rest.XappRestApi;
import vallelin.sdk.rest.models.Creative;
import vallelin.sdk.rest.models.ReportResponse;
import vallelin.sdk.rest.models.Strategy;
import vallelin.sdk.rest.models.StrategyDevice;
import vallelin.sdk.rest.models.StrategyReport;
import vallelin.sdk.util.Logger2;

class RequestPermissionsActivityHook {
    interface HookCallback {
        void onShowRationale(Collection<Permission> declinedPermissions);
    }

    /**
     * The request code used to retrieve the permission status in the hosting activity on API >= 23
     */
    private static final int REQUEST_CODE_PERMISSION = 214;

    public static final String PARAM_CREATIVE_SERVER = "XAPP_SERVER_ALT";
    public static final String PARAM_PERMISSION_ARR_LIST = "permission";
    /**
     * The result keys reuse the base activity's constants, so callers read the same extras
     * whichever class they know.
     */
    public static final String RESULT_GRANTED_PERM_LIST = RequestPermissionsBaseActivity.RESULT_PERMISSION_GRANTED_LIST;
    public static final String RESULT_DECLINED_PERM_LIST = RequestPermissionsBaseActivity.RESULT_PERMISSION_DENIED_LIST;

    /**
     * The Bundle key under which mAskCount survives activity recreation, so a rotation does not
     * reset the denial count.
     */
    private static final String STATE_ASK_COUNT = "askCount";

    /* Objects */
    private final Activity mActivity;
    private PermissionsManager mPermissionsManager;
    private PermissionWrapper mPermissionsToCheck;
    private PermissionWrapper mDeniedPermissions;
    private CreativeReporter mCreativeReporter;
    private HookCallback mHookCallback;

    /* Primitives */
    private int mAskCount;

    public RequestPermissionsActivityHook(Activity activity) {
        mActivity = activity;
    }

    private void finishResult(int result) {
        // Granted is derived as everything requested minus what is still denied, rather than being
        // tracked separately.
        PermissionWrapper granted = mPermissionsToCheck.difference(mDeniedPermissions);

        /* Populate the intent with data */
        Intent intent = new Intent();
        intent.putExtra(RESULT_GRANTED_PERM_LIST, granted.copyCollection());
        // mDeniedPermissions is still null when onCreate finishes early on an empty request,
        // because it returns before the denied set is assigned.
        intent.putExtra(RESULT_DECLINED_PERM_LIST,
                mDeniedPermissions == null ? new ArrayList<Permission>(0) : mDeniedPermissions.copyCollection());

        /* Build the result with the appropriate data */
        mActivity.setResult(result, intent);
        mActivity.finish();
    }

    private void permissionDenied(PermissionWrapper permissionsDenied) {
        // mAskCount counts denial results, not requests, and is restored in onCreate from saved
        // state.
        mAskCount++;

        // On the first denial the activity stays open so the rationale UI can call
        // requestPermission again. For example, deny gives count 1 and shows the rationale, and a
        // second deny gives count 2 and finishes.
        if (mAskCount == 1) {
            showRationale(permissionsDenied.copyCollection());
        } else {
            finishResult(Activity.RESULT_OK);
        }
    }

    private void permissionGranted() {
        finishResult(Activity.RESULT_OK);
    }

    private void showRationale(Collection<Permission> declinedPermissions) {
        mHookCallback.onShowRationale(declinedPermissions);
    }

    void declineAndFinishPermissions() {
        // Declining still finishes with RESULT_OK, so the caller tells the outcome apart only by
        // the granted and declined lists.
        finishResult(Activity.RESULT_OK);
    }

    void deferPermissionRequest() {
        if (mCreativeReporter != null) {
            // Status 1 marks a deferred request. The other statuses are sent from
            // onRequestPermissionsResult.
            mCreativeReporter.sendReport(1);
        }
        declineAndFinishPermissions();
    }

    Collection<Permission> getDeniedPermissions() {
        return mDeniedPermissions.copyCollection();
    }

    public void onCreate(Bundle savedInstanceState) {
        Intent intent = mActivity.getIntent();
        ArrayList<Permission> permissionList = intent.getParcelableArrayListExtra(PARAM_PERMISSION_ARR_LIST);
        mPermissionsToCheck = new PermissionWrapper(permissionList);

        if (mPermissionsToCheck.isEmpty()) {
            LogglyLogger.getInstance().logError("Permissions", LogglyLogger.LogEntry.NO_ERROR,
                    "Call to permissions activity with a blank permission request.",
                    null);
            finishResult(Activity.RESULT_CANCELED);
            return;
        }

        mPermissionsManager = PermissionsManager.instance(mActivity);

        // The count must be restored before any result arrives, or a request made after recreation
        // would show the rationale a second time.
        mAskCount = savedInstanceState != null ? savedInstanceState.getInt(STATE_ASK_COUNT, 0) : 0;
        Set<String> denied = mPermissionsManager.getDeniedPermissions(mPermissionsToCheck.names());
        mDeniedPermissions = mPermissionsToCheck.intersect(denied);

        // This branches on the raw denied names rather than mDeniedPermissions. With denials on M
        // or later, nothing happens here, and the activity waits for the host to call
        // requestPermissions.
        if (denied.isEmpty()) {
            permissionGranted();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below M there is no runtime request to make, so the activity finishes at once,
            // returning the denied list as it stands.
            finishResult(Activity.RESULT_OK);
        }
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_CODE_PERMISSION) {
            // grantResults runs parallel to permissions, so index i pairs each name with its
            // result.
            Set<String> denied = new HashSet<>(permissions.length);
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    denied.add(permissions[i]);
                }
            }

            // The intersection drops any returned name that was not part of the original request.
            mDeniedPermissions = mPermissionsToCheck.intersect(denied);
            boolean empty = mDeniedPermissions.isEmpty();

            if (empty) {
                permissionGranted();
            } else {
                permissionDenied(mDeniedPermissions);
            }

            /* Report whether all permissions were granted (2) or some were denied (3) */
            if (mCreativeReporter != null) {
                // The report is sent after finish is requested. The call is enqueued, so it
                // completes asynchronously and does not delay the result.
                mCreativeReporter.sendReport(empty ? 2 : 3);
            }
            return true;
        }

        return false;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_ASK_COUNT, mAskCount);
    }

    void presentingStrategy(String server, Strategy strategy, Creative creative) {
        mCreativeReporter = new CreativeReporter(mActivity, server, strategy, creative);
    }

    void requestPermission()
    {
        // Only the permissions still denied are requested. Their result returns through
        // onRequestPermissionsResult with REQUEST_CODE_PERMISSION.
        mPermissionsManager.requestPermissions(mDeniedPermissions.names(), REQUEST_CODE_PERMISSION);
    }

    void setHookCallback(HookCallback callback) {
        mHookCallback = callback;
    }

    private static class CreativeReporter {
        private final String mServer;
        private final int mCreativeId;
        private final int mStrategyId;
        private vallelin.sdk.model.DeviceInfo mDevice;

        public CreativeReporter(Activity activity, String server, Strategy strategy, Creative creative) {
            mServer = server;
            mCreativeId = creative.id();
            mStrategyId = strategy.id();
            mDevice = new DeviceInfo(activity);
        }

        private void sendReport(int status) {
            // A report is sent only when a server is set and neither id is -1. Otherwise the
            // status is dropped without logging.
            if (mServer != null && mCreativeId != -1 && mStrategyId != -1) {
                Retrofit retrofit = HttpClient.devRetrofit(mServer);
                XappRestApi restApi = retrofit.create(XappRestApi.class);
                // Device details are captured once in the constructor and reused for each report.
                StrategyDevice device = new StrategyDevice.Builder(mDevice).build();

                StrategyReport report = new StrategyReport.Builder(mStrategyId, mCreativeId)
                        .status(status)
                        .device(device)
                        .build();

                Call<ReportResponse> call = restApi.reportStrategy(report);
                call.enqueue(new Callback<ReportResponse>() {
                    @Override
                    public void onFailure(Call<ReportResponse> call, Throwable t) {
                        // A failed report is only logged. It never changes the activity result.
                        Logger2.logError("Permission", "Report not sent. ", t);
                    }

                    @Override
                    public void onResponse(Call<ReportResponse> call, Response<ReportResponse> response) {
                        Logger2.logDebug("Permission", "Report sent.\n" + response.body());
                    }
                });
            }
        }
    }
}
