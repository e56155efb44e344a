/*
 * Shows a TimePickerDialog that starts at the hour and minute stored in the fragment arguments,
 * with an optional title resource. The clock uses 12- or 24-hour mode from the device setting. The
 * picked time is forwarded to the listener set on the fragment.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * Picks a time of day, in the 12- or 24-hour form the device is set to.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public interface TimePickerFragmentListener {
        void onTimeSet(int hourOfDay, int minute);
    }

    private static final String ARG_TITLE_RES = "titleRes";
    private static final String ARG_HOUR = "hour";
    private static final String ARG_MINUTE = "minute";

    private TimePickerFragmentListener _listener;

    /**
     * @param titleRes the title, or 0 for none
     */
    public static TimePickerFragment newInstance(int titleRes, int hourOfDay, int minute) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleRes);
        args.putInt(ARG_HOUR, hourOfDay);
        args.putInt(ARG_MINUTE, minute);
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setTimePickerFragmentListener(TimePickerFragmentListener listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The fragment itself is the OnTimeSetListener, so the dialog's result comes back through
        // onTimeSet.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), this,
                args.getInt(ARG_HOUR), args.getInt(ARG_MINUTE), DateFormat.is24HourFormat(getActivity()));
        // A title of 0 leaves the dialog with its default title.
        if (args.getInt(ARG_TITLE_RES) != 0) {
            dialog.setTitle(args.getInt(ARG_TITLE_RES));
        }
        return dialog;
    }

    /**
     * Passes on only the hour (0 to 23) and minute; the TimePicker view is not forwarded.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // With no listener set, the picked time is dropped.
        if (_listener != null) {
            _listener.onTimeSet(hourOfDay, minute);
        }
    }
}
