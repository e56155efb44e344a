/*
 * Checks SleepTimer two ways under HostRunner. The first plays audio through a bound MediaService,
 * picks 15 minutes from the toolbar's timer dialog, and advances the main looper's clock to see
 * playback stop and the notification clear. The second calls SleepTimer's static methods directly
 * against the "settings" preferences.
 */
package com.quavaren.wallaby;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.feature.SleepTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sleep timer: chosen from the launcher activity's toolbar, it stops playback when the host's
 * clock passes its time. Then the rule for the timer's expiry.
 */
@RunWith(HostRunner.class)
public class SleepTimerTest {

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() throws Exception {
        StandInServer.ensureStarted();
        MediaService service = Host.bind(MediaService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls at most 200 times, 50 each, until the play button exists; the button appears only
        // after the host has run.
        for (int i = 0; i < 200 && activity.findViewById(R.id.audioPlayerPlayButton) == null; i++) {
            Host.runFor(50);
        }
        activity.findViewById(R.id.audioPlayerPlayButton).performClick();
        // The same bounded wait for MediaService to play, so the assertion below fails instead of
        // the loop running forever.
        for (int i = 0; i < 100 && !service.isPlaying(); i++) {
            Host.runFor(50);
        }
        assertTrue(service.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.action_sleep_timer);
        // Idling the main looper shows the dialog that the menu click posts.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(1); // 15 minutes
        Host.runFor(200);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification stands for the running timer.
        assertEquals(1, shadowOf(notifications).size());

        // At 14 of 15 minutes playback continues; one more minute reaches the limit, playback
        // stops and the notification goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        Host.deliverStartedServices();
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Host.deliverStartedServices();
        assertFalse(service.isPlaying());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void eachChoiceRunsItsMinutesThenTheTimerTurnsOff() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Index 0 means off; setting 3, for example, expects 60 * 60 = 3600 seconds.
        int[] minutes = {0, 15, 30, 60, 90, 120};
        // Each call replaces the previous timer, so setting 5 (120 minutes) is active after the
        // loop.
        for (int setting = 1; setting <= 5; setting++) {
            SleepTimer.setSleepTimer(app, preferences, setting);
            assertEquals(minutes[setting] * 60, SleepTimer.getSecondsRemaining(app, preferences));
        }

        // 119 of 120 minutes leave 60 seconds with the setting still 5; the last minute brings
        // both to 0, so expiry turns the timer off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(119));
        assertEquals(5, SleepTimer.getSetting(preferences));
        assertEquals(60, SleepTimer.getSecondsRemaining(app, preferences));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(0, SleepTimer.getSecondsRemaining(app, preferences));
        assertEquals(0, SleepTimer.getSetting(preferences));
    }
}
