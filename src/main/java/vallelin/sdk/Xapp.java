package vallelin.sdk;

import android.content.Context;

/**
 * This class is the access point for all xapp protocols provided by the library.
 */
@SuppressWarnings({"unused", "UnusedReturnValue", "WeakerAccess"})
public abstract class Xapp
{
// ------------------------------------------>INSTANCE<--------------------------------------------

    private static volatile Xapp sInstance = null;

    /**
     * Returns the current {@link Xapp} instance
     *
     * @param ctx Any {@link Context}
     * @return the {@link Xapp} instance
     */
    public static Xapp from(Context ctx)
    {
        // Double-checked locking on a volatile field, so only one XappSession is ever created. A
        // config passed later through the two-argument from is still applied.
        if (sInstance == null)
        {
            synchronized (Xapp.class)
            {
                if (sInstance == null)
                {
                    // The first call without a config creates the session with default settings.
                    sInstance = new XappSession(ctx, new Config());
                }
            }
        }

        return sInstance;
    }

    /**
     * Returns the current {@link Xapp} instance. Will update the configuration options accordingly
     *
     * @param ctx    Any {@link Context}
     * @param config the configuration options
     * @return the {@link Xapp} instance
     */
    @SuppressWarnings("SameReturnValue")
    public static Xapp from(Context ctx, Config config)
    {
        // Every call with a config replaces the session's configuration, even when the instance
        // already exists.
        if (sInstance == null)
        {
            synchronized (Xapp.class)
            {
                if (sInstance == null)
                {
                    sInstance = new XappSession(ctx, config);
                }
                else
                {
                    ((XappSession) (sInstance)).setConfig(config);
                }
            }
        }
        else
        {
            ((XappSession) (sInstance)).setConfig(config);
        }

        return sInstance;
    }

// ----------------------------------------->ACCESS POINT<------------------------------------------

    /**
     * Access point for ad related calls
     *
     * @return {@link XappAds}
     */
    public abstract XappAds xappAds();
}
