/*
 * Sets up process-wide services at startup: Urban Airship push with the stored on/off choice,
 * Localytics when its key resource exists, and the cast manager with a receiver ID read from saved
 * settings. After startup it serves the push setting, the advertising ID, a Volley request queue
 * and image loader built lazily on first use, and an audio feed item list that other components
 * set and read.
 */
package com.quavaren.wallaby;

import android.content.res.Resources;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quavaren.media.cast.QuavarenCastApplication;
import com.quavaren.media.cast.QuavarenCastManager;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.GoogleCast;
import com.quavaren.wallaby.data.FeedItem;
import com.localytics.android.Localytics;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.urbanairship.push.notifications.NotificationFactory;

import java.util.ArrayList;

public class WallabyApplication extends MultiDexApplication
        implements VolleyProvider, AdvertisingIdInterface, PushManagerInterface, QuavarenCastApplication {
    /**
     * Stays NONE when building the Airship config throws IllegalArgumentException, since the
     * assignment below is then never reached.
     */
    private PushProvider _pushProvider = PushProvider.NONE;
    private AdvertisingIdClient.Info _advertisingIdInfo;
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    private ArrayList<FeedItem> _audioRssFeedItems;

    @Override
    public void onCreate() {
        super.onCreate();
        // Defaults to true, so push stays on until the user turns it off; read once here and
        // captured by the ready callback below.
        final boolean isPushEnabled = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);

        Resources resource = getResources();
        String packageName = getPackageName();

        // getIdentifier returns 0 when this package has no such string resource, which the check
        // below treats as Localytics not configured.
        int localyticsAppKey = resource.getIdentifier("settings_localytics_app_key", "string", packageName);

        try {
            AirshipConfigOptions options = new AirshipConfigOptions.Builder()
                    .applyDefaultProperties(this)
                    .build();
            _pushProvider = PushProvider.URBAN_AIRSHIP;
            // The callback may run once Airship is ready rather than inline, so it applies the
            // preference value captured at startup.
            UAirship.takeOff(this, options, new UAirship.OnReadyCallback() {
                @Override
                public void onAirshipReady(UAirship uAirship) {
                    PushManager pushManager = uAirship.getPushManager();
                    pushManager.setUserNotificationsEnabled(isPushEnabled);
                    NotificationFactory notificationFactory = pushManager.getNotificationFactory();
                    // Reuses an existing factory and only sets its large icon; otherwise it builds
                    // a default factory with the same icon, then installs whichever one results.
                    if (notificationFactory != null) {
                        notificationFactory.setLargeIcon(R.drawable.ic_launcher);
                    } else {
                        notificationFactory = new DefaultNotificationFactory(getApplicationContext());
                        ((DefaultNotificationFactory) notificationFactory).setLargeIcon(R.drawable.ic_launcher);
                    }
                    pushManager.setNotificationFactory(notificationFactory);

                    Log.d(WallabyApplication.class.getSimpleName(), "Urban Airship Channel ID: " + pushManager.getChannelId());
                }
            });
        } catch (IllegalArgumentException e) {
            // A config error is logged and startup continues with no push provider.
            Log.d(WallabyApplication.class.getSimpleName(), "No Urban Airship: " + e.getMessage());
        }

        if (localyticsAppKey != 0) {
            Localytics.integrate(this);
        }

        // MediaService casts through the manager from its start, before this run's config comes:
        // the receiver is that of the GoogleCast API in the config MainActivity stored last.
        String castApplicationId = null;
        // The stored "apis" JSON falls back to an empty array; with several GoogleCast entries the
        // last one wins, and with none the ID stays null.
        for (Api api : Api.fromJsonString(getSharedPreferences("settings", MODE_PRIVATE).getString("apis", "[]"))) {
            if (api instanceof GoogleCast) {
                castApplicationId = ((GoogleCast) api).getApplicationId();
            }
        }
        QuavarenCastManager.initialize(castApplicationId);
    }

    @Override
    public PushProvider getPushMessagingProvider() {
        return _pushProvider;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        // Uses the same key and default as onCreate, so it reports the stored choice even before
        // Airship is ready.
        return getSharedPreferences("settings", MODE_PRIVATE).getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);
    }

    @Override
    public void setPushMessagingEnabled(final boolean isEnabled) {
        // The call goes to Airship only when Airship was picked at startup, but the preference is
        // saved in every case so the next launch applies it.
        if (_pushProvider == PushProvider.URBAN_AIRSHIP) {
            UAirship.shared(new UAirship.OnReadyCallback() {
                @Override
                public void onAirshipReady(UAirship airship) {
                    airship.getPushManager().setUserNotificationsEnabled(isEnabled);
                }
            });
        }

        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // an immediate isPushMessagingEnabled call sees the new value.
        getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", isEnabled)
                .apply();
    }

    @Override
    public void setAdvertisingIdInfo(AdvertisingIdClient.Info advertisingIdInfo) {
        _advertisingIdInfo = advertisingIdInfo;
    }

    @Override
    public String getAdvertisingId(boolean enforceLimitSetting) {
        // Returns null when no info has been set yet, or when the caller enforces the limit and
        // the user limited ad tracking; with enforceLimitSetting false the ID is returned even
        // when tracking is limited.
        return _advertisingIdInfo == null || (enforceLimitSetting && _advertisingIdInfo.isLimitAdTrackingEnabled())
                ? null
                : _advertisingIdInfo.getId();
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Built on the first call and reused afterwards.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newRequestQueue(this);
        }
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        if (_imageLoader == null) {
            // Uses the same lazily built request queue and Volley's shared image cache, so image
            // loads go through the one queue.
            _imageLoader = new CacheImageLoader(getRequestQueue(),
                    QuavaRenVolley.getSharedImageCache());
        }
        return _imageLoader;
    }

    /**
     * Null until setAudioRssFeedItems is called; the list reference itself is stored and returned,
     * so callers share one list.
     */
    public ArrayList<FeedItem> getAudioRssFeedItems() {
        return _audioRssFeedItems;
    }

    public void setAudioRssFeedItems(ArrayList<FeedItem> audioRssFeedItems) {
        _audioRssFeedItems = audioRssFeedItems;
    }
}
