/*
 * Runnable that, when run, hides the ad's close button and schedules it to reappear after
 * delayMillis.
 */
package vallelin.sdk.view;

public final class CloseButtonDelayTask implements Runnable {
	final long delayMillis;
	final AdViewPresenter presenter;

	public CloseButtonDelayTask(final AdViewPresenter presenter, final long delayMillis) {
		this.presenter = presenter;
		this.delayMillis = delayMillis;
	}

	@Override
	public void run() {
		// A negative delay leaves the button hidden.
		presenter.adView.showCloseButtonAfter(delayMillis);
	}
}
