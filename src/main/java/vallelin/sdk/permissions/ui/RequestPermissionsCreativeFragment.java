/*
 * Shows a permission request dialog for the caller's still-denied permissions, preferring a
 * server-supplied strategy and creative over a default text or image dialog. This retained
 * fragment has no view of its own. In onCreate it filters the passed permissions down to the
 * denied ones, then tries a strategy cached on disk, and otherwise enqueues a strategy request.
 * The RequestCallback either shows the response or, in creative-only mode or while the fragment is
 * stopped, writes it to the cache for a later startCached. Strategy ids shown in creative-only
 * mode are stored as excluded ids and sent with later requests, and close removes the fragment and
 * notifies an activity implementing CreativeListener.
 */
package vallelin.sdk.permissions.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vallelin.sdk.DeviceInfo;
import vallelin.sdk.permissions.PermissionsManager;
import vallelin.sdk.rest.HttpClient;
import vallelin.sdk.rest.XappRestApi;
import vallelin.sdk.rest.models.Creative;
import vallelin.sdk.rest.models.Strategy;
import vallelin.sdk.rest.models.StrategyDevice;
import vallelin.sdk.rest.models.StrategyRequest;
import vallelin.sdk.rest.models.StrategyRequestResponse;
import vallelin.sdk.util.Logger2;

public class RequestPermissionsCreativeFragment extends Fragment {

    /**
     * Bundle keys for the arguments written by instance and read back in onCreate.
     */
    private static final String PARAM_API_KEY = "apiKey";
    private static final String PARAM_APP_KEY = "appKey";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_PERMS = "permissions";
    private static final String PARAM_CREATIVE_ONLY = "creativeOnly";

    /**
     * Creative type codes. validateType maps anything other than TYPE_TEXT or TYPE_IMAGE to
     * TYPE_ANY, and TYPE_ANY makes onCreate request both text and image creatives.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_ANY = 3;

    /**
     * Used whenever the arguments lack an "XAPP_SERVER_ALT" string; instance never sets that key.
     */
    private static final String DEFAULT_SERVER = "https://permission.service.example";

    /**
     * Optional callbacks, used only when the attached Context implements this interface:
     * showingStrategy fires just before a server creative is shown, and closing fires when the
     * fragment removes itself, with showing telling whether a dialog was requested.
     */
    public interface CreativeListener {
        public void showingStrategy(String server, Strategy strategy, Creative creative);
        public void closing(RequestPermissionsCreativeFragment fragment, boolean showing);
    }

    /**
     * Being static, it keeps no implicit reference to a fragment; the pending call reaches one
     * only between onStart and onStop, through mAttachedFragment.
     */
    private static class RequestCallback implements Callback<StrategyRequestResponse> {

        /**
         * Null while the fragment is stopped; onResponse then caches instead of showing, and
         * onFailure does nothing.
         */
        private RequestPermissionsCreativeFragment mAttachedFragment;
        private File mCacheFile;
        private int mDefaultType;
        private boolean mCreativeOnly;

        /**
         * creativeOnly is the value onCreate computed, already forced to false when there is no
         * cache directory.
         */
        public RequestCallback(File cacheFile, int defaultType, boolean creativeOnly) {
            mCacheFile = cacheFile;
            mDefaultType = defaultType;
            mCreativeOnly = creativeOnly;
        }

        /**
         * On failure with a fragment attached, falls back to the default dialog of mDefaultType
         * unless creative-only; the close flag then reports whether that default was requested.
         */
        @Override
        public void onFailure(Call<StrategyRequestResponse> call, Throwable t) {
            if (mAttachedFragment != null) {
                // Show the default request.
                if (!mCreativeOnly) {
                    mAttachedFragment.requestPermission(null, mDefaultType);
                }
                mAttachedFragment.close(!mCreativeOnly);
            }
        }

