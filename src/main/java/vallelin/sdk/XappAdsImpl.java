package vallelin.sdk;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import vallelin.sdk.model.Advertisement;
import vallelin.sdk.voice.Readiness;

final class XappAdsImpl extends XappAds
{
    private final Context context;
    private AdManager engine;

	XappAdsImpl(Context context, SessionCache sessions, Config config, Readiness appVisibility)
	{
		// The application context is kept so neither this object nor the engine holds an activity.
		this.context = context.getApplicationContext();
		this.engine = new AdManager(this.context, sessions, config.copy(), appVisibility);
	}

	/**
	 * Returns an {@link vallelin.sdk.XappAdController} if {@link XappService} has an ad loaded.
	 * <p>
	 * Otherwise, returns {@code null}.
	 *
	 * @return {@link vallelin.sdk.XappAdController} or {@code null}
	 */
	@Override
	public final XappAdController attach()
	{
		XappAdController worker = null;
		// This controller is registered only for the query and unregistered before returning. The
		// worker builds its own connection. Returns null if no ad is loaded.
		RemoteAdController controller = new RemoteAdController(context);
		controller.register();
		if (controller.isLoaded())
		{
			Advertisement2 ad = (Advertisement2) controller.currentAd();
			worker = new ServiceAdController(context, engine, ad);
			// If the service is already playing, the new worker is started so its state matches
			// playback.
			if (controller.isPlaying())
				worker.start();
		}

		controller.unregister();
		return worker;
	}

	/**
	 * Returns an {@link vallelin.sdk.XappAdController} if {@link XappService} has an ad loaded.
	 * <p>
	 * Otherwise, returns {@code null}.
	 *
	 * @param transactor
	 *      The FragmentManager that will be used to anchor this worker.
	 * @param containerId
	 *      The identifier to use for attaching the view to the fragment manager.
	 * @return {@link vallelin.sdk.XappAdController} or {@code null}
	 */
	@Override
	public final XappAdController attach(FragmentManager transactor, int containerId)
	{
		// Same query as attach(), but the worker shows the ad in a fragment under containerId.
		XappAdController worker = null;

		RemoteAdController controller = new RemoteAdController(context);
		controller.register();
		if (controller.isLoaded())
		{
			Advertisement2 ad = (Advertisement2) controller.currentAd();
			worker = new FragmentAdPlayer(engine, transactor, containerId, ad);
			if (controller.isPlaying())
				worker.start();
		}
		controller.unregister();

		return worker;
	}

    /**
     * Creates a controller that plays the supplied ad without a visual component.
     * <p>
     * To show a visual component, use {@link #loadAd(Advertisement, Activity, int)}.
     *
     * @param ad
     *      The {@link Advertisement} to load.
     * @param callback
     *      Not used.
     * @see #loadAd(Advertisement, Activity, int)
     */
    @Override
    final ResourceAdController loadAdAudioOnly(Advertisement ad, LoadCallback callback)
    {
        // Ads must be Advertisement2. Any other Advertisement fails with ClassCastException here
        // and in the other load methods.
        return new ResourceAdController(engine, (Advertisement2)ad);
    }

    @Override
    public final ListenAdController listenForAd(Advertisement adToListen)
    {
        synchronized (this)
        {
            return new ListenAdControllerImpl(engine, (Advertisement2)adToListen);
        }
    }

    @Override
    public final XappAdController loadAd(final Advertisement adToLoad)
    {
        return new ServiceAdController(context, engine, (Advertisement2)adToLoad);
    }

    @Override
    public final XappAdController loadAd(Advertisement adToLoad, Activity container, int requestCode)
    {
        return new InterstitialAdController(engine, container, requestCode, (Advertisement2) adToLoad);
    }

    @Override
    public final XappAdController loadAd(Advertisement adToLoad, Context container)
    {
        return new InterstitialAdController(engine, container, (Advertisement2) adToLoad);
    }

	@Override
	public final XappAdController loadAd(Advertisement adToLoad, FragmentManager transactor, int containerId)
    {
        return new FragmentAdPlayer(engine, transactor, containerId, (Advertisement2)adToLoad);
    }

    @Override
    public final AdRequester newRequest()
    {
        synchronized (this)
        {
            return new AdRequester(context, engine);
        }
    }
}
