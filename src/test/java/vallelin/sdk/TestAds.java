/*
 * Helpers that set up the SDK as an app would. config builds a Config from an API key and an app
 * key, with the wallaby pair as the default. request asks Xapp for a media ad by name, blocks in
 * Host.runUntil until the load callback fires and returns the ad.
 */
package vallelin.sdk;

import com.quavaren.wallaby.Host;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import vallelin.sdk.model.MediaAdvertisement;

import static org.junit.Assert.assertNull;

/** An app's calls for the SDK tests: the example app's keys (stubs/data/ads/apps.properties), an ad asked for by name. */
final class TestAds {
    private TestAds() {
    }

    static Config config(String apiKey, String appKey) {
        Config config = new Config();
        config.apiKey(apiKey);
        config.appKey(appKey);
        return config;
    }

    static Config config() {
        return config("wallaby-api", "wallaby-app");
    }

    /** The ad the stand-in ad server serves under that name (stubs/data/ads/&lt;name&gt;.json). */
    static Advertisement2 request(String adName) throws Exception {
        // A one-slot array lets the anonymous callback store its outcome, either the ad or the
        // Throwable.
        final Object[] result = new Object[1];
        Xapp.from(RuntimeEnvironment.getApplication(), config()).xappAds().newRequest().adName(adName)
                .requestMedia(new LoadCallback<MediaAdvertisement>() {
                    @Override
                    public void onLoad(MediaAdvertisement ad) {
                        result[0] = ad;
                    }

                    @Override
                    public void onError(Throwable error) {
                        result[0] = error;
                    }
                });
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        // Passes only when an ad arrived; on error assertNull fails and shows the Throwable.
        assertNull(result[0] instanceof Throwable ? result[0] : null);
        return (Advertisement2) result[0];
    }
}
