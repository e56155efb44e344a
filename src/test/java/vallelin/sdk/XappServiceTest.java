/*
 * Checks that XappService obeys commands sent through RemoteAdController. The ad is built from
 * inline JSON replies, so no request goes out. The service is created and started with the ad as
 * an extra, and a remote controller is registered with a listener that logs each play event. The
 * ad must be loaded but not playing until start. Pause must then give only a pause event, with no
 * stop or finish.
 */
package vallelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.quavaren.wallaby.AdHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import vallelin.sdk.cache.CacheFactory;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Advertisement;
import vallelin.sdk.rest.models.AdRequestReply;
import vallelin.sdk.rest.models.InitializeReply;

/**
 * The service hears the commands a client sends as local broadcasts; a loaded ad waits for start,
 * and pause pauses it rather than ending it.
 */
@RunWith(RobolectricTestRunner.class)
public class XappServiceTest {
    private static final String INTRO_CUE = "http://static.audio-cdn.example/audio/defaults/default_introductory_cue.mp3";

    @Test
    public void localCommandsStartAndPauseTheAd() {
        // Resets AdHost so that earlier tests leave no host state behind.
        AdHost.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        // Robolectric's MediaPlayer fails on a data source with no registered info; this gives the
        // cue a 5000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(INTRO_CUE), new ShadowMediaPlayer.MediaInfo(5000, 10));
        Gson gson = new Gson();
        InitializeReply init = gson.fromJson("{sessionKey:'s',requestKey:'r',speechConfig:{maxSpeechDuration:6000,confidenceThreshold:50}}", InitializeReply.class);
        AdRequestReply reply = gson.fromJson("{adId:'1',adName:'ad',requestKey:'r'}", AdRequestReply.class);
        Advertisement2 ad = new ReplyAdvertisement(new AdRequest2.AdRequestBuilder().build(),
                new InitReplyConfig("http://localhost/", "api", "app", init), reply, CacheFactory.open(app.getCacheDir()));

        // Flags 0 and start id 1 deliver the ad to onStartCommand as a normal start would.
        Robolectric.buildService(XappService.class, new Intent().putExtra(XappService.AD_TO_PLAY, ad)).create().startCommand(0, 1);
        RemoteAdController remote = new RemoteAdController(app);
        // Registered before any command is sent, so no answer is missed.
        remote.register();
        final List<String> events = new ArrayList<>();
        remote.setPlayListener(new PlayListener() {
            @Override public void onStart(Advertisement a) { events.add("start"); }
            @Override public void onPause(Advertisement a) { events.add("pause"); }
            @Override public void onStop(Advertisement a) { events.add("stop"); }
            @Override public void onFinish(Advertisement a, AdResult r) { events.add("finish"); }
        });
        // Loaded but not yet playing: the service waits for an explicit start.
        assertTrue(remote.isLoaded());
        assertFalse(remote.isPlaying());

        remote.start();
        // Idling the main looper delivers the queued broadcasts and runs what they trigger before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(remote.isPlaying());
        remote.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly start then pause, with no stop or finish after the pause.
        assertEquals(Arrays.asList("start", "pause"), events);
    }
}
