/*
 * Each test builds its part of the SDK directly: an ad request through Xapp.from with keys from
 * TestAds.config, the app's AdService through Host.bind and its binder, and the InitializeUser
 * builder. Asynchronous outcomes are gathered into lists by a callback or by a local broadcast
 * receiver, and Host.runUntil waits for the first one. The locale test swaps the JVM default
 * locale and restores it in a finally block.
 */
package vallelin.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonParser;
import com.quavaren.media.MediaService;
import com.quavaren.wallaby.AdHost;
import com.quavaren.wallaby.Host;
import com.quavaren.wallaby.data.XappSettings;
import com.quavaren.wallaby.xapp.AdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.StandInServer;
import vallelin.sdk.model.MediaAdvertisement;
import vallelin.sdk.model.UserData;
import vallelin.sdk.rest.models.InitializeUser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the ad request rests on: a session the server refuses fails the load before any ad is
 * asked for; and when the app's AdService cannot load an ad, the play it was handed goes on. The
 * user's birth date goes to the server with ASCII digits whatever the device's locale.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {
    @Test
    public void refusedSessionFailsTheLoadWithoutAnAdRequest() throws Exception {
        StandInServer.ensureStarted();
        AdHost.install();
        final List<Throwable> errors = new ArrayList<>();
        // other-api and other-app are keys the server refuses, so session initialization fails;
        // onLoad stays empty since only an error is expected.
        Xapp.from(RuntimeEnvironment.getApplication(), TestAds.config("other-api", "other-app")).xappAds().newRequest()
                .adName("wlby-brand").requestMedia(new LoadCallback<MediaAdvertisement>() {
                    @Override
                    public void onLoad(MediaAdvertisement ad) {
                    }

                    @Override
                    public void onError(Throwable error) {
                        errors.add(error);
                    }
                });
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !errors.isEmpty();
            }
        });
        // The message comes from the session step, which shows the load failed before any ad was
        // asked for.
        assertEquals("Error initializing the session.", errors.get(0).getMessage());
    }

    @Test
    public void failedAdLoadStillStartsThePlay() throws Exception {
        StandInServer.ensureStarted();
        AdHost.install();
        Application app = RuntimeEnvironment.getApplication();
        final List<String> finished = new ArrayList<>();
        // The service announces the end of its ad attempt on the local broadcast manager with this
        // action.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent.getAction());
            }
        }, new IntentFilter("com.quavaren.wallaby.AD_FINISHED"));
        XappSettings settings = new XappSettings(JsonParser.parseString(
                "{\"api_key\":\"wallaby-api\",\"app_key\":\"wallaby-app\",\"dfp_network\":\"wallaby\",\"dfp_adunit\":\"no-such-unit\"}").getAsJsonObject());
        // The play intent handed to playAd targets MediaService; the test expects it to be started
        // after the failed ad.
        Intent play = new Intent("com.quavaren.media.PLAY", null, app, MediaService.class);

        AdService service = Host.bind(AdService.class);
        ((AdService.XappBinder) service.onBind(new Intent(app, AdService.class))).getService(settings).playAd(play);
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !finished.isEmpty();
            }
        });
        // The next started service is the very play intent, so the play went on despite the failed
        // ad.
        assertEquals(play, shadowOf(app).getNextStartedService());
    }

    @Test
    public void birthDateKeepsAsciiDigitsInAnArabicLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            // GregorianCalendar months count from zero, so 4 is May and the expected string has
            // 05.
            UserData user = new UserData.Builder().birthday(new GregorianCalendar(1990, 4, 17)).build();
            assertEquals("1990-05-17", new InitializeUser.Builder().user(user).build().mBirthday);
        } finally {
            // Restoring the default locale keeps the Arabic locale from leaking into later tests
            // in the same JVM.
            Locale.setDefault(before);
        }
    }
}
