/*
 * Checks the path from tapping play on a stream with a Xapp preroll to the stream playing. It
 * installs the ad and voice hosts, registers a local receiver for AD_FINISHED, and notes how many
 * ad results the server has received. Then it taps play, builds the interstitial screen from the
 * intent that was started, and waits for both the broadcast and one new result. Last, it checks
 * that the screen finished, that exactly one result arrived and that one PLAY service intent
 * carried the stream URL.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;
import vallelin.sdk.XappInterstitialActivity;
import vallelin.xvrclientandroid.VoiceHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The type-4 preroll job: play on a stream with a Xapp preroll binds xapp.AdService, which starts
 * a session with the ad server and requests the preroll's ad unit; the ad plays on the
 * interstitial screen (its audio in XappService), its result is reported once, and then the
 * stream plays and AD_FINISHED is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class XappPrerollTest {
    /**
     * A system property holding newline-separated entries; the test compares its entry count
     * before and after the ad.
     */
    private static final String RESULTS = "standin.received.xfp.adserver.example";

    @Test
    public void playWithXappPrerollPlaysTheAdThenTheStream() throws Exception {
        StandInServer.ensureStarted();
        AdHost.install();
        VoiceHost.install(RuntimeEnvironment.getApplication(), VoiceHost.ANSWER);
        Host.bindServices();
        final List<String> finished = new ArrayList<>();
        // Registered before play so that an AD_FINISHED sent during the ad is not missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent.getAction());
            }
        }, new IntentFilter("com.quavaren.wallaby.AD_FINISHED"));
        // split with -1 keeps trailing empty strings, so "a" counts 1 and "a\n" counts 2. This
        // baseline makes the later checks count only this run's results.
        final int reported = System.getProperty(RESULTS, "").split("\n", -1).length;

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.tapMenu(activity, "WLBY Drive");
        // The player shows the stream's title once the feature's view is in place, so the play
        // button can be clicked.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView title = (TextView) activity.findViewById(R.id.audioPlayerTitle);
                return title != null && "WLBY Drive".contentEquals(title.getText());
            }
        });
        activity.findViewById(R.id.audioPlayerPlayButton).performClick();

        final Intent[] started = new Intent[1];
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity consumes the intent, so it is kept in the array for use
                // after the wait.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(XappInterstitialActivity.class.getName(), started[0].getComponent().getClassName());
        // Robolectric does not launch started activities by itself, so the interstitial is built
        // from the captured intent.
        Activity screen = Robolectric.buildActivity(XappInterstitialActivity.class, started[0]).setup().get();
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !finished.isEmpty() && System.getProperty(RESULTS, "").split("\n", -1).length > reported;
            }
        });
        // The extra time lets any second result arrive before the exact count below, which checks
        // that the result was reported once.
        Host.runFor(500);
        assertTrue(screen.isFinishing());
        assertEquals(reported + 1, System.getProperty(RESULTS, "").split("\n", -1).length);
        List<String> plays = new ArrayList<>();
        // Only PLAY intents count. Exactly one, with the stream's URL, means the stream started
        // once after the ad.
        for (Intent service : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if ("com.quavaren.media.PLAY".equals(service.getAction())) {
                plays.add(service.getDataString());
            }
        }
        assertEquals(java.util.Collections.singletonList("http://localhost/files/streams/drive-128.mp3"), plays);
    }
}
