package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.text.format.DateFormat;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.feature.SleepTimer;

import java.util.Date;

/**
 * Runs the sleep timer. SleepTimer.setSleepTimer sends this receiver a broadcast whenever the
 * timer is set; it then shows the countdown notification and schedules itself for the
 * expiration, when it stops playback and turns the timer off.
 */
public class SleepTimerReceiver extends BroadcastReceiver {

    /**
     * A fixed id, so each broadcast replaces the same notification and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Removes the countdown notification and the scheduled expiration.
     */
    public static void clearNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        android.app.AlarmManager alarmManager =
                (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This matches the alarm set in onReceive because createExpirationIntent always builds the
        // same PendingIntent.
        alarmManager.cancel(createExpirationIntent(context));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Setting 0 means off; the broadcast sent when the timer is turned off ends here and
        // removes the notification and alarm.
        if (SleepTimer.getSetting(preferences) == 0) {
            clearNotification(context);
            return;
        }

        // The expiration alarm lands here, and <= 0 also covers an alarm delivered late or a
        // broadcast sent after the time ran out.
        if (SleepTimer.getTimeRemaining(preferences) <= 0) {
            // Time is up: stop playback, then turn the timer off (which also clears the
            // notification).
            MediaService.stop(context);
            SleepTimer.setSleepTimer(context, preferences, 0);
            return;
        }

        // The stored expiration is wall-clock milliseconds, as both RTC_WAKEUP and the
        // notification's time expect.
        long expiration = preferences.getLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", 0);
        PendingIntent expirationIntent = createExpirationIntent(context);
        android.app.AlarmManager alarmManager =
                (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, set() may be deferred and batched, so setExact keeps the stop on time;
        // earlier, set() fires at the given time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, expiration, expirationIntent);
        } else {
            alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, expiration, expirationIntent);
        }

        // The notification counts down to the expiration and opens the sleep timer dialog.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, SleepTimerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        String stopTime = DateFormat.getTimeFormat(context).format(new Date(expiration));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.sleep_timer_title))
                .setContentText(context.getString(R.string.sleep_timer_notification_format, stopTime))
                .setWhen(expiration)
                .setUsesChronometer(true)
                .setOngoing(true)
                .setContentIntent(contentIntent);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private static PendingIntent createExpirationIntent(Context context) {
        // The same request code and intent every time, so a new setting replaces the scheduled
        // expiration and clearNotification cancels it.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, SleepTimerReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
