package vallelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;
import vallelin.sdk.cache.CacheFactory;
import vallelin.sdk.rest.models.AdRequestReply;
import vallelin.sdk.rest.models.InitializeReply;
import vallelin.xvrclientandroid.VoiceHost;

/**
 * An audio ad that asks a question listens: the fed answer is encoded, streamed to the speech
 * stand-in, matched to the ad's call action, and the call opens.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceResponseTest {
    private static final String CUES = "http://static.audio-cdn.example/audio/defaults/";

    @Test
    public void spokenAnswerOpensTheMatchedAction() throws Exception {
        StandInServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO);
        VoiceHost.install(app, VoiceHost.ANSWER);
        for (String cue : new String[] {"default_introductory_cue.mp3", "default_listening_start_cue.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CUES + cue), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        Gson gson = new Gson();
        InitializeReply init = gson.fromJson("{sessionKey:'s',requestKey:'r',speechConfig:{maxSpeechDuration:3000,confidenceThreshold:50}}", InitializeReply.class);
        AdRequestReply reply = gson.fromJson("{adId:'2',adName:'ask',requestKey:'r',actions:[{actionType:'CALL',callPhoneNumber:'5550100'}]}", AdRequestReply.class);
        Advertisement2 ad = new ReplyAdvertisement(new AdRequest2.AdRequestBuilder().build(),
                new InitReplyConfig("http://localhost/", "api", "app", init), reply, CacheFactory.open(app.getCacheDir()));

        Robolectric.buildService(XappService.class, new Intent().putExtra(XappService.AD_TO_PLAY, ad)).create().startCommand(0, 1);
        RemoteAdController remote = new RemoteAdController(app);
        remote.register();
        remote.start();

        long t0 = System.currentTimeMillis(); Intent call = null;
        for (long end = System.currentTimeMillis() + 20000; call == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            call = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("DEBUGVOICE took " + (System.currentTimeMillis() - t0)); assertNotNull("no action opened", call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
    }
}
