/*
 * Loads ads and hands them to views, using the session kept in the shared SessionCache. With no
 * session, loadAd first initializes one over the REST API, stores the reply in the cache and
 * rebuilds the services, then requests the ad; with a session it requests at once. setSession
 * builds the service map that requestAd, showAd and createAdFlow read through RequestParams and
 * ConfigHolder, so it must run before them; the constructor calls it.
 */
package vallelin.sdk;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vallelin.sdk.error.CacheException;
import vallelin.sdk.events.AdFlow;
import vallelin.sdk.model.Advertisement;
import vallelin.sdk.model.DeviceInfo;
import vallelin.sdk.model.UserData;
import vallelin.sdk.rest.HttpClient;
import vallelin.sdk.rest.RestModelFactory;
import vallelin.sdk.rest.XappRestApi;
import vallelin.sdk.rest.models.InitializeReply;
import vallelin.sdk.speech.PhraseMatcher;
import vallelin.sdk.speech.ValueLookup;
import vallelin.sdk.vr.RecognizerConfig;
import vallelin.sdk.vr.SpeechRecognizerManager;
import vallelin.sdk.voice.Readiness;

/**
 * An instance of an AdManager represents the currently loaded user session
 * and allows users to hit the server.
 *
 */
final class AdManager {
    private final Context context;
    private final Readiness appVisibility;
    private final Config config;
    private final SessionCache sessionCache;

    /**
     * Null until initialization succeeds, and changed only through setSession.
     */
    SessionInfo session;
    private ValueLookup services;

    /**
     * Both are rebuilt by each setSession call over the same new service map.
     */
    ConfigHolder requestFactory;
    RequestParams adLoader;

    /**
     * Starts from the cached session, which may be null, and builds the matching services at once.
     */
    AdManager(Context context, SessionCache sessionCache, Config config, Readiness appVisibility) {
        this.context = context;
        this.appVisibility = appVisibility;
        this.config = config != null ? config.copy() : new Config();
        this.sessionCache = sessionCache;
        this.session = sessionCache.getSession();
        this.services = null;
        setSession(session);
    }

    public final void loadAd(final AdRequest2 request, final ResultCallback2<Advertisement2> callback) {
        // A null request is reported through the callback rather than thrown, so the callback
        // itself must be non-null.
        if (request == null) {
            callback.onError(new CacheException("Error requesting an ad.  The AdRequest provided was null."));
        } else if (session == null) {
            final SessionCache cache = sessionCache;
            final UserData userData = request.userData;
            final ResultCallback2<RequestParams> sessionCallback = new ResultCallback2<RequestParams>() {
                @Override
                public final void onSuccess(RequestParams value) {
                    // Uses the fields instead of the argument, so it gets the session and loader
                    // that setSession has just replaced.
                    requestAd(session, adLoader, request, callback);
                }

                @Override
                public final void onError(Throwable throwable) {
                    callback.onError(throwable);
                }
            };

            // the session is initialized with the user data first, then the ad is requested.
            final ResultCallback2<SessionInfo> initCallback = new ResultCallback2<SessionInfo>() {
                @Override
                public final void onSuccess(SessionInfo value) {
                    setSession(value);
                    sessionCallback.onSuccess(adLoader);
                }

                @Override
                public final void onError(Throwable throwable) {
                    // A failed init resets the services to the session-less setup before the
                    // caller sees the error.
                    setSession((SessionInfo)null);
                    sessionCallback.onError(throwable);
                }
            };
            final Callback<InitializeReply> replyCallback = new Callback<InitializeReply>() {
                @Override
                public final void onFailure(Call<InitializeReply> call, Throwable t) {
                    initCallback.onError(t);
                }

                @Override
                public final void onResponse(Call<InitializeReply> call, Response<InitializeReply> response) {
                    synchronized(cache) {
                        // A failed or unsuccessful reply stores a null session in the shared
                        // cache and is reported as an error, so no ad is requested without one.
                        cache.session = response != null && response.isSuccessful() ?
                                new InitReplyConfig(cache.config.xappLocationUrl, cache.config.apiKey,
                                        cache.config.appKey, response.body()) : null;
                    }
                    if (cache.session != null) initCallback.onSuccess(cache.session);
                    else initCallback.onError(new CacheException("Error initializing the session."));
                }
            };
            // The init call takes the URL and keys from the cache's config, not from this
            // manager's config. It sends device info built from the cache's context together with
            // the request's user data.
            HttpClient.api(cache.config.xappLocationUrl)
                    .intializeSession(RestModelFactory.initializeCall(cache.context,
                            new vallelin.sdk.DeviceInfo(cache.context), userData, cache.config.apiKey, cache.config.appKey))
                    .enqueue(replyCallback);
        } else {
            requestAd(session, adLoader, request, callback);
        }
    }

