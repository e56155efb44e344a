/*
 * Runs under HostRunner, whose Clock gives the current time, and drives the app through Host
 * helpers and the main looper. The first test sets an alarm through the time picker and toggle of
 * the Alarm Clock screen, advances the looper one minute and delivers started services. It then
 * checks that the stream plays, the launcher activity starts and the wake lock is released once
 * that activity is set up. The other tests pin down the next-alarm rule of AlarmManager. setClock
 * first moves the device time to a known Friday, and daysAfter counts calendar days between two
 * times.
 */
package com.quavaren.wallaby;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.data.AlarmAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm clock: the Alarm Clock screen sets an alarm, and when the host's clock passes it the
 * alarm plays its sound through MediaService and opens the launcher activity. Then the rule that
 * places the next alarm among the days of the week.
 */
@RunWith(HostRunner.class)
public class AlarmClockTest {

    @Test
    public void alarmSetAMinuteAheadPlaysTheStreamOnceTheClockPassesIt() throws Exception {
        StandInServer.ensureStarted();
        MediaService service = Host.bind(MediaService.class);
        MainActivity activity = select("Alarm Clock");

        // Tapping the time container opens a TimePickerDialog, which shows once the looper is
        // idled.
        activity.findViewById(R.id.alarmTimeContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One minute past the host's current time, so the alarm falls within the one-minute
        // advance below.
        Calendar inAMinute = HostRunner.Clock.getInstance();
        inAMinute.add(Calendar.MINUTE, 1);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(inAMinute.get(Calendar.HOUR_OF_DAY), inAMinute.get(Calendar.MINUTE));
        // The positive button saves the picked time; the toggle then turns the alarm on.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.alarmToggleButton).performClick();
        Host.runFor(200);
        // Read before the alarm fires, so the sound can be compared with what plays.
        AlarmAudio sound = new AlarmManager(activity).getSound();
        // Nothing may play while the alarm is still ahead.
        assertFalse(service.isPlaying());

        // Advancing the main looper one minute passes the alarm time and fires it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The receiver's lock, taken before the player takes its own.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Started services are handed over here, so playback can only be checked after this call.
        Host.deliverStartedServices();
        // The alarm's sound is by default the first stream of the live player.
        assertTrue(sound.isStream);
        assertEquals(sound.link, service.getStreamUrl());
        assertTrue(service.isPlaying());
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        // The receiver's lock is still held until the launched activity is built.
        assertTrue(wakeLock.isHeld());
        Robolectric.buildActivity(MainActivity.class, launched).setup();
        // Setting up the launched activity releases the lock.
        assertFalse(wakeLock.isHeld());
        // Without repeat days the alarm rings once.
        assertFalse(new AlarmManager(activity).isAlarmEnabled());
    }

    @Test
    public void withoutRepeatDaysTheAlarmIsTodayWhileItsMinuteIsAheadElseTomorrow() {
        // Friday 07:30:00, at least a week ahead of the host's time.
        Calendar now = setClock(Calendar.FRIDAY, 7, 30);
        AlarmManager alarm = new AlarmManager(RuntimeEnvironment.getApplication());

        alarm.setAlarmTime(7, 31);
        // 7:31 is still ahead today, so 0 days.
        assertEquals(0, daysAfter(now, alarm.getNextAlarm()));
        alarm.setAlarmTime(7, 30);
        // The current minute counts as passed, so the alarm moves to tomorrow.
        assertEquals(1, daysAfter(now, alarm.getNextAlarm()));
        alarm.setAlarmTime(6, 45);
        Calendar next = alarm.getNextAlarm();
        assertEquals(1, daysAfter(now, next));
        assertEquals(6, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, next.get(Calendar.MINUTE));
        // The next alarm falls exactly on the minute, with seconds at zero.
        assertEquals(0, next.get(Calendar.SECOND));
    }

    @Test
    public void repeatDaysGiveTheNextActiveDayWrappingIntoNextWeek() {
        Calendar now = setClock(Calendar.FRIDAY, 7, 30);
        AlarmManager alarm = new AlarmManager(RuntimeEnvironment.getApplication());
        alarm.setAlarmTime(7, 0);

        // Days: 0 = Sunday ... 5 = Friday, 6 = Saturday.
        alarm.setAlarmActiveDays(Arrays.asList(1, 5, 6));
        // Monday, Friday and Saturday are active, and 7:00 has passed on Friday, so the next alarm
        // is Saturday, 1 day on.
        assertEquals(1, daysAfter(now, alarm.getNextAlarm()));
        alarm.setAlarmActiveDays(Collections.singletonList(1));
        // Monday only: Saturday, Sunday, Monday, so 3 days.
        assertEquals(3, daysAfter(now, alarm.getNextAlarm()));
        // Today's time has passed: next week's Friday.
        alarm.setAlarmActiveDays(Collections.singletonList(5));
        assertEquals(7, daysAfter(now, alarm.getNextAlarm()));
        alarm.setAlarmTime(8, 0);
        // 8:00 is still ahead on Friday, an active day, so the alarm is today.
        assertEquals(0, daysAfter(now, alarm.getNextAlarm()));
    }

    @Test
    public void anAlarmTurnedOnWithNoSoundSavedMovesWhenItsTimeChanges() {
        setClock(Calendar.FRIDAY, 7, 30);
        AlarmManager alarm = new AlarmManager(RuntimeEnvironment.getApplication());
        alarm.setAlarmTime(8, 0);
        // Enabled while no alarm sound has been saved.
        alarm.setAlarmEnabled(true);

        // Changing the time of an enabled alarm must leave it on and reschedule it.
        alarm.setAlarmTime(9, 15);
        assertTrue(alarm.isAlarmEnabled());
        android.app.AlarmManager system = RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class);
        // The system alarm must trigger at the new next-alarm time, 9:15 today.
        assertEquals(alarm.getNextAlarm().getTimeInMillis(), shadowOf(system).peekNextScheduledAlarm().getTriggerAtMs());
    }

    /** Starts the launcher activity and taps the menu item with the given label. */
    static MainActivity select(String label) throws Exception {
        MainActivity activity = Host.start();
        Host.tapMenu(activity, label);
        Host.runFor(200);
        return activity;
    }

    /** Moves the host's clock on to the next given day of the week (a week or more ahead) at hour:minute. */
    private static Calendar setClock(int dayOfWeek, int hour, int minute) {
        Calendar time = HostRunner.Clock.getInstance();
        // Adds 7 plus the days to dayOfWeek: from Wednesday (4) to Friday (6) that is 7 + (6 - 4 +
        // 7) % 7 = 9, and from Friday to Friday 7, so the result is always a week or more ahead.
        time.add(Calendar.DATE, 7 + (dayOfWeek - time.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // Sets the device's wall clock to this time, which the AlarmManager under test then reads.
        SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
        return time;
    }

    private static int daysAfter(Calendar now, Calendar next) {
        Calendar day = (Calendar) now.clone();
        // Steps a day at a time, from 0 up to 7 days ahead, comparing year and day of year, so the
        // time of day is ignored. It returns -1 when the next alarm is not within that range.
        for (int days = 0; days < 8; days++, day.add(Calendar.DATE, 1)) {
            if (day.get(Calendar.YEAR) == next.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == next.get(Calendar.DAY_OF_YEAR)) {
                return days;
            }
        }
        return -1;
    }
}
