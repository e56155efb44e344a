/*
 * Plays ads in a background Service that is driven by local broadcasts. onStartCommand reads an
 * Advertisement2 from the AD_TO_PLAY extra. A different ad id cancels whatever is loaded and loads
 * the new ad audio-only, behind an audio focus controller and an AdBroadcastController that
 * receives command broadcasts such as start, pause and volume. On finish, the result is posted to
 * the ad's server if it has one, and the service stops itself unless the ad was cancelled. Two
 * static flags answer running and shutting-down queries through LocalEventReceiver.
 */
package vallelin.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vallelin.sdk.events.AdFlow;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.AdActionHandler;
import vallelin.sdk.model.AdActions;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.AdTracker;
import vallelin.sdk.model.Advertisement;
import vallelin.sdk.rest.HttpClient;
import vallelin.sdk.rest.models.AdResponseCall;
import vallelin.sdk.rest.models.RestReply;
import vallelin.sdk.util.Logger2;

public class XappService extends Service
{
	public static final String AD_TO_PLAY = "adToPlay";

	/**
	 * Static so that LocalEventReceiver, a static nested class, can read them; set in onCreate,
	 * onDestroy, onStartCommand and shutDown.
	 */
	private static AtomicBoolean mIsRunning = new AtomicBoolean(false);
	private static AtomicBoolean mShutdownCalled = new AtomicBoolean(false);

	private FocusAdController mAudioFocusController;
	private AdBroadcastController mBroadcastSendController;
	private LocalEventReceiver mEventBroadcaster;

	@Override
	public IBinder onBind(Intent intent)
	{
		// A plain Binder exposes no methods; clients communicate through local broadcasts instead.
		return new Binder();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mIsRunning.set(true);
		// A newly created service clears any shutdown flag left by an earlier instance.
		mShutdownCalled.set(false);
		mAudioFocusController = new FocusAdController(this);
		mBroadcastSendController = new AdBroadcastController(this, mAudioFocusController);

		mEventBroadcaster = new LocalEventReceiver(LocalBroadcastManager.getInstance(this));
		// The receiver was just created, so its flag is false and registration takes place,
		// answering XAPP_IS_RUNNING and XAPP_IS_SHUTTING_DOWN queries.
		if(!mEventBroadcaster.receiverRegistered.get())
		{
			IntentFilter filter = new IntentFilter("XAPP_IS_RUNNING");
			filter.addAction("XAPP_IS_SHUTTING_DOWN");
			mEventBroadcaster.broadcastManager.registerReceiver(mEventBroadcaster, filter);
			mEventBroadcaster.receiverRegistered.set(true);
		}
		mEventBroadcaster.broadcastManager.sendBroadcast(new Intent("XAPP_SERVICE_CREATED"));
	}

