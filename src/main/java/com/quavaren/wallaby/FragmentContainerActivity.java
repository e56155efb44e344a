/*
 * Hosts one fragment, named by class and given arguments through intent extras, under a toolbar,
 * and serves it shared services through the implemented interfaces. On first creation it reads an
 * AppConfig bundle from the intent, and on re-creation it reads the config from saved state. From
 * that config it builds analytics, finds the Twitter Api and styles the toolbar. When there is no
 * config, it falls back to the "settings" preferences. The media service is bound in onResume and
 * unbound in onStop, and its live-stream state is passed to analytics. Activities in this package
 * that are started from fragments receive the config.
 */
package com.quavaren.wallaby;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.media.MediaService;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FragmentContainerActivity extends AppCompatActivity implements VolleyProvider, EventTrackerInterface, ShareProvider,
        FeatureSupportInterface {

    /**
     * Pass in the Fragment class name as extra string "com.quavaren.wallaby.fragmentClass"
     * and arguments as extra bundle "com.quavaren.wallaby.fragmentArgs"
     */
    public static Intent createIntent(Context context, String fragmentClassName,
                                      Bundle fragmentArgs) {
        // No config is added here. The config arrives only if the caller adds it under the
        // APP_CONFIG extra, or if a fragment hosted here starts this activity through
        // startActivityFromFragment.
        Intent intent = new Intent(context, FragmentContainerActivity.class);
        intent.putExtra("com.quavaren.wallaby.fragmentClass", fragmentClassName);
        intent.putExtra("com.quavaren.wallaby.fragmentArgs", fragmentArgs);
        return intent;
    }

    private Toolbar _toolbar;
    private SharedPreferences _sharedPreferences;
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    private AppConfig _appConfig;
    private AnalyticsUtil _analyticsUtil;
    private ShareUtil _shareUtil;
    private MediaService _mediaService;
    private Twitter _twitter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);
        _toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);
        _sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);

        initializeVolley();

        // On re-creation the fragment manager restores the hosted fragment itself, so only
        // config-derived state is rebuilt; adding the fragment again would stack a duplicate.
        if (savedInstanceState != null) {
            _appConfig = savedInstanceState.getParcelable("com.quavaren.wallaby.APP_CONFIG");
            // isStreaming gives false at this point, because the media service is only bound
            // later, in onResume.
            _analyticsUtil = new AnalyticsUtil(this, _appConfig, isStreaming());
            _analyticsUtil.initialize(_sharedPreferences, false);
            initializeApis();
            configureActionBar();
        } else {
            Intent startingIntent = getIntent();
            Bundle bundle = startingIntent.getBundleExtra("com.quavaren.wallaby.APP_CONFIG");
            if (bundle != null) {
                // The config travels inside its own Bundle, and setting the class loader lets that
                // bundle unparcel AppConfig.
                bundle.setClassLoader(AppConfig.class.getClassLoader());
                _appConfig = bundle.getParcelable("com.quavaren.wallaby.APP_CONFIG");
                _analyticsUtil = new AnalyticsUtil(this, _appConfig, isStreaming());
                _analyticsUtil.initialize(_sharedPreferences, false);
            }
            // These run even without a config, and then both fall back to values in preferences.
            initializeApis();
            configureActionBar();

            // A missing class name throws and ends the activity. So does an unknown class, a class
            // that is not a Fragment (asSubclass throws ClassCastException), or one without a
            // public no-argument constructor.
            if (!startingIntent.hasExtra("com.quavaren.wallaby.fragmentClass")) {
                throw new RuntimeException("Missing fragment class name.");
            }
        
            try {
                Class<? extends Fragment> fragmentClass = Class.forName(startingIntent.getStringExtra("com.quavaren.wallaby.fragmentClass")).asSubclass(Fragment.class);
                Fragment fragment = fragmentClass.newInstance();
                // createIntent with null args still puts the extra, so hasExtra is true and
                // getParcelableExtra returns null. An empty bundle is then made so the
                // in-container flag still reaches the fragment. Without the extra at all, the
                // fragment gets no arguments.
                if (startingIntent.hasExtra("com.quavaren.wallaby.fragmentArgs")) {
                    Bundle arguments = startingIntent.getParcelableExtra("com.quavaren.wallaby.fragmentArgs");
                    if (arguments == null) {
                        arguments = new Bundle();
                    }
                    arguments.putBoolean("com.quavaren.wallaby.fragmentInContainer", true);
                    fragment.setArguments(arguments);
                }
                getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainerContainer, fragment).commit();
            } catch (InstantiationException e) {
                throw new RuntimeException("Failed to instantiate fragment", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Default constructor not public", e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Could not find fragment class: " + startingIntent.getStringExtra("com.quavaren.wallaby.fragmentClass"), e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_analyticsUtil != null) {
            _analyticsUtil.onResume(_sharedPreferences);
        }

        // Binds only when not already connected. Calling startService first keeps the service
        // running after this activity unbinds.
        if (_mediaService == null) {
            Intent mediaServiceIntent = new Intent(this, MediaService.class);
            startService(mediaServiceIntent);
            bindService(mediaServiceIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the config on re-creation without reading the intent's bundle.
        outState.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels only the shared-queue requests that were tagged with this activity.
        _requestQueue.cancelAll(this);
        if (_analyticsUtil != null) {
            // Analytics learns the streaming state before unbinding, while isStreaming can still
            // read the service.
            _analyticsUtil.onStop(isStreaming());
        }

        if (_mediaService != null) {
            // Clearing the field lets onResume bind again, because an ordinary unbind does not
            // call onServiceDisconnected.
            unbindService(_mediaServiceConnection);
            _mediaService = null;
        }
    }

    private boolean isStreaming() {
        // An unbound service counts as not streaming; a bound one counts only while it is playing
        // with stream type LIVE_STREAM.
        return _mediaService != null && _mediaService.isPlaying() && _mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM;
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        // This override replaces the config extra only when the target is an activity in this
        // app's package.
        ComponentName componentName = intent.getComponent();
        // Unlike the four-argument overload, this one overwrites any config extra the caller
        // already put on the intent.
        if (componentName != null && componentName.getPackageName().equals(getPackageName())) {
            Bundle bundle = new Bundle(1);
            bundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
            intent.putExtra("com.quavaren.wallaby.APP_CONFIG", bundle);
        }
        super.startActivityFromFragment(fragment, intent, requestCode);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        // Keeps a config extra the caller set. Intents without an explicit component pass through
        // unchanged, because the package cannot be checked.
        if (!intent.hasExtra("com.quavaren.wallaby.APP_CONFIG")) {
            ComponentName componentName = intent.getComponent();
            if (componentName != null && componentName.getPackageName().equals(getPackageName())) {
                Bundle bundle = new Bundle(1);
                bundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
                intent.putExtra("com.quavaren.wallaby.APP_CONFIG", bundle);
            }
        }
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Filled lazily, so a call that comes before onCreate's initialization still gets the
        // application's shared objects.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    /*************************
     * INTERFACE ShareProvider
     *************************/

    @Override
    public void shareItem(Shareable item) {
        // ShareUtil is built on the first share with whatever _twitter holds at that moment, and
        // is then reused.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _twitter);
        }
        _shareUtil.shareItem(item);
    }

    @Override
    public void shareItem(Shareable item, String customShareOption, ShareUtil.CustomShareHandler customShareHandler) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _twitter);
        }
        _shareUtil.shareItem(item, customShareOption, customShareHandler);
    }

    @Override
    public String getStoreUrl() {
        // Null when no config was supplied, as for the other config-backed getters below.
        return _appConfig == null ? null : _appConfig.getSettings().storeUrl;
    }

    /**************************************
     * INTERFACE EventTrackerInterface
     **************************************/

    @Override
    public void logEvent(EventType event, String... extraValues) {
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(event, isStreaming(), extraValues);
        }
    }

    /***************************************
     * INTERFACE FeatureSupportInterface
     ***************************************/

    @Override
    public void registerMenuChangeListener(MenuChangeListener listener) {
    }

    @Override
    public void unregisterMenuChangeListener(MenuChangeListener listener) {
    }

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Each feature fragment is added on top of the current one and put on the back stack, so
        // Back removes it and shows the one beneath again.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(R.id.fragmentContainerContainer, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void showFeatureDialogFragment(Feature feature, DialogFragment fragment) {
        fragment.show(getSupportFragmentManager(), "dialog feature");
    }

    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType displayType,
                                           Fragment fragment) {
        // Detail display type is not used here
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(R.id.fragmentContainerContainer, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public int getContentAreaHeight() {
        View fragmentContainerContainer = findViewById(R.id.fragmentContainerContainer);
        // Gives 0 when the container view is missing, and also before layout has measured it.
        return fragmentContainerContainer == null ? 0 : fragmentContainerContainer.getHeight();
    }

    @Override
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType featureType) {
        // Gives an empty list rather than null when there is no config, so callers can iterate
        // without a check.
        return _appConfig == null ? new ArrayList<Feature>(0) : _appConfig.getFeaturesOfType(featureType);
    }

    @Override
    public ArrayList<Feature> getFeaturesWithParent(int parentId) {
        return _appConfig == null ? new ArrayList<Feature>(0) : _appConfig.getFeaturesWithParent(parentId);
    }

    @Override
    public Api getApiOfType(Api.ApiType apiType) {
        return _appConfig == null ? null : _appConfig.getApiOfType(apiType);
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        // This host supplies no registration client, so callers always get null.
        return null;
    }

    @Override
    public boolean hasPushMessaging() {
        // Because && binds tighter than ||, push exists either when analytics reports its own
        // push, or when the application implements PushManagerInterface with a provider other than
        // NONE.
        return _analyticsUtil != null && _analyticsUtil.hasLocalyticsPush() ||
                getApplication() instanceof PushManagerInterface &&
                        ((PushManagerInterface) getApplication()).getPushMessagingProvider() != PushManagerInterface.PushProvider.NONE;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        return _analyticsUtil != null && _analyticsUtil.isLocalyticsPushEnabled(_sharedPreferences) ||
                getApplication() instanceof PushManagerInterface &&
                        ((PushManagerInterface) getApplication()).isPushMessagingEnabled();
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        // The setting goes to the same backend that hasPushMessaging checks first: the analytics
        // push preference, or else the application's push manager. With neither present, nothing
        // changes.
        if (_analyticsUtil != null && _analyticsUtil.hasLocalyticsPush()) {
            Localytics.setLocalyticsPushEnabled(_sharedPreferences, enabled);
        } else if (getApplication() instanceof PushManagerInterface) {
            ((PushManagerInterface) getApplication()).setPushMessagingEnabled(enabled);
        }
    }

    @Override
    public boolean isDefaultWeatherUnitCelcius() {
        return _appConfig != null && _appConfig.getSettings().celsius;
    }

    @Override
    public String getAdvertisingId(boolean throwIfLimitAdTrackingEnabled) {
        // Gives null when the application does not implement AdvertisingIdInterface.
        if (getApplication() instanceof AdvertisingIdInterface) {
            return ((AdvertisingIdInterface)getApplication()).getAdvertisingId(throwIfLimitAdTrackingEnabled);
        }
        return null;
    }

    @Override
    public void quit() {
        finish();
    }

    /******************
     * PRIVATE HELPERS
     ******************/

    private void initializeApis() {
        // With a config, its Twitter Api is used. Otherwise the first Twitter in the "apis"
        // preference JSON is taken, and _twitter stays null if there is none.
        if (_appConfig != null) {
            _twitter = _appConfig.getTwitterApi();
        } else {
            // If no app config, API may have been stored in preferences
            if (_sharedPreferences.contains("apis")) {
                List<Api> apis = Api.fromJsonString(_sharedPreferences.getString("apis", ""));
                for (Api api : apis) {
                    if (api instanceof Twitter) {
                        _twitter = (Twitter)api;
                        break;
                    }
                }
            }
        }
    }

    private void configureActionBar() {
        if (_appConfig != null) {
            AppConfig.Settings settings = _appConfig.getSettings();
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, settings);
        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
        }
    }

    private void initializeVolley() {
        if (_requestQueue == null) {
            // Each object is fetched once from the application; the cast requires the application
            // to implement VolleyProvider.
            _requestQueue = ((VolleyProvider)getApplication()).getRequestQueue();
        }
        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider)getApplication()).getImageLoader();
        }
    }

    /**
     * Sets and clears _mediaService, which isStreaming and the bind check in onResume both read.
     */
    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _mediaService = ((MediaService.LocalBinder) service).getService();
        }
    };

}
