/*
 * Counts started activities through lifecycle callbacks and hands out XappAdsImpl instances that
 * share one SessionCache. The cache is created on the first xappAds call and dropped by setConfig,
 * so each config change starts a new cache with no session.
 */
package vallelin.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

final class XappSession extends Xapp {
    private final Context appContext;

    private final ActivityCounter activityTracker;
    private final LifecycleRegistry lifecycleRegistry;

    private volatile SessionCache sessionCache;
    private volatile Config config;

    XappSession(Context context, Config config) {
        appContext = context.getApplicationContext();
        // Counts the creating activity when the context is one.
        activityTracker = new ActivityCounter(context instanceof Activity ? 1 : 0);
        lifecycleRegistry = new LifecycleRegistry(context);
        // Registration happens only on API 14 or higher, and only when the application context is
        // an Application.
        lifecycleRegistry.callbacks.add(activityTracker);
        // lifecycle callbacks require API level 14
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                lifecycleRegistry.context instanceof Application) {
            ((Application) lifecycleRegistry.context).registerActivityLifecycleCallbacks(activityTracker);
        }

        this.config = config;
    }

    /**
     * Because the cache is dropped, the next xappAds builds a new one from this config.
     */
    final void setConfig(Config config) {
        synchronized(this) {
            this.config = config;
            this.sessionCache = null;
        }
    }

    @Override
    public final XappAds xappAds() {
        SessionCache sessionCache = this.sessionCache;
        Config config = this.config;
        // A missing cache is created under the lock, from the config read on entry.
        synchronized(this) {
            if (sessionCache == null) {
                this.sessionCache = sessionCache = new SessionCache(appContext, config);
            }
        }
        return new XappAdsImpl(appContext, sessionCache, this.config, activityTracker);
    }
}
