/*
 * Shows an AdViewPresenter on top of an ad that plays in XappService. Attach wires a
 * ServiceAdController into a DelegatingAdController and fills the view with the ad's image and a
 * wave animation. It also registers a local broadcast receiver that feeds the presenter. Playback
 * commands go through the delegating controller, while view events reach ViewForwarder, which
 * records taps and closes on the tracker. The showing flag remembers visibility, so a container
 * set later shows or hides the view to match.
 */
package vallelin.sdk;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.vallelin.xappanimations.LinWaves;

import java.util.concurrent.TimeUnit;

import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.AdTracker;
import vallelin.sdk.model.Advertisement;
import vallelin.sdk.model.SpotImage;
import vallelin.sdk.util.Utils;
import vallelin.sdk.view.AdViewPresenter;
import vallelin.sdk.view.AddAdViewTask;
import vallelin.sdk.view.CloseButtonDelayTask;
import vallelin.sdk.view.SetMainImageTask;
import vallelin.sdk.view.ViewEventListener;

/**
 * A controller designed to be used for displaying an {@link AdViewPresenter}
 * while the ad plays in the background.
 */
final class ViewAdController extends BaseAdController
{
	private final Context appContext;
	final DelegatingAdController controller;
	private final DelegatingListener listener;
	private final AdViewPresenter presenter;
	/**
	 * Created anew by each attach and unregistered on release or on finish.
	 */
	private BroadcastDispatcher receiver;
	private boolean showing;
	/**
	 * Null until setDisplayDuration is called; after that it replaces the ad's skip offset as the
	 * close-button delay.
	 */
	private Long displayDuration;
	private final ViewForwarder viewForwarder;
	private final LocalBroadcastManager broadcastManager;

	ViewAdController(Context context, AdManager engine, Advertisement2 ad)
	{
		super(engine, ad);
		appContext = context.getApplicationContext();
		controller = new DelegatingAdController();
		listener = new DelegatingListener();
		// DelegatingListener sits between playback and the app's listener so that finishing
		// unregisters the broadcast receiver first.
		controller.setPlayListener(listener);
		presenter = new AdViewPresenter(context);
		presenter.hideView();
		viewForwarder = new ViewForwarder();
		// View events from the presenter reach ViewForwarder before any app listener.
		presenter.forwarder.listener = viewForwarder;
		broadcastManager = LocalBroadcastManager.getInstance(context);
		attach(engine, ad);
		showing = false;
	}

	@Override
	final void doPause()
	{
		controller.pause();
		presenter.hideOverlay();
	}

	final void setDisplayDuration(long millis)
	{
		displayDuration = millis;
	}

	final void setContainer(ViewGroup container)
	{
		final AdViewPresenter presenter = this.presenter;
		// Detaches the ad view from any previous parent before adding it to the new container; a
		// null container only detaches it.
		presenter.closeAdView();

		if (container != null)
		{
			// Off the main thread, the add is posted to the container's own message queue.
			if (AdViewPresenter.isMainThread())
			{
				container.addView(presenter.adView);
			}
			else
			{
				final AddAdViewTask task = new AddAdViewTask(presenter, container);
				container.post(task);
			}
		}

		presenter.parent = container;
		// Reapplies visibility, so a container attached while the ad is showing displays the view
		// at once.
		if (showing)
			this.presenter.showView();
		else
			this.presenter.hideView();
	}

	final void setEventListener(ViewEventListener listener)
	{
		viewForwarder.delegate = listener;
	}

	@Override
	final void attach(AdManager engine, Advertisement2 ad)
	{
		receiver = new BroadcastDispatcher();
		broadcastManager.registerReceiver(receiver, BroadcastDispatcher.createFilter());
		receiver.listeners.add(presenter);
		ServiceAdController serviceController = new ServiceAdController(appContext, engine, ad);
		serviceController.player.register();
		// If the service is already playing, the view is shown immediately rather than waiting for
		// doStart.
		if (serviceController.isPlaying()) {
			showing = true;
			presenter.showView();
		}
		controller.setController(serviceController);

		LinWaves waves = new LinWaves(appContext);
		waves.setStyle(1);
		waves.setGradientColorRes(new int[]{
				R.color.xappBlue,
				R.color.xappPurple});
		// Example: a longest speech of 4000 ms gives a 4500 ms animation.
		int duration = (int) ad.getMaxSpeechDuration();
		waves.setFiniteLength(duration + 500, TimeUnit.MILLISECONDS);
		SpotImage imageSpot = ad.getImageSpot();
		if (AdViewPresenter.isMainThread())
			presenter.adView.setMainImage(imageSpot);
		else
			presenter.adView.post(new SetMainImageTask(presenter, imageSpot));
		presenter.adView.setAnimation(waves);
	}

