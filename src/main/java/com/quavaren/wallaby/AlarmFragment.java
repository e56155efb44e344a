/*
 * Shows and edits the single alarm's settings (time, repeat days, sound and on/off state), reading
 * and writing them through an AlarmManager that stores them and schedules the system alarm.
 * onCreate builds the sound list from the arguments given to newInstance. inject binds the views
 * and routes clicks to doSetTime, doSetRepeat and doSetSound, each of which opens a child dialog.
 * That dialog's callback (onTimeSet, onListItemsSelected or onListItemSelected) writes the choice
 * to the manager and then calls updateAlarmDisplay to redraw. The view fields are only set between
 * inject in onCreateView and reset in onDestroyView.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quavaren.view.ColorableSwitch;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.feature.Alarm;
import com.quavaren.wallaby.feature.FeatureColors;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.TimePickerFragment;

import java.util.ArrayList;
import java.util.List;

public class AlarmFragment extends Fragment implements ListDialogFragment.ListDialogFragmentListener, ListDialogFragment.ListDialogFragmentMultiChoiceListener, TimePickerFragment.TimePickerFragmentListener {
	
	/**
	 * View fields are null until inject runs in onCreateView and are nulled again by reset, so
	 * they may only be touched while the view exists.
	 */
	ColorableSwitch _toggle;
	TextView _time;
	TextView _repeat;
	TextView _soundName;

	/**
	 * The four caption labels, recolored together through LABEL_SETTER.
	 */
	List<TextView> _labels;

	/**
	 * Used with ButterKnife.apply to give each label the alarm feature's foreground color; the
	 * index argument is not used.
	 */
	static final ButterKnife.Setter<TextView, Alarm> LABEL_SETTER = new ButterKnife.Setter<TextView, Alarm>() {
		@Override
		public void set(TextView view, Alarm feature, int index) {
			view.setTextColor(feature.getForegroundColor());
		}
	};

	private AlarmManager _alarmManager;
	private String[] _dayNames;
	/**
	 * Parallel to _sounds: position i in the sound dialog names _sounds.get(i), which is how
	 * onListItemSelected maps a tap back to a sound.
	 */
	private String[] _soundNames;
	private Alarm _feature;
	private List<AlarmAudio> _sounds;
	private AlarmAudio _sound;
	private EventTrackerInterface _eventTracker;

	public static AlarmFragment newInstance(Alarm feature, ArrayList<AlarmAudio> streams) {
		AlarmFragment fragment = new AlarmFragment();
		
		Bundle args = new Bundle(2);
		args.putParcelable("com.quavaren.wallaby.feature", feature);
		args.putParcelableArrayList("com.quavaren.wallaby.Streams", streams);
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// The host activity must implement EventTrackerInterface; otherwise the cast fails and
			// is rethrown with a message naming the context and the required interface.
			_eventTracker = (EventTrackerInterface) context;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement " + EventTrackerInterface.class.getSimpleName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_alarmManager = new com.quavaren.wallaby.AlarmManager(getActivity());
		_dayNames = getResources().getStringArray(R.array.feature_alarm_days_of_week);

		Bundle bundle = getArguments();
		_feature = bundle.getParcelable("com.quavaren.wallaby.feature");
		// Copies the argument list so that appending the feature's extra audio on the next line
		// does not change the list held in the arguments Bundle.
		_sounds = new ArrayList<AlarmAudio>(bundle.<AlarmAudio>getParcelableArrayList("com.quavaren.wallaby.Streams"));
		_sounds.addAll(_feature.getAdditionalAudio());

		_soundNames = new String[_sounds.size()];
		for (int i = 0; i < _soundNames.length; i++) {
			_soundNames[i] = _sounds.get(i).name;
		}

		_sound = _alarmManager.getSound();
		// With no stored sound and at least one available, the first entry becomes the default and
		// is persisted, so the alarm has something to play.
		if (_sound == null && _sounds.size() > 0) {
			_sound = _sounds.get(0);
			_alarmManager.setSound(_sound);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_alarm, container, false);
		
		// Returning true consumes every touch on the root view so it goes no further; ACTION_UP is
		// turned into a click.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
				return true;
			}
		});
		// Must run before the coloring below, because the view fields are null until it binds
		// them.
		inject(ButterKnife.Finder.VIEW, this, view);

		int color = _feature.getForegroundColor();
		view.setBackgroundColor(_feature.getBackgroundColor());
		_time.setTextColor(color);
		_repeat.setTextColor(color);
		_soundName.setTextColor(color);
		_toggle.setColors(_feature.getColors());
		ButterKnife.apply(_labels, LABEL_SETTER, _feature);

		// Dividers use a border color derived from the foreground color rather than the foreground
		// color itself.
		color = FeatureColors.createBorderColor(color);
		view.findViewById(R.id.alarmDivider1).setBackgroundColor(color);
		view.findViewById(R.id.alarmDivider2).setBackgroundColor(color);
		view.findViewById(R.id.alarmDivider3).setBackgroundColor(color);
		view.findViewById(R.id.alarmDivider4).setBackgroundColor(color);

		updateAlarmDisplay();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the references to the destroyed view hierarchy; the view fields are unusable until
		// the next onCreateView.
		reset(this);
	}

	@Override
	public void onTimeSet(int hourOfDay, int minute) {
		// If the alarm is on, setAlarmTime also reschedules the system alarm for the new time.
		_alarmManager.setAlarmTime(hourOfDay, minute);
		updateAlarmDisplay();
	}

	@Override
	public void onListItemsSelected(ListDialogFragment dialog, List<Integer> indices) {
		// The indices are used directly as day numbers (0 = Sunday to 6 = Saturday), so the repeat
		// options' order must match that numbering. Any day not in the list is cleared, and an
		// enabled alarm is rescheduled.
		_alarmManager.setAlarmActiveDays(indices);
		updateAlarmDisplay();
	}

	@Override
	public void onListItemSelected(ListDialogFragment dialog, int position) {
		_sound = _sounds.get(position);
		_alarmManager.setSound(_sound);
		updateAlarmDisplay();
	}
	
	public void doSetTime() {
		TimePickerFragment dialog = TimePickerFragment.newInstance(R.string.feature_alarm_set_time, _alarmManager.getAlarmHour(), _alarmManager.getAlarmMinutes());
		dialog.setTimePickerFragmentListener(this);
		dialog.show(getChildFragmentManager(), "dialog");
	}
	
	public void doSetRepeat() {
		// One check per day, 0 = Sunday to 6 = Saturday, so the dialog opens showing the current
		// repeat days.
		boolean[] initialChecks = new boolean[7];
		for (int i = 0; i < 7; i++) {
			initialChecks[i] = _alarmManager.isAlarmActiveOnDay(i);
		}
		ListDialogFragment dialog = ListDialogFragment.newMultiChoiceInstance(R.string.feature_alarm_repeat, getResources().getStringArray(R.array.feature_alarm_repeat_options), initialChecks, true);
		dialog.setListDialogFragmentMultiChoiceListener(this);
		dialog.show(getChildFragmentManager(), "dialog");
	}
	
	public void doSetSound() {
		ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.feature_alarm_sound, _soundNames, true);
		dialog.setListDialogFragmentListener(this);
		dialog.show(getChildFragmentManager(), "dialog");
	}

	/**
	 * Enabling schedules the next occurrence and disabling cancels it. Enabling also logs the
	 * six-hour band of the alarm hour; for example, hour 7 falls in "6am - 12pm" and hour 18 in
	 * "6pm - 12am".
	 */
	public void toggleAlarm(boolean isChecked) {
		_alarmManager.setAlarmEnabled(isChecked);
		if (isChecked) {
			int hourOfDay = _alarmManager.getAlarmHour();
			String quarter;
			if (hourOfDay < 6) quarter = "12am - 6am";
			else if (hourOfDay < 12) quarter = "6am - 12pm";
			else if (hourOfDay < 18) quarter = "12pm - 6pm";
			else quarter = "6pm - 12am";

			_eventTracker.logEvent(EventTrackerInterface.EventType.ALARM_SET, quarter);
		}
	}
	
	private void updateAlarmDisplay() {
		_toggle.setChecked(_alarmManager.isAlarmEnabled());
		_time.setText(_alarmManager.getAlarmTimeString());
		
		// Each flag starts true and is cleared by a day that contradicts it. Days 0 and 6 form the
		// weekend: an active weekend day clears weekdays, and an inactive weekday clears weekdays.
		// With all seven active, both weekdays and weekends end false and only everyday stays
		// true. With none active, both also end false, so the switch reaches case 0.
		boolean weekdays = true, weekends = true, everyday = true;
		ArrayList<String> activeDays = new ArrayList<String>(6);
		for (int day = 0; day < 7; day++) {
			if (_alarmManager.isAlarmActiveOnDay(day)) {
				activeDays.add(_dayNames[day]);
				if (day == 0 || day == 6) weekdays = false;
				else weekends = false;
			}
			else {
				everyday = false;
				if (day == 0 || day == 6) weekends = false;
				else weekdays = false;
			}
		}
		
		if (everyday) {
			_repeat.setText(R.string.feature_alarm_every_day);
		}
		else if (weekdays) {
			_repeat.setText(R.string.feature_alarm_weekdays);
		}
		else if (weekends) {
			_repeat.setText(R.string.feature_alarm_weekends);
		}
		else {
			switch (activeDays.size()) {
				case 0:
					_repeat.setText(R.string.feature_alarm_repeat_never);
					break;
				case 1:
					_repeat.setText(getString(R.string.feature_alarm_one_day_format, activeDays.get(0)));
					break;
				case 2:
					_repeat.setText(getString(R.string.feature_alarm_two_days_format, activeDays.get(0), activeDays.get(1)));
					break;
				// Three or more scattered days are listed by the first three characters of each
				// day name, separated by commas, in Sunday-to-Saturday order.
				default:
					StringBuilder sb = new StringBuilder(activeDays.get(0).substring(0, 3));
					for (int i = 1; i < activeDays.size(); i++) {
						sb.append(", ").append(activeDays.get(i).substring(0, 3));
					}
					_repeat.setText(sb.toString());
					break;
			}
		}
		
		// _sound stays null only when no sound was stored and none was available.
		if (_sound != null) {
			_soundName.setText(_sound.name);
		}
	}

	/**
	 * Binds the target's views and attaches its click and checked-change handlers.
	 */
	public static void inject(ButterKnife.Finder finder, final AlarmFragment target, Object source) {
		// The description string is only used in the error that findRequiredView reports when the
		// view is missing.
		View toggleView = finder.findRequiredView(source, R.id.alarmToggleButton, "field '_toggle' and method 'toggleAlarm'");
		target._toggle = (ColorableSwitch) toggleView;
		((ColorableSwitch) toggleView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				target.toggleAlarm(isChecked);
			}
		});
		View timeView = finder.findRequiredView(source, R.id.alarmTimeValue, "field '_time'");
		target._time = (TextView) timeView;
		View repeatView = finder.findRequiredView(source, R.id.alarmRepeatValue, "field '_repeat'");
		target._repeat = (TextView) repeatView;
		View soundNameView = finder.findRequiredView(source, R.id.alarmSoundValue, "field '_soundName'");
		target._soundName = (TextView) soundNameView;
		View container = finder.findRequiredView(source, R.id.alarmSoundContainer, "method 'doSetSound'");
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				target.doSetSound();
			}
		});
		container = finder.findRequiredView(source, R.id.alarmRepeatContainer, "method 'doSetRepeat'");
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				target.doSetRepeat();
			}
		});
		container = finder.findRequiredView(source, R.id.alarmTimeContainer, "method 'doSetTime'");
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				target.doSetTime();
			}
		});
		// These four labels form the list that onCreateView recolors through LABEL_SETTER.
		target._labels = ButterKnife.Finder.listOf(new TextView[] {
				(TextView) finder.findRequiredView(source, R.id.alarmTimeLabel, "_labels"),
				(TextView) finder.findRequiredView(source, R.id.alarmRepeatLabel, "_labels"),
				(TextView) finder.findRequiredView(source, R.id.alarmSoundLabel, "_labels"),
				(TextView) finder.findRequiredView(source, R.id.alarmAlarmLabel, "_labels")});
	}

	public static void reset(AlarmFragment target) {
		target._toggle = null;
		target._time = null;
		target._repeat = null;
		target._soundName = null;
		target._labels = null;
	}
}
