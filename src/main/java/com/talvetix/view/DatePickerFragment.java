/*
 * newInstance stores the initial date and an optional title id in the arguments; onCreateDialog
 * builds a DatePickerDialog from them with this fragment as its date-set callback, and onDateSet
 * passes the chosen date on to the listener without the DatePicker. The listener lives only in a
 * field, so a fragment rebuilt from its arguments reports nothing until one is set.
 */
package com.talvetix.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

/**
 * Picks a date; the month is 0-based as in Calendar.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public interface DatePickerFragmentListener {
        void onDateSet(int year, int month, int day);
    }

    private static final String ARG_TITLE_RES = "titleRes";
    private static final String ARG_YEAR = "year";
    private static final String ARG_MONTH = "month";
    private static final String ARG_DAY = "day";

    private DatePickerFragmentListener _listener;

    /**
     * @param titleRes the title, or 0 for none
     */
    public static DatePickerFragment newInstance(int titleRes, int year, int month, int day) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleRes);
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_DAY, day);
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setDatePickerFragmentListener(DatePickerFragmentListener listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                args.getInt(ARG_YEAR), args.getInt(ARG_MONTH), args.getInt(ARG_DAY));
        // 0 is the no-title marker, so setTitle is called only for a real id.
        if (args.getInt(ARG_TITLE_RES) != 0) {
            dialog.setTitle(args.getInt(ARG_TITLE_RES));
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // With no listener the picked date is dropped.
        if (_listener != null) {
            _listener.onDateSet(year, month, dayOfMonth);
        }
    }
}