    /**
     * Reuses a host found by its tag or adds a new headless one. Because commit is asynchronous, a
     * new host has not run onCreate yet, and its container, listener and position are still null
     * here. A fresh ViewAdController then replaces whatever the host's wrapper held.
     */
    public final AdHostFragment showAd(Advertisement advertisement, FragmentManager fragmentManager, int containerId) {
        AdHostFragment controller = (AdHostFragment) fragmentManager.findFragmentByTag(
                AdHostFragment.class.getCanonicalName());
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (controller == null) {
            controller = AdHostFragment.newInstance(containerId);
            ft.add(controller, AdHostFragment.class.getCanonicalName());
        }
        ft.commit();

        ViewAdController viewController = new ViewAdController(context, this, (Advertisement2) advertisement);
        controller.controller.setController(viewController);
        viewController.setContainer(controller.container);
        viewController.setEventListener(controller.adView);
        // Only a host that already recorded a position resumes from it.
        if (controller.playbackPosition != null) viewController.setDisplayDuration(controller.playbackPosition);
        return controller;
    }

    public final AdFlow createAdFlow(Advertisement advertisement) {
        final AdFlow flow = new AdFlow(requestFactory.config);
        flow.ad = (Advertisement2)advertisement;
        return flow;
    }

    /**
     * Looks up the API and the device info under the "api" and "device" keys that setSession puts
     * in. The copied request loses its session and timeout: the builder sets the timeout to -1,
     * and the session is set to the given one before the call is queued.
     */
    static void requestAd(SessionInfo session, RequestParams loader, final AdRequest2 request,
                          final ResultCallback2<Advertisement2> callback) {
        final XappRestApi api = (XappRestApi) loader.config.find("api");
        final DeviceInfo deviceInfo = (DeviceInfo) loader.config.find("device");

        final AdRequest2.AdRequestBuilder builder = new AdRequest2.AdRequestBuilder(request);
        builder.session = session;

        api.adRequest(RestModelFactory.adRequestCall(deviceInfo, builder.build()))
                .enqueue(new RequestCallback(loader, request, session, callback));
    }

    /**
     * With no session, the matcher gets no voice config and the recognizer a session-less config.
     * Each call creates a new API client, matcher and recognizer and replaces the loader and
     * factory, so objects taken earlier still hold the old services.
     */
    final void setSession(SessionInfo session) {
        this.session = session;
        DeviceInfo deviceInfo = new vallelin.sdk.DeviceInfo(context);
        PhraseMatcher phraseMatcher;
        SpeechRecognizerManager recognizer;
        if (session == null) {
            phraseMatcher = new PhraseMatcher();
            recognizer = new SpeechRecognizerManager(context, new SdkRecognizerConfig(config, deviceInfo));
        } else {
            phraseMatcher = new PhraseMatcher(session.getVoiceConfig());
            recognizer = new SpeechRecognizerManager(context, new SdkRecognizerConfig(config, session, deviceInfo));
        }
        ParamMap serviceMap = new ParamMap();
        serviceMap.put("api", HttpClient.api(config.xappLocationUrl));
        serviceMap.put("device", deviceInfo);
        serviceMap.put("state_manager", appVisibility);
        serviceMap.put("homophones", phraseMatcher);
        serviceMap.put("voice", recognizer);
        this.services = serviceMap;
        this.adLoader = new RequestParams(context, services);
        this.requestFactory = new ConfigHolder(services);
    }

    /**
     * With a session, the recognizer uses its request key and the voice config's maximum speech
     * duration. Without one, it uses an empty key and a fixed period of 6000. Both cases take the
     * audio output name from the device info.
     */
    private static final class SdkRecognizerConfig extends RecognizerConfig {
        public static final Parcelable.Creator<RecognizerConfig> CREATOR = RecognizerConfig.CREATOR;

        public SdkRecognizerConfig(Config config, SessionInfo session, DeviceInfo deviceInfo) {
            super(session.getRequestKey(), config.xappLocationUrl, config.xvrLocationUrl);
            this.timePeriod = session.getVoiceConfig().maxSpeechDuration();
            this.userAudioRoute = deviceInfo.getAudioOutputName();
        }

        public SdkRecognizerConfig(Config config, DeviceInfo deviceInfo) {
            super("", config.xappLocationUrl, config.xvrLocationUrl);
            this.timePeriod = 6000;
            this.userAudioRoute = deviceInfo.getAudioOutputName();
        }
    }
}