	@Override
	public void onDestroy()
	{
		// Cleared first, so a running query made during teardown already reports false.
		mIsRunning.set(false);
		super.onDestroy();
		// An unfinished ad is cancelled with a reason. Setting cancelRequested keeps sendResult
		// from calling shutDown for it.
		if(!mBroadcastSendController.adFinished.get())
			mBroadcastSendController.cancelWithReason("Service destroyed before ad finished playing.");

		AdBroadcastSender sender = mBroadcastSendController;
		// The command receiver is unregistered only if loadAd registered it. Then
		// isReceiving=false is broadcast so clients know commands are no longer handled.
		if(sender.started)
			sender.broadcastManager.unregisterReceiver(sender);
		sender.started = false;
		Bundle bundle = new Bundle(1);
		bundle.putBoolean("isReceiving", false);
		sender.sendAction("isReceiving", bundle);

		if(mEventBroadcaster.receiverRegistered.get())
			mEventBroadcaster.broadcastManager.unregisterReceiver(mEventBroadcaster);
		mEventBroadcaster.broadcastManager.sendBroadcast(new Intent("XAPP_SERVICE_DESTROYED"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		synchronized (this)
		{
			// A new start request clears a pending shutdown flag.
			mShutdownCalled.set(false);
			// A null intent, which the system delivers when it restarts a sticky service, yields a
			// null ad.
			Advertisement2 ad = (intent == null ? null : (Advertisement2) intent.getParcelableExtra(AD_TO_PLAY));
			if(ad == null)
			{
				Logger2.logError("XappService", "Unable to play ad because it's null.");
				// A null ad cancels any loaded ad and stops the service.
				if(mBroadcastSendController.isLoaded())
				{
					mBroadcastSendController.cancelWithReason("A" +
					                                          " null ad has been submitted before previous" +
					                                          " ad finished.");
				}
				shutDown();
			}
			else
			{
				Advertisement2 current = (Advertisement2) mBroadcastSendController.currentAd();

				// Resubmitting the loaded ad (same adId) is ignored; any other ad cancels the
				// current one before loading.
				if (current == null || !current.adId().equals(ad.adId()) )
				{
					mBroadcastSendController.cancelWithReason("A new ad is being submitted for playing" +
					                                          " before the previous one finished.");
					loadAd(ad);
				}
			}

			return START_STICKY;
		}
	}

	private void loadAd(Advertisement2 ad)
	{
		ResourceAdController resourceController = Xapp.from(XappService.this).xappAds().loadAdAudioOnly(ad, null);
		ServiceAdListener delegate = new ServiceAdListener(this);
		// The resource controller's ad flow events go to ServiceAdListener, which runs actions and
		// rebroadcasts events.
		resourceController.proxy.delegate = delegate;
		// The focus controller, which onCreate made the innermost controller of the broadcast
		// controller, now drives this ad.
		mAudioFocusController.setDelegate(resourceController);
		// Reset for each ad, so the new ad's finish stops the service unless it is itself
		// cancelled.
		mBroadcastSendController.cancelRequested.set(false);
		mBroadcastSendController.adFinished.set(false);

		// Register for the playback commands, which come as local broadcasts, and announce that
		// the service is receiving them
		AdBroadcastSender sender = mBroadcastSendController;
		// The started flag ensures the command receiver is registered once across consecutive ads.
		if(!sender.started)
		{
			IntentFilter filter = new IntentFilter("getAd");
			filter.addAction("start");
			filter.addAction("pause");
			filter.addAction("stop");
			filter.addAction("release");
			filter.addAction("volume");
			filter.addAction("isLoaded");
			filter.addAction("isPlaying");
			filter.addAction("isReceiving");
			sender.broadcastManager.registerReceiver(sender, filter);
			sender.started = true;
		}
		Bundle bundle = new Bundle(1);
		bundle.putBoolean("isReceiving", true);
		sender.sendAction("isReceiving", bundle);
	}

	private void sendResult(Advertisement2 ad,
						   AdResult result,
	                       final boolean isCanceled)
    {
	    // With no server URL, no report is sent and the service stops directly unless the ad was
	    // cancelled.
	    if (ad.getServerUrl() != null)
	    {
		    AdResponseCall call = new AdResponseCall.Builder()
				    .adTracker(result)
				    .deviceInfo(new DeviceInfo(this))
				    .ad(ad)
				    .build();
		    HttpClient.api(ad.getServerUrl())
		              .adResponse(call).enqueue(new Callback<RestReply>()
		    {
		    	@Override
			    public final void onResponse(Call<RestReply> call, Response<RestReply> response)
		    	{
		        	// Reporting success and failure are treated alike. Each caller of
		        	// cancelWithReason here either loads another ad or stops the service itself.
		        	if (!isCanceled)
		        	{
				        shutDown();
			        }
		        }

			    @Override
			    public final void onFailure(Call<RestReply> call, Throwable t)
			    {
		        	if (!isCanceled)
		        	{
				        shutDown();
			        }
		        }
		    });
	    }
	    else if (!isCanceled)
	    {
		    shutDown();
	    }
    }

	private void shutDown()
	{
		synchronized (this)
		{
			// Set before stopSelf so that XAPP_IS_SHUTTING_DOWN queries report true while the
			// service winds down. The shared lock keeps this from interleaving with onStartCommand
			// clearing the flag.
			mShutdownCalled.set(true);
			stopSelf();
		}
	}

	/**
	 * Intercepts onFinish() so that the result of the ad is reported to the backend
	 * and keeps track of whether the ad was cancelled.
	 */
	private final class AdBroadcastController extends AdBroadcastSender
	{
		final AtomicBoolean cancelRequested = new AtomicBoolean(false);
		final AtomicBoolean adFinished = new AtomicBoolean(false);

		public AdBroadcastController(Context appContext,
		                             XappAdController innermostController)
		{
			super(appContext, innermostController);
		}

		public final void cancelWithReason(String reason)
		{
			// The reason is recorded only when an ad is loaded; the cancel flag and release happen
			// either way.
			if(isLoaded())
			{
				AdTracker tracker = AdTracker.forAdvertisement(currentAd());
				tracker.setCancellation("XappService", reason);
			}

			cancelRequested.set(true);
			release();
		}

		@Override
		public final void onFinish(Advertisement advertisement, AdResult result)
		{
			// sends the result for the ad and, unless cancelled, shuts down the service.
			adFinished.set(true);
			// After the result is dispatched and passed to the superclass, the focus controller
			// drops the finished ad.
			sendResult((Advertisement2)advertisement, result, cancelRequested.get());
			super.onFinish(advertisement, result);
			mAudioFocusController.setDelegate(null);
		}
	}

	/**
	 * Executes the actions of the ad and forwards the ad flow events as local broadcasts.
	 */
	private static final class ServiceAdListener implements AdFlow.Listener
	{
		final WeakReference<Context> contextRef;
		final BroadcastSender forwarder;

		public ServiceAdListener(Context context)
		{
			// Held weakly, so this listener does not keep the service reachable; once it is
			// collected, actions are no longer executed but are still forwarded.
			contextRef = new WeakReference<>(context);
			forwarder = new BroadcastSender(LocalBroadcastManager.getInstance(context));
		}

		@Override
		public final void onProgress(int utteranceMillis, float playProgress)
		{
			forwarder.onProgress(utteranceMillis, playProgress);
		}

		@Override
		public final void onSpeech(String recognizedText, int matchCount)
		{
			forwarder.onSpeech(recognizedText, matchCount);
		}

		@Override
		public final void onAction(AdAction action)
         {
	         // Handle the lower level broadcasts
	         Context context = contextRef.get();
	         if(context != null)
	         {
		         String actionText = null;
		         // Action type names CALL, DOWNLOAD and GOTO get handlers; any other name, or a
		         // null action, executes nothing.
		         if(action != null) actionText = action.getActionType().getName();
				 AdActionHandler handler = null;

		         if ("CALL".equals(actionText))
		         {
			         handler = new AdActions.CallAction(context, action);
		         }
			     else if ("DOWNLOAD".equals(actionText))
		         {
			         handler = new AdActions.InstallAction(context, action);
		         }
			     else if ("GOTO".equals(actionText))
		         {
			         handler = new AdActions.WebAction(context, action);
		         }

		         if(handler != null) handler.execute();
	         }

	         // Send out any registered local broadcasts
	         forwarder.onAction(action);
         }

		@Override
		public final void onState(Advertisement2 advertisement, int state)
		{
			forwarder.onState(advertisement, state);
		}
	}

	static final class LocalEventReceiver extends BroadcastReceiver
	{
		final LocalBroadcastManager broadcastManager;
		final AtomicBoolean receiverRegistered;

		public LocalEventReceiver(LocalBroadcastManager broadcastManager)
		{
			this.broadcastManager = broadcastManager;
			receiverRegistered = new AtomicBoolean(false);
		}

		@Override
		public final void onReceive(Context context, Intent intent)
		{
			Intent response = null;

			// Each query is answered with a matching _RECEIVE broadcast carrying the static flag
			// under "value"; any other action sends nothing.
			switch (intent.getAction())
			{
				case "XAPP_IS_RUNNING":
					response = new Intent("XAPP_IS_RUNNING_RECEIVE");
					response.putExtra("value", mIsRunning.get());
					break;

				case "XAPP_IS_SHUTTING_DOWN":
					response = new Intent("XAPP_IS_SHUTTING_DOWN_RECEIVE");
					response.putExtra("value", mShutdownCalled.get());
					break;
			}

			if(response != null) broadcastManager.sendBroadcast(response);
		}
	}
}
