package vallelin.sdk;

import vallelin.sdk.util.Utils;

/**
 * Configuration options for the SDK.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Config
{
    // Defaults below apply to a fresh Config; null URLs passed to the setters fall back to these
    // same defaults.
    boolean shouldHandleAudioFocus = true;

    String xappLocationUrl = "https://xfp.adserver.example/";
    String xvrLocationUrl = "https://xvr.adserver.example/stream";
    String apiKey = null;
    String appKey = null;

    /**
     * Set the apiKey used to access the ad servers.
     *
     * @param apiKey the API key
     */
    public void apiKey(String apiKey)
    {
        this.apiKey = apiKey;
    }

    /**
     * Set the appKey used to access the ad servers.
     *
     * @param appKey the app key
     */
    public void appKey(String appKey)
    {
        this.appKey = appKey;
    }

    /**
     * Returns a new copy of this Config object.
     * @return new Config
     */
    Config copy()
    {
        // Field-by-field copy. Any new field must be added here too, or copies silently revert it
        // to its default.
        Config config = new Config();
        config.shouldHandleAudioFocus = shouldHandleAudioFocus;
        config.xappLocationUrl = xappLocationUrl;
        config.xvrLocationUrl = xvrLocationUrl;
        config.apiKey = apiKey;
        config.appKey = appKey;
        return config;
    }

    // Null-tolerant comparison of both keys; both must match for true.
    boolean sameKeys(Config config)
    {
        return Utils.isEqual((Object) apiKey, (Object) config.apiKey) &&
               Utils.isEqual((Object) appKey, (Object) config.appKey);
    }

    boolean sameServer(Config config)
    {
        return Utils.isEqual((Object) xappLocationUrl, (Object) config.xappLocationUrl);
    }

    boolean sameXvrServer(Config config)
    {
        return Utils.isEqual((Object) xvrLocationUrl, (Object) config.xvrLocationUrl);
    }

    /**
     * Override the default ad server location.
     *
     * @param newUrl location of the server, or null for default
     */
    public void xappLocationUrl(String newUrl)
    {
        // The default literal must stay in step with the field initializer above.
        xappLocationUrl = (newUrl == null ? "https://xfp.adserver.example/" : newUrl);
    }

    /**
     * Override the default XVR server location.
     *
     * @param newUrl location of the server, or null for default
     */
    public void xvrLocationUrl(String newUrl)
    {
        xvrLocationUrl = (newUrl == null ? "https://xvr.adserver.example/stream" : newUrl);
    }
}
