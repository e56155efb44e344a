/*
 * Runnable that, when run, loads the given spot image into the ad view's main image.
 */
package vallelin.sdk.view;

import vallelin.sdk.model.SpotImage;

public final class SetMainImageTask implements Runnable {
	final AdViewPresenter presenter;
	final SpotImage image;

	public SetMainImageTask(final AdViewPresenter presenter, final SpotImage image) {
		this.presenter = presenter;
		this.image = image;
	}

	@Override
	public void run() {
		// A null image clears the shown drawable instead of loading.
		presenter.adView.setMainImage(image);
	}
}