        /**
         * A null body, as Retrofit gives for an error status, is still passed to requestPermission
         * when attached, which then finds no strategy and shows the default dialog. Otherwise a
         * non-null body is written to the cache file so the next startCached can show it.
         */
        @Override
        public void onResponse(Call<StrategyRequestResponse> call, Response<StrategyRequestResponse> response) {
            StrategyRequestResponse strategies = response.body();
            if (mCreativeOnly || mAttachedFragment == null) {
                // Either we do not show yet or the user has switched pages.
                if (strategies != null && mCacheFile != null) {
                    // Cache the response.
                    try {
                        Logger2.logDebug("Permission", "Caching strategy.");
                        // Overwrites any earlier cached response; startCached deletes the file
                        // after reading it, so a cached response is consumed by its next use.
                        StrategyRequestResponse.save(strategies, mCacheFile);
                    } catch (IOException e) {
                        Logger2.logError("Permission", "Error writing strategy to file.");
                    }
                }
            } else {
                // Actually show the request.
                Logger2.logDebug("Permission", "Showing strategy.");
                mAttachedFragment.requestPermission(strategies, mDefaultType);
                // close(true) tells the listener a dialog was requested, whether from the strategy
                // or from the default fallback.
                mAttachedFragment.close(true);
            }
        }

        /**
         * Called from the fragment's onStart; from then on a response in normal mode is shown
         * rather than cached.
         */
        public void onStart(RequestPermissionsCreativeFragment fragment) {
            mAttachedFragment = fragment;
        }

        public void onStop() {
            mAttachedFragment = null;
        }
    }

    /**
     * Indeterminate progress dialog shown from onStart while the request is pending and dismissed
     * in onStop.
     */
    private Dialog mDialog;
    private RequestCallback mRequestCallback;
    private CreativeListener mCreativeListener;
    /**
     * Subset of the requested permissions that PermissionsManager reports as denied; null when
     * onCreate closed before computing it, which onStart uses as its signal to return early.
     */
    private PermissionWrapper mDeniedPermissions;
    private int mType;
    private boolean mCreativeOnly;
    /**
     * Strategy ids already shown in creative-only mode, loaded from the files directory in
     * onAttach; null if that file could not be read.
     */
    private Set<Integer> mExcludedIds;

    /**
     * Counted down by close so tests calling waitUntilLoadded can block until the fragment has
     * finished its work.
     */
    private CountDownLatch mTestingLatch;

    /**
     * Creates an invisible fragment that automatically retrieves creatives
     * from the internet and displays them.
     * 
     * @param apiKey The API key.
     * @param appKey The app key.
     * @param perms The permissions that should be displayed.
     * @param type The type to show.
     * @return An invisible fragment that takes care of all logistics necessary
     *     to display the view.
     */
    @NonNull
    public static RequestPermissionsCreativeFragment instance(@NonNull String apiKey,
                                                              @NonNull String appKey,
                                                              @NonNull Collection<Permission> perms,
                                                              int type) {
        // Delegates with creativeOnly false, so a default dialog is shown whenever no creative is
        // available.
        return instance(apiKey, appKey, perms, type, false);
    }

