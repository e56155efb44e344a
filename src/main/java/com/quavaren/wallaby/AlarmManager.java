package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.SparseBooleanArray;

import com.quavaren.wallaby.data.AlarmAudio;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for alarm settings and operations
 */
public class AlarmManager {
	private final android.app.AlarmManager _alarmManager;
	private AlarmAudio _sound;
	private int _alarmHour;
	private int _alarmMinutes;
	private boolean _isAlarmOn = false;
	private SparseBooleanArray _alarmActiveDays;
	private PendingIntent _alarmIntent;
	private final SharedPreferences _sharedPreferences;
	
	public AlarmManager(Context context) {
		_alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		_sharedPreferences = context.getSharedPreferences("alarmprefs", Context.MODE_PRIVATE);
		
		_isAlarmOn = _sharedPreferences.getBoolean("on", false);
		// Defaults to 6:00 am when nothing has been saved.
		_alarmHour = _sharedPreferences.getInt("hours", 6);
		_alarmMinutes = _sharedPreferences.getInt("minutes", 0);

		try {
			// A missing preference yields "" which fails to parse, leaving _sound null; an
			// unparseable value is removed so later reads start clean.
			JSONObject soundJson = new JSONObject(_sharedPreferences.getString("sound",""));
			_sound = new AlarmAudio(soundJson);
		}
		catch (JSONException e) {
			_sharedPreferences.edit().remove("sound").apply();
		}

		// Days absent from preferences default to inactive; keys are "d0" (Sunday) through "d6"
		// (Saturday).
		_alarmActiveDays = new SparseBooleanArray(7);
		for (int i = 0; i < 7; i++) {
			_alarmActiveDays.put(i, _sharedPreferences.getBoolean("d"+i, false));
		}
		
		Intent alarmReceiverIntent = new Intent(context, AlarmReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT gives every instance the same PendingIntent, so
		// cancel() in one instance also clears an alarm set by another.
		_alarmIntent = PendingIntent.getBroadcast(context, 0, alarmReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public AlarmAudio getSound() {
		return _sound;
	}

	public void setSound(AlarmAudio sound) {
		_sound = sound;
		try {
			_sharedPreferences.edit().putString("sound", _sound.toJson().toString()).apply();
		}
		catch (JSONException e) {
			// ignore
		}
	}

	/**
	 * @return the hour (0-23) of the alarm
	 */
	public int getAlarmHour() {
		return _alarmHour;
	}
	
	/**
	 * @return the minute of the alarm
	 */
	public int getAlarmMinutes() {
		return _alarmMinutes;
	}

	/**
	 * Called after an alarm fires. With any repeat day set it schedules the next occurrence; with
	 * none it turns the alarm off, so a one-time alarm fires only once.
	 */
	public void updateAfterAlarm() {
		boolean enableAlarm = false;
		for (int i = 0; i < 7; i++) {
			if (_alarmActiveDays.get(i)) {
				enableAlarm = true;
				break;
			}
		}
		if (enableAlarm) setAlarmEnabled(true);
		else setAlarmEnabled(false);
	}

	/**
	 * @return the alarm time as a 12-hour string (e.g. "6:00 am")
	 */
	public String getAlarmTimeString() {
		String time;
		if (_alarmHour == 0) {
			// Hour 0 shows as 12 am and hour 12 as 12 pm; 13 becomes "1:05 pm" for 13:05.
			time = String.format(Locale.US, "%1$d:%2$02d %3$s", 12, _alarmMinutes, "am");
		}
		else if (_alarmHour == 12) {
			time = String.format(Locale.US, "%1$d:%2$02d %3$s", 12, _alarmMinutes, "pm");
		}
		else if (_alarmHour > 12) {
			time = String.format(Locale.US, "%1$d:%2$02d %3$s", _alarmHour-12, _alarmMinutes, "pm");
		}
		else {
			time = String.format(Locale.US, "%1$d:%2$02d %3$s", _alarmHour, _alarmMinutes, "am");
		}
		return time;
	}
	
	/**
	 * @return true if an alarm is scheduled
	 */
	public boolean isAlarmEnabled() {
		return _isAlarmOn;
	}

	/**
	 * Enable/disable the alarm
	 * @param enable	true to enable, false to disable
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setAlarmEnabled(boolean enable) {
		// The reported state, the preference and the system alarm below all follow the
		// requested value.
		_isAlarmOn = enable;
		if (enable) {
			_sharedPreferences.edit().putBoolean("on", true).apply();
			// From KitKat on, set() may be deferred by the system, so setExact is used to keep the
			// chosen time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				_alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, getNextAlarmTime(), _alarmIntent);
			}
			else {
				_alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, getNextAlarmTime(), _alarmIntent);
			}
		}
		else {
			_sharedPreferences.edit().putBoolean("on", false).apply();
			_alarmManager.cancel(_alarmIntent);
		}
	}
	
	/**
	 * @param day	the day index, 0 = sunday through 6 = saturday
	 * @return true if the alarm is enabled to repeat on the specified day
	 */
	public boolean isAlarmActiveOnDay(int day) {
		return _alarmActiveDays.get(day);
	}
	
	/**
	 * Enable or disable the alarm from repeating on the given days
	 * @param days	list of day indices, 0 = sunday through 6 = saturday
	 */
	public void setAlarmActiveDays(List<Integer> days) {
		SharedPreferences.Editor editor = _sharedPreferences.edit();
		for (int day = 0; day < 7; day++) {
			boolean activeDay = days.contains(day);
			_alarmActiveDays.put(day, activeDay);
			editor.putBoolean("d"+day, activeDay);
		}
		editor.apply();
		
		// Rescheduling through setAlarmEnabled replaces the pending broadcast, because the same
		// PendingIntent is reused, so the next trigger reflects the new days.
		if (_isAlarmOn) setAlarmEnabled(true);
	}

	/**
	 * Set the time for the next/current alarm
	 * @param hour		hour of the day (0-23)
	 * @param minutes	minutes of the hour
	 */
	public void setAlarmTime(int hour, int minutes) {
		_alarmHour = hour;
		_alarmMinutes = minutes;
		_sharedPreferences.edit().putInt("hours", hour).putInt("minutes", minutes).apply();
		
		// Reschedules with the new time when the alarm is on; when off, the time is only stored.
		if (_isAlarmOn) setAlarmEnabled(true);
	}

	/**
	 * @return the next alarm time; if no repeat days are set, the next occurrence of the alarm time today or tomorrow
	 */
	public Calendar getNextAlarm() {
		// Seconds and milliseconds are zeroed so the alarm fires at the start of the minute.
		Calendar nextAlarm = Calendar.getInstance();

		nextAlarm.set(Calendar.MILLISECOND, 0);
		nextAlarm.set(Calendar.SECOND, 0);

		// currentDay: 0 = sunday, 1 = monday, etc.
		int currentDay = nextAlarm.get(Calendar.DAY_OF_WEEK) - 1;
		int currentHour = nextAlarm.get(Calendar.HOUR_OF_DAY);
		int currentMinute = nextAlarm.get(Calendar.MINUTE);
		
		// check for any remaining alarms in the week
		for (int day = currentDay; day < 7; day++) {
			if (_alarmActiveDays.get(day)) {
				// On the current day the alarm counts only if its time is still ahead; an exact
				// match on hour and minute counts as passed, so a just-fired alarm is not
				// rescheduled for the same minute.
				if (day != currentDay || _alarmHour > currentHour || (_alarmHour == currentHour && _alarmMinutes > currentMinute)) {
					nextAlarm.add(Calendar.DATE, day - currentDay);
					nextAlarm.set(Calendar.HOUR_OF_DAY, _alarmHour);
					nextAlarm.set(Calendar.MINUTE, _alarmMinutes);
					return nextAlarm;
				}
			}
		}
		
		// check the next week
		for (int day = 0; day <= currentDay; day++) {
			if (_alarmActiveDays.get(day)) {
				// Wraps to next week: with today Friday (5) and only Monday (1) active, this adds
				// 1 + 7 - 5 = 3 days. Scanning up to and including currentDay means a today-only
				// schedule whose time has passed lands exactly 7 days ahead.
				nextAlarm.add(Calendar.DATE, day + 7 - currentDay);
				nextAlarm.set(Calendar.HOUR_OF_DAY, _alarmHour);
				nextAlarm.set(Calendar.MINUTE, _alarmMinutes);
				return nextAlarm;
			}
		}

		// no repeat days set; if the time hasn't passed today, return today
		nextAlarm.set(Calendar.HOUR_OF_DAY, _alarmHour);
		nextAlarm.set(Calendar.MINUTE, _alarmMinutes);
		// Today only if the alarm time is strictly after now: at 6:00 with an alarm of 6:00 this
		// falls through to tomorrow, while 6:01 stays today.
		if (_alarmHour >= currentHour && (_alarmHour != currentHour || _alarmMinutes > currentMinute)) {
			return nextAlarm;
		}

		// otherwise schedule it for tomorrow
		nextAlarm.add(Calendar.DATE, 1);
		return nextAlarm;
	}
	
	/**
	 * @return the next scheduled alarm in milliseconds since epoch
	 */
	private long getNextAlarmTime() {
		return getNextAlarm().getTimeInMillis();
	}
}
