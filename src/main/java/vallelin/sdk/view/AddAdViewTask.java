/*
 * Runnable that attaches the presenter's ad view to the given group when run.
 */
package vallelin.sdk.view;

import android.view.ViewGroup;

public final class AddAdViewTask implements Runnable {
	final AdViewPresenter presenter;
	final ViewGroup group;

	public AddAdViewTask(final AdViewPresenter presenter, final ViewGroup group) {
		this.presenter = presenter;
		this.group = group;
	}

	@Override
	public void run() {
		// Android's addView throws if the view already has a parent.
		group.addView(presenter.adView);
	}
}
