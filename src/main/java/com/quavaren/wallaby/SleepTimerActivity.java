/*
 * Shows the sleep timer dialog from an otherwise empty activity and finishes the activity when the
 * dialog closes.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SleepTimerActivity extends AppCompatActivity implements SleepTimerDialogFragment.SleepTimerDialogCloseListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SleepTimerDialogFragment dialogFragment = (SleepTimerDialogFragment) getSupportFragmentManager().findFragmentByTag("sleep timer dialog");
		// A restored dialog gets this new instance as its close listener instead of a second
		// dialog being shown.
		if (dialogFragment != null) {
			dialogFragment.setCloseListener(this);
			return;
		}
		dialogFragment = new SleepTimerDialogFragment();
		dialogFragment.setCloseListener(this);
		// Shown on first creation; a restored dialog is reused after a rotation.
		dialogFragment.show(getSupportFragmentManager(), "sleep timer dialog");
	}

	@Override
	public void onSleepTimerDialogClose(SleepTimerDialogFragment dialogFragment) {
		finish();
	}
}