	@Override
	final void doStart(Advertisement2 ad)
	{
		showing = true;
		controller.start();
		long duration;
		// Example: after setDisplayDuration(5000), the close button appears after 5 s whatever the
		// ad's skip offset is.
		if (displayDuration != null)
		{
			duration = displayDuration;
		}
		else
		{
			duration = ad.getSkipOffsetMillis();
		}
		presenter.hideOverlay();
		final AdViewPresenter presenter = this.presenter;
		if (AdViewPresenter.isMainThread())
		{
			presenter.adView.showCloseButtonAfter(duration);
		}
		else
		{
			final CloseButtonDelayTask task = new CloseButtonDelayTask(presenter, duration);
			presenter.adView.post(task);
		}
		presenter.showView();
	}

	@Override
	final void doStop()
	{
		controller.stop();
		presenter.hideOverlay();
	}

	@Override
	final void onRequestError(Throwable ex)
	{
		String reason = "Ad Request timed out due to bad network. ";
		int errorCode = 3006;
		String explanation = "An error was thrown downloading the ad";
		String title = "Download error";
		AdTracker adTracker = AdTracker.forAdvertisement(null);
		adTracker.setError(reason, errorCode);
		adTracker.setCancellation(title, explanation + "\n" + ex.getMessage());
		// Sent through DelegatingListener, so the receiver is unregistered before the app listener
		// hears of the failure.
		listener.onFinish(null, adTracker.toResult());
	}

	@Override
	final void doRelease()
	{
		showing = false;
		controller.release();
		presenter.hideOverlay();
		presenter.closeAdView();
		broadcastManager.unregisterReceiver(receiver);
	}

	@Override
	public final boolean isPlaying()
	{
		return controller.isPlaying();
	}

	@Override
	public final void setPlayListener(PlayListener listener)
	{
		// Only the delegate changes; the DelegatingListener stays installed on the controller.
		this.listener.delegate = listener;
	}

	@Override
	public final void setVolume(int percent)
	{
		controller.setVolume(percent);
	}

	private final class DelegatingListener extends DelegatingPlayListener
	{
		@Override
		public final void onFinish(Advertisement advertisement,
		                           AdResult result)
		{
			// Stops presenter broadcasts before the finish event reaches the app's listener.
			broadcastManager.unregisterReceiver(receiver);
			super.onFinish(advertisement, result);
		}
	}

	/**
	 * Listens for events from the view, updates {@link AdTracker} accordingly and
	 * handles the event unless the registered delegate already did.
	 */
	private final class ViewForwarder implements ViewEventListener
	{
		// delegate who receives forwarded events
		ViewEventListener delegate;

		@Override
		public final boolean onClose()
		{
			boolean shouldClose = true;

			// The delegate claims the close by returning true; then nothing is recorded or
			// released and false is returned.
			if(delegate == null || !delegate.onClose())
			{
				Advertisement2 advertisement = (Advertisement2) currentAd();
				if(advertisement != null)
				{
					AdTracker adTracker = AdTracker.forAdvertisement(advertisement);
					adTracker.imageDismissed = true;
					adTracker.setCancellation("Cancel Button", "The user has pressed the cancel button.");
					// The dismissal and cancellation are written to the ad's tracker before the
					// controller is released.
					release();
				}
			}
			else
			{
				shouldClose = false;
			}

			return shouldClose;
		}

		@Override
		public final boolean onTap(float x, float y)
		{
			Advertisement2 advertisement = (Advertisement2) currentAd();

			boolean opened = advertisement != null;
			if(opened) {
				AdTracker adTracker = AdTracker.forAdvertisement(advertisement);
				adTracker.touchLocationX = x;
				adTracker.touchLocationY = y;

				// Coordinates are recorded even when the delegate consumes the tap; the target URL
				// opens only when it does not.
				opened = delegate == null || !delegate.onTap(x, y);
				if (opened) Utils.openUrl(appContext, advertisement.targetUrl());
			}

			// False when no ad is current or the delegate consumed the tap.
			return opened;
		}
	}
}
