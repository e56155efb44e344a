package com.quavaren.wallaby;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.quavaren.wallaby.feature.SleepTimer;

/**
 * Lets the user turn the sleep timer off or set it to one of the choices of
 * SleepTimer.setSleepTimer (off, 15, 30, 60, 90 or 120 minutes). The title shows the minutes left
 * while the timer runs.
 */
public class SleepTimerDialogFragment extends DialogFragment {

    public interface SleepTimerDialogCloseListener {
        void onSleepTimerDialogClose(SleepTimerDialogFragment dialogFragment);
    }

    private SleepTimerDialogCloseListener _closeListener;

    public void setCloseListener(SleepTimerDialogCloseListener closeListener) {
        _closeListener = closeListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Reading the seconds left also turns an expired timer off, so the checked choice is
        // read after it.
        int secondsRemaining = SleepTimer.getSecondsRemaining(context, preferences);
        // Minutes are rounded up, so 61 seconds shows 2 and the last 59 seconds show 1, never 0.
        String title = secondsRemaining > 0 ?
                getString(R.string.sleep_timer_title_remaining_format, (secondsRemaining + 59) / 60) :
                getString(R.string.sleep_timer_title);

        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(R.array.sleep_timer_options, SleepTimer.getSetting(preferences),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SleepTimer.setSleepTimer(context, preferences, which);
                                // A choice takes effect on tap, with no confirm button; dismissing
                                // also reaches onDismiss and so the close listener.
                                dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional and is told of every dismissal, including cancel and a choice.
        if (_closeListener != null) {
            _closeListener.onSleepTimerDialogClose(this);
        }
    }
}
