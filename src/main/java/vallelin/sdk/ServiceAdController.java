/*
 * Controls an ad that plays inside XappService. Attaching starts the service with the ad and
 * registers a RemoteAdController, through which play commands, state queries, the listener and the
 * volume are routed. Releasing releases and then unregisters that remote controller. Request
 * errors become a cancelled tracker result, delivered as a finish event with no ad.
 */
package vallelin.sdk;

import android.content.Context;
import android.content.Intent;

import vallelin.sdk.model.AdTracker;

/**
 * Plays ads through {@link XappService}, a remote service.
 */
final class ServiceAdController extends BaseAdController
{
	private final Context context;
	final RemoteAdController player;

	/**
	 * Unlike the other constructor, this one does not call attach, so the service is not started
	 * here.
	 */
	ServiceAdController(Context context, AdManager manager)
	{
		super(manager);
		this.context = context;
		player =  new RemoteAdController(context);
	}

	ServiceAdController(Context context, AdManager manager, Advertisement2 ad)
	{
		super(manager, ad);
		this.context = context;
		player = new RemoteAdController(context);
		attach(manager, ad);
	}

	@Override
	final void doPause()
	{
		player.pause();
	}

	@Override
	final void attach(AdManager manager, Advertisement2 ad)
	{
		// The ad travels to the service as a parcelable extra under AD_TO_PLAY, which
		// onStartCommand reads back.
		Intent serviceStarter = new Intent(context, XappService.class);
		serviceStarter.putExtra(XappService.AD_TO_PLAY, ad);
		context.startService(serviceStarter);
		player.register();
	}

	@Override
	final void doStart(Advertisement2 ad)
	{
		player.start();
	}

	@Override
	final void doStop()
	{
		player.stop();
	}

	@Override
	final void onRequestError(Throwable ex)
	{
		// Builds a tracker with no ad and records the reason with code 3006. It marks the tracker
		// cancelled with the exception message appended and reports it as the finish result.
		String reason = "Ad Request timed out due to bad network. ";
		int errorCode = 3006;
		String explanation = "An error was thrown downloading the ad";
		String title = "Download error";
		AdTracker adTracker = AdTracker.forAdvertisement(null);
		adTracker.setError(reason, errorCode);
		adTracker.setCancellation(title, explanation + "\n" + ex.getMessage());
		player.onFinish(null, adTracker.toResult());
	}

	@Override
	final void doRelease()
	{
		player.release();
		player.unregister();
	}

	@Override
	public final boolean isPlaying()
	{
		return player.isPlaying();
	}

	@Override
	public final void setPlayListener(PlayListener playListener)
	{
		player.setPlayListener(playListener);
	}

	@Override
	public final void setVolume(int percent)
	{
		player.setVolume(percent);
	}
}
