package com.quavaren.wallaby;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.quavaren.media.MediaService;
import com.quavaren.media.cast.QuavarenCastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Cast: from the launcher activity, a playing stream moves to the (stand-in) receiver on a
 * tap of the toolbar's route button and comes back to local play on the next. Then the rules the
 * hand-off rests on: the receiver's custom data give a service that lost its state the stream back,
 * and a Triton stream is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    /**
     * The process (and its manager) outlives each test's app: each test gets a manager of its own,
     * and leaves a new one (no receiver connected) to the tests after it.
     */
    @Before
    @After
    public void newCastManager() throws Exception {
        // The manager is held in the static __instance, which is cleared before initialize so that
        // getInstance does not hand back the manager an earlier test connected.
        Field instance = QuavarenCastManager.class.getDeclaredField("__instance");
        instance.setAccessible(true);
        instance.set(null, null);
        QuavarenCastManager.initialize("CC1AD845");
    }

    @Test
    public void routeButtonMovesThePlayingStreamToTheReceiverAndBack() throws Exception {
        final MainActivity activity = Host.startAndPlay();
        final MediaService service = Host.service(MediaService.class);
        // The hand-off moves a playing stream, so casting waits until local play has started.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isPlaying();
            }
        });
        final QuavarenCastManager manager = QuavarenCastManager.getInstance();
        // Kept to check that local play comes back on the same URL after the receiver is left.
        String localUrl = service.getStreamUrl();
        View routeButton = SocialHost.find(activity.getWindow().getDecorView(), MediaRouteButton.class);

        // The first tap connects the receiver; the same button disconnects it on the second tap.
        routeButton.performClick();
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return manager.isConnected() && manager.isRemoteMediaPlaying();
            }
        });
        MediaInfo media = manager.getRemoteMediaInformation();
        JSONObject customData = media.getCustomData();
        // The receiver is given the original stream URL, not the one now playing; a service that
        // lost its state reads this value back.
        assertEquals(service.getOriginalStreamUrl(), customData.getString("streamUrl"));
        assertEquals("LIVE_STREAM", customData.getString("streamType"));

        // Leaving the receiver must resume local play without a new tap on play.
        routeButton.performClick();
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !manager.isConnected() && service.isPlaying();
            }
        });
        assertEquals(localUrl, service.getStreamUrl());
    }

    @Test
    public void serviceThatLostItsStreamTakesItBackFromTheReceiversCustomData() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        Application app = RuntimeEnvironment.getApplication();
        final MediaService first = Host.service(MediaService.class);
        MediaService.playStream(app, Uri.parse("http://localhost/files/streams/wlby-128.mp3"), 3, "WLBY",
                null, " | ", false, null, null, null);
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first.isPlaying();
            }
        });
        final QuavarenCastManager manager = QuavarenCastManager.getInstance();
        // No activity is shown here, so the button is built on the app and registered with the
        // manager before it is tapped.
        tapRouteButton(app);
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return manager.isConnected() && manager.isRemoteMediaPlaying();
            }
        });

        // A new service (the app was restarted while casting) has no stream of its own.
        MediaService second = Host.bind(MediaService.class);
        // The second service has no stream of its own, so all three values can only have come from
        // the receiver's custom data.
        assertEquals(first.getStreamUrl(), second.getStreamUrl());
        assertEquals("http://localhost/files/streams/wlby-128.mp3", second.getOriginalStreamUrl());
        assertEquals(MediaService.StreamType.LIVE_STREAM, second.getStreamType());
    }

    @Test
    public void playingTritonStreamIsRefusedAndTheReceiverDisconnected() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        Application app = RuntimeEnvironment.getApplication();
        final MediaService service = Host.service(MediaService.class);
        MediaService.playTritonStream(app, "broadcaster", "app", "WLBYFM", "WLBY", 3, "WLBY", null, null);
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isPlaying();
            }
        });

        tapRouteButton(app);
        // The refusal needs no network, so running the main looper's pending work is enough to
        // show the toast and the disconnect.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(QuavarenCastManager.getInstance().isConnected());
        assertEquals(app.getString(R.string.mediaplayer_stream_not_supported_on_cast), ShadowToast.getTextOfLatestToast());
        // Refusing the cast leaves the Triton stream playing locally.
        assertEquals(MediaService.StreamType.TRITON, service.getStreamType());
    }

    private static void tapRouteButton(Application app) {
        // addMediaRouterButton returns the button it was given, so it can be clicked in the same
        // expression.
        QuavarenCastManager.getInstance().addMediaRouterButton(new MediaRouteButton(app)).performClick();
    }
}
