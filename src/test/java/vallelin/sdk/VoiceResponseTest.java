/*
 * Builds an audio ad directly from Gson-parsed init and ad-request replies, opens
 * XappInterstitialActivity with it, and starts by hand the XappService the screen asked for. A
 * polling loop on the real clock advances the main looper and sleeps, so that speech work on other
 * threads gets time. The loop runs until a call intent is started or 20 s pass, and records
 * whether LinWaves was ever shown. The other tests drive PlaybackController directly and inflate
 * LinWaves with attributes.
 */
package vallelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.quavaren.wallaby.AdHost;
import com.vallelin.xappanimations.LinWaves;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;
import vallelin.sdk.cache.CacheFactory;
import vallelin.sdk.events.PlaybackController;
import vallelin.sdk.rest.models.AdRequestReply;
import vallelin.sdk.rest.models.InitializeReply;
import vallelin.xvrclientandroid.VoiceHost;

/**
 * An audio ad that asks a question, on the interstitial screen: while it listens the microphone
 * animation shows; the fed answer is encoded, streamed to the speech stand-in, matched to the ad's
 * call action, and the call opens.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceResponseTest {
    /**
     * Base URL of the cue sounds; each cue gets MediaInfo(300, 0) in ShadowMediaPlayer, a 300 ms
     * duration with no preparation delay, so it can play through and complete.
     */
    private static final String CUES = "http://static.audio-cdn.example/audio/defaults/";

    @Test
    public void spokenAnswerOpensTheMatchedAction() throws Exception {
        AdHost.reset();
        StandInServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        // Installs the recorded answer as the voice input the ad will hear.
        VoiceHost.install(app, VoiceHost.ANSWER);
        for (String cue : new String[] {"default_introductory_cue.mp3", "default_listening_start_cue.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CUES + cue), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        Gson gson = new Gson();
        // Gson's fromJson parses leniently, which is why unquoted names and single-quoted strings
        // are accepted here.
        InitializeReply init = gson.fromJson("{sessionKey:'s',requestKey:'r',speechConfig:{maxSpeechDuration:3000,confidenceThreshold:50}}", InitializeReply.class);
        // The single CALL action carries the number that the matched answer opens, hence
        // tel:5550100 below.
        AdRequestReply reply = gson.fromJson("{adId:'2',adName:'ask',requestKey:'r',actions:[{actionType:'CALL',callPhoneNumber:'5550100'}]}", AdRequestReply.class);
        Advertisement2 ad = new ReplyAdvertisement(new AdRequest2.AdRequestBuilder().build(),
                new InitReplyConfig("http://localhost/", "api", "app", init), reply, CacheFactory.open(app.getCacheDir()));

        XappInterstitialActivity screen = Robolectric.buildActivity(XappInterstitialActivity.class,
                new Intent(app, XappInterstitialActivity.class).putExtra(XappInterstitialActivity.PARAM_CURRENT_AD, ad)).setup().get();
        // the host starts the service that the screen asked for
        Robolectric.buildService(XappService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        boolean micShown = false;
        Intent call = null;
        // The deadline uses the wall clock, since the speech work runs outside the main looper's
        // paused clock.
        for (long end = System.currentTimeMillis() + 20000; call == null && System.currentTimeMillis() < end; ) {
            // idleFor moves the looper's clock 100 ms and runs what falls due, then the sleep
            // gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            View mic = findMic(screen.getWindow().getDecorView());
            // ORed in, so a microphone shown at any moment of the exchange counts even if it has
            // gone when the call opens.
            micShown |= mic != null && mic.isShown();
            // getNextStartedActivity takes the intent off the queue, so each started activity is
            // seen once.
            call = shadowOf(app).getNextStartedActivity();
        }
        assertTrue("microphone animation shown", micShown);
        assertNotNull("no action opened", call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
    }

    @Test
    public void aNewSourceWaitsForPlayAndAReleasedPlayerRefusesPauseAndStop() {
        String first = CUES + "default_introductory_cue.mp3", second = CUES + "default_listening_start_cue.mp3";
        for (String cue : new String[] {first, second}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cue), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        PlaybackController player = new PlaybackController();
        player.setDataSource(first);
        // The first cue plays for 1 s of looper time.
        player.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        player.setDataSource(second);
        // idle lets the second source's preparation finish, which must not start playback by
        // itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the second source started without play", player.isPlaying());

        player.release();
        // After release, pause and stop both return false.
        assertFalse(player.pause());
        assertFalse(player.stop());
    }

    /** The microphone animation declared in a layout takes the layout's attributes. */
    @Test
    public void microphoneAnimationInALayoutTakesItsAttributes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(com.quavaren.wallaby.R.attr.finiteLength, "2")
                .addAttribute(com.quavaren.wallaby.R.attr.transparent, "false")
                .build();
        // A null prefix works because the class name passed is fully qualified.
        View waves = LayoutInflater.from(app).createView(app, LinWaves.class.getName(), null, attrs);
        assertEquals(2000, (int) ReflectionHelpers.getField(waves, "mLengthMs"));
        assertFalse(ReflectionHelpers.<Boolean>getField(waves, "mIsTransparent"));
    }

    /**
     * Depth-first search that returns the first LinWaves in tree order, or null when none is
     * attached.
     */
    private static View findMic(View view) {
        if (view instanceof LinWaves) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View mic = findMic(((ViewGroup) view).getChildAt(i));
            if (mic != null) {
                return mic;
            }
        }
        return null;
    }
}