    /**
     * Creates an invisible fragment that automatically retrieves creatives
     * from the internet and displays them.
     *
     * @param apiKey The API key.
     * @param appKey The app key.
     * @param perms The permissions that should be displayed.
     * @param type The type to show.
     * @param creativeOnly If true, only shows creatives. If false, will try to download/display
     *                     creatives and if that can't happen then will show the default.
     * @return An invisible fragment that takes care of all logistics necessary
     *     to display the view.
     */
    @NonNull
    public static RequestPermissionsCreativeFragment instance(@NonNull String apiKey,
                                                              @NonNull String appKey,
                                                              @NonNull Collection<Permission> perms,
                                                              int type,
                                                              boolean creativeOnly) {
        // The type is normalized here so onCreate reads only TYPE_TEXT, TYPE_IMAGE or TYPE_ANY; a
        // null permission collection becomes an empty list, which makes onCreate close at once.
        Bundle args = new Bundle(3);
        args.putString(PARAM_API_KEY, apiKey);
        args.putString(PARAM_APP_KEY, appKey);
        args.putBoolean(PARAM_CREATIVE_ONLY, creativeOnly);
        args.putInt(PARAM_TYPE, validateType(type));
        args.putParcelableArrayList(PARAM_PERMS, (perms == null) ?
                new ArrayList<Permission>(0) : new ArrayList<>(perms));

        // Create the fragmnet and populate the arguments.
        RequestPermissionsCreativeFragment fragment = new RequestPermissionsCreativeFragment();
        // Parameters travel in the arguments Bundle, which the framework keeps when it recreates
        // the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared tag for whichever permission dialog is shown; its presence makes onCreate close at
     * once and showDialog skip showing another.
     */
    protected static final String DIALOG_FRAGMENT_TAG = "Xapp_Permissions_Dialog";

    /* package */ void waitUntilLoadded(long ms) {
        // Returns once close releases the latch or after ms milliseconds, whichever comes first;
        // mTestingLatch is created in onCreate, so this must be called after that.
        try {
            mTestingLatch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Nothing to do if we were interrupted.
        }
    }

    /**
     * The latch is counted down before the manager check, so tests are released even without a
     * manager. commitAllowingStateLoss lets removal run from the network callback after state may
     * have been saved, and the listener is told only when a manager was found.
     */
    private void close(boolean showingContent) {
        // For tests.
        mTestingLatch.countDown();

        // Remove from the screen
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            manager.beginTransaction().remove(this).commitAllowingStateLoss();

            if (mCreativeListener != null) {
                mCreativeListener.closing(this, showingContent);
            }
        }
    }

