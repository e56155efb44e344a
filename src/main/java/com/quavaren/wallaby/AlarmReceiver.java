/*
 * Handles the scheduled alarm broadcast. It keeps the device awake, reloads the stored alarm
 * settings, and lets updateAfterAlarm schedule the next repeat or switch the alarm off. If a sound
 * is set and the device is not in car mode, it starts the stream or podcast through MediaService
 * and brings the app's launch activity to the front; otherwise it releases the wake lock at once.
 * Playback only happens when the app has a launch intent.
 */
package com.quavaren.wallaby;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.PowerManager;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.data.AlarmAudio;

public class AlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent launchIntent;
		try {
			launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		catch (Exception e) {
			launchIntent = null;
		}

		if (launchIntent != null) {
			AlarmWakeLock.acquire(context);

			AlarmManager alarmManager = new AlarmManager(context);
			AlarmAudio sound = alarmManager.getSound();

			// Reschedules for the next repeat day if any day is active; otherwise turns the alarm
			// off, so a one-time alarm fires once.
			alarmManager.updateAfterAlarm();

			// In car UI mode nothing is played or launched, and the wake lock is dropped
			// immediately.
			if (sound != null && !isCarUiMode(context)) {
				if (sound.isStream) {
					MediaService.playStream(context, Uri.parse(sound.link), sound.name);
				}
				else {
					MediaService.playPodcast(context, Uri.parse(sound.link), sound.name);
				}

				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(launchIntent);
			}
			else {
				AlarmWakeLock.release();
			}
		}
	}

	private static boolean isCarUiMode(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
	}

	public static class AlarmWakeLock {
		/**
		 * A single static lock: each acquire replaces the reference, and release drops whichever
		 * lock was acquired most recently.
		 */
		private static PowerManager.WakeLock __wakeLock;

		public static void acquire(Context context) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			__wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, AlarmWakeLock.class.getSimpleName());
			__wakeLock.acquire();
		}

		public static void release() {
			if (__wakeLock != null) {
				__wakeLock.release();
				__wakeLock = null;
			}
		}
	}
}