    /**
     * Returns null when the platform gives no cache directory; onCreate then disables
     * creative-only mode because there is nowhere to store a response.
     */
    private static File getCacheFile(Context context) {
        File file = null;
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            file = new File(cacheDir, "strategyCache.txt");
        }
        return file;
    }

    /**
     * Both the strategy request and the image creative parameters use this server.
     */
    private static String getServer(Bundle args) {
        String server = DEFAULT_SERVER;
        if (args != null) {
            server = args.getString("XAPP_SERVER_ALT", DEFAULT_SERVER);
        }
        return server;
    }

    /**
     * Does nothing when the fragment has no manager or a dialog tagged DIALOG_FRAGMENT_TAG is
     * already present, so this method never stacks a second permission dialog.
     */
    private void showDialog(DialogFragment dialog) {
        FragmentManager fragManager = getFragmentManager();
        if (fragManager != null) {
            DialogFragment fragment = (DialogFragment) fragManager.findFragmentByTag(DIALOG_FRAGMENT_TAG);
            if (fragment == null) {
                dialog.show(fragManager, DIALOG_FRAGMENT_TAG);
            }
        }
    }

    /**
     * Deletes the file whether or not reading succeeded and shows the response only if it was
     * restored; a non-null return means a dialog was requested. Called from both onCreate and
     * onStart, so a response cached after onCreate is still shown on a later start.
     */
    private StrategyRequestResponse startCached(int type) {
        StrategyRequestResponse response = null;
        File cacheFile = getCacheFile(getContext());
        if (cacheFile != null) {
            // Attempt to read the file.
            response = restoreStrategy(cacheFile);

            // Remove the file so we don't use the strategy again.
            cacheFile.delete();
            if (response != null) {
                Logger2.logDebug("Permission", "Showing cached response.");
                requestPermission(response, type);
            }
        }
        return response;
    }

    /**
     * Displays only the first strategy and its first creative. Every strategy in the response adds
     * one permission built from it, and denied permissions whose name no strategy produced are
     * appended unchanged. Example: denied CAMERA and LOCATION with one strategy building a CAMERA
     * permission yields that CAMERA permission plus the original LOCATION one.
     */
    private void requestPermission(StrategyRequestResponse strategies, int type) {
        // Find the main strategy.
        Strategy strategy = (strategies != null) ? strategies.strategyAt(0) : null;
        Creative creative = null;
        if (strategy != null) {
            // Find the main creative.
            creative = (strategy.numberOfCreatives() == 0) ? null : strategy.creativeAt(0);
        }

        // A strategy with zero creatives falls through to the default dialog just as a missing
        // strategy does.
        if (strategy != null && strategy.numberOfCreatives() != 0) {
            // Figure out which permissions this strategy type applies to.
            HashMap<String, Permission> permMap = new HashMap<>(mDeniedPermissions.size());
            for (Permission request : mDeniedPermissions) {
                permMap.put(request.permission(), request);
            }

            int numberOfStrategies = strategies.numberOfStrategies();
            ArrayList<Permission> perms = new ArrayList<>(numberOfStrategies);
            for (int i = 0; i < numberOfStrategies; i++) {
                // Add the response for this permission type.
                final Permission response = Permission.newPermission(strategies.strategyAt(i)).build();
                perms.add(response);

                // Remove this permission so the original permission
                // doesn't get added.
                permMap.remove(response.permission());
            }

            // Now add permissions that weren't handled by the strategy.
            perms.addAll(permMap.values());

            if (mCreativeListener != null) {
                mCreativeListener.showingStrategy(getServer(getArguments()), strategy, creative);
            }

            // Determine the type to show.
            if ("image".equals(creative.type())) {
                requestImagePermission(perms, strategy, creative);
            } else {
                requestTextPermission(perms, creative);
            }

            // In creative-only mode the shown strategy id is added and the whole set rewritten, so
            // later requests exclude that strategy.
            if (mCreativeOnly) {
                if (mExcludedIds == null) {
                    mExcludedIds = new HashSet<>(1);
                }

                mExcludedIds.add(strategy.id());
                setExcludedIds(getContext(), mExcludedIds);
            }
        } else {
            // The fallback shows an image dialog only for TYPE_IMAGE; TYPE_TEXT and TYPE_ANY both
            // get text.
            if (type == TYPE_IMAGE) {
                requestImagePermission(mDeniedPermissions.copyCollection(), null, null);
            } else {
                requestTextPermission(mDeniedPermissions.copyCollection(), null);
            }
        }

    }

    /**
     * Without a creative the text dialog receives null params; otherwise the creative's proceed
     * and defer texts label its accept and decline buttons.
     */
    private void requestTextPermission(@NonNull Collection<Permission> perms, Creative strategy) {
        RequestPermissionsTextFragment textRequest = RequestPermissionsTextFragment.instance(perms,
                (strategy == null) ? null :
                    new RequestPermissionsTextFragment.Params()
                        .acceptText(strategy.proceedButtonText())
                        .declineText(strategy.deferButtonText())
        );

        showDialog(textRequest);
    }

    /**
     * The image dialog needs the strategy and server along with the creative; when creative is
     * null it receives null params.
     */
    private void requestImagePermission(@NonNull Collection<Permission> perms,
                                        Strategy strategy,
                                        Creative creative) {
        RequestPermissionsImageFragment imageRequest = RequestPermissionsImageFragment.instance(
                perms,
                (creative == null) ? null :
                        new RequestPermissionsImageFragment.Params().creative(
                                strategy, creative, getServer(getArguments())
                        )
        );
        showDialog(imageRequest);
    }

    /**
     * Any IOException while restoring yields null, which startCached treats as no cached response.
     */
    private StrategyRequestResponse restoreStrategy(File file) {
        StrategyRequestResponse response = null;
        try {
            response = StrategyRequestResponse.restore(file);
        } catch (IOException e) {
        }
        return response;
    }

    /**
     * Retains the instance through the superclass because the overridden setRetainInstance throws;
     * a retained fragment keeps mRequestCallback and mDeniedPermissions across configuration
     * changes. The listener is set only when the context implements CreativeListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        super.setRetainInstance(true);
        try {
            mCreativeListener = (CreativeListener)context;
        } catch ( ClassCastException e ) {
            mCreativeListener = null;
        }

        // Reloaded on each attach, so ids written by earlier runs are known before onCreate builds
        // the request.
        mExcludedIds = getExcludedIds(getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The latch is created first, before any close call below can count it down.
        super.onCreate(savedInstanceState);

        // The test latch.
        mTestingLatch = new CountDownLatch(1);

        // Check if we have an existing fragment.
        FragmentManager fragManager = getFragmentManager();
        DialogFragment dialog = (DialogFragment) fragManager.findFragmentByTag(DIALOG_FRAGMENT_TAG);
        // An existing permission dialog is already on screen, so this fragment removes itself and
        // reports nothing shown.
        if (dialog != null) {
            // Kill ourselves.
            close(false);
        } else {
            Bundle safeArgs = (getArguments() != null) ? getArguments() : Bundle.EMPTY;

            // Retrieve the parameters.
            String apiKey = safeArgs.getString(PARAM_API_KEY);
            String appKey = safeArgs.getString(PARAM_APP_KEY);
            String server = getServer(safeArgs);

            // Check that the args are correct.
            boolean creativeOnly = safeArgs.getBoolean(PARAM_CREATIVE_ONLY, false);
            // Without a cache directory a creative-only response could not be stored, so the
            // request runs in normal mode instead.
            if (creativeOnly && getCacheFile(getContext()) == null) {
                creativeOnly = false;
            }
            mCreativeOnly = creativeOnly;

            mType = safeArgs.getInt(PARAM_TYPE, TYPE_TEXT);

            // Check if we have any permissions.
            List<Permission> permissions = safeArgs.getParcelableArrayList(PARAM_PERMS);
            // Named args but wraps the permission list, not the Bundle.
            PermissionWrapper args = new PermissionWrapper(permissions);

            if (args.isEmpty()) {
                close(false);
            } else {
                // Keeps only the requested permissions that are currently denied; if all are
                // granted there is nothing to ask and the fragment closes.
                mDeniedPermissions = args.intersect(PermissionsManager
                                                    .instance(getActivity())
                                                    .getDeniedPermissions(args.names()));

                if (mDeniedPermissions.isEmpty()) {
                    close(false);
                } else {
                    // A cached strategy takes priority over the network; showing it ends this
                    // fragment without sending a request.
                    boolean showingCache = (startCached(mType) != null);
                    if (showingCache) {
                        // We don't need to load past this point.
                        close(true);
                    } else {
                        // The callback starts detached and onStart attaches it, so a response
                        // arriving before onStart is cached and then shown by onStart's
                        // startCached call.
                        mRequestCallback = new RequestCallback(getCacheFile(getContext()),
                                mType,
                                creativeOnly);

                        // Construct the request.
                        XappRestApi api = HttpClient.devRetrofit(server)
                                .create(XappRestApi.class);

                        StrategyRequest.Builder requestBuilder =
                                StrategyRequest.newRequest(apiKey, appKey)
                                        .addPermissions(mDeniedPermissions.names())
                                        .device(new StrategyDevice.Builder(
                                                new DeviceInfo(getContext())
                                        ).build());

                        // Type codes are sent as they are; TYPE_ANY expands to both the text and
                        // image codes.
                        if (mType != TYPE_ANY) {
                            // Only the requested type.
                            requestBuilder.addCreativeType(mType);
                        } else {
                            // Text and images.
                            requestBuilder.addCreativeType(TYPE_TEXT);
                            requestBuilder.addCreativeType(TYPE_IMAGE);
                        }

                        if (mCreativeOnly) {
                            // mExcludedIds may be null here when no exclusion file could be read.
                            requestBuilder.addExcludedStrategies(mExcludedIds);
                        }

                        api.requestStrategy(requestBuilder.build()).enqueue(mRequestCallback);

                        // In creative-only mode the fragment leaves at once, and the callback
                        // always caches the response in this mode instead of showing it.
                        if (mCreativeOnly) {
                            // Close since we won't be displaying.
                            close(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onCreate closed early and there is nothing to show.
        if (mDeniedPermissions == null) {
            return;
        }

        // Picks up a response the callback cached before the first start or while the fragment was
        // stopped.
        if (startCached(mType) != null) {
            close(true);
        } else  {
            if (mRequestCallback != null) {
                // Attached only when no cached dialog was shown, so the in-flight response can be
                // shown directly.
                mRequestCallback.onStart(this);
            }

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            ProgressBar progressBar = new ProgressBar(
                    getContext(), null, android.R.attr.progressBarStyleLarge
            );
            progressBar.setIndeterminate(true);
            progressBar.setLayoutParams(params);

            mDialog = new Dialog(getContext());
            mDialog.setContentView(progressBar);
            // A null background leaves only the spinner visible over the activity.
            mDialog.getWindow().setBackgroundDrawable(null);
            mDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing the spinner and detaching the callback means a response arriving while
        // stopped is cached, then shown from the next onStart.
        if (mDialog != null) {
            mDialog.dismiss();
        }

        if (mRequestCallback != null) {
            mRequestCallback.onStop();
        }
    }

    @Override
    public void setRetainInstance(boolean retain) {
        // Throws on every call, so the retain flag set through super in onAttach cannot be
        // changed.
        throw new UnsupportedOperationException("This fragment is always retained.");
    }

    @SuppressWarnings("ConstantConditions")
    private static void setExcludedIds(@NonNull Context context, @Nullable Set<Integer> ids) {
        if (ids != null && !ids.isEmpty()) {
            File file = new File(context.getFilesDir(), "xapp_excluded_creatives.txt");
            OutputStreamWriter writer = null;
            try {
                // FileOutputStream truncates the file, so each call replaces the stored set
                // entirely.
                if (file.exists() || file.createNewFile() || file.canWrite()) {
                    writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                    String idsString = Arrays.toString(ids.toArray(new Integer[ids.size()]));
                    String writeStr = idsString.replace(' ', ',').replace("[", "").replace("]", "");
                    writer.write(writeStr);
                    writer.flush();
                }
            } catch (IOException e) {
                Logger2.logError("Permission", "Unable to write the excluded files at "
                        + file.getPath());
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        Logger2.logError("Permission", "Error closing writer file.");
                    }
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    private static Set<Integer> getExcludedIds(Context context) {
        Set<Integer> excluded = null;
        File file = new File(context.getFilesDir(), "xapp_excluded_creatives.txt");
        if (file.canRead()) {
            InputStreamReader reader = null;
            try {
                reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                StringBuilder builder = new StringBuilder();
                char[] buff = new char[64];
                // Reads in 64-character chunks until read signals end of stream with -1.
                for (int read = reader.read(buff); read > 0; read = reader.read(buff)) {
                    builder.append(buff, 0, read);
                }

                String str = builder.toString();
                String[] parts =  str.split(",");
                excluded = new HashSet<>(parts.length);
                for (String part : parts) {
                    // Skips empty pieces, such as the one between the doubled commas that
                    // setExcludedIds writes.
                    if (!part.trim().isEmpty()) {
                        excluded.add(Integer.parseInt(part));
                    }
                }
            } catch (FileNotFoundException e) {
                Logger2.logError("Permission", "Unable to find the file " + file.getPath());
            } catch (IOException e) {
                Logger2.logError("Permission", "Unable to read the file " + file.getPath());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Logger2.logError("Permission", "Error closing the file reader.", e);
                    }
                }
            }
        }
        return excluded;
    }

    /**
     * Example: 1 and 2 are kept, while 3, 0 or 4 all become TYPE_ANY (3).
     */
    static int validateType(int type) {
        int ret = TYPE_ANY;
        switch (type) {
            case TYPE_IMAGE:
            case TYPE_TEXT:
                ret = type;
                break;
            case TYPE_ANY:
            default:
                ret = TYPE_ANY;
        }
        return ret;
    }
}
