package vallelin.sdk;

import vallelin.sdk.model.Advertisement;

final class DelegatingAdController extends ControllerWrapper<XappAdController> implements XappAdController
{
	private PlayListener playListener;
	private int volume;
	private XappAdController controller2 = null;

	public DelegatingAdController()
	{
		volume = 100;
		setController(null);
	}

	@Override
	public final void setController(XappAdController controller)
	{
		if (controller2 != null)
			controller2.setPlayListener(null);

		super.setController(controller);
		controller2 = controller;

		if (controller2 != null)
		{
			controller2.setPlayListener(playListener);
			controller2.setVolume(volume);
		}
	}

	@Override
	public final Advertisement currentAd()
	{
		if (controller2 != null)
			return controller2.currentAd();
		return null;
	}

	@Override
	public final boolean isLoaded()
	{
		return controller2 != null && controller2.isLoaded();
	}

	@Override
	public final void setPlayListener(PlayListener playListener)
	{
		this.playListener = playListener;
		if (controller2 != null)
		{
			controller2.setPlayListener(playListener);
		}
	}

	@Override
	public final void setVolume(int percent)
	{
		volume = percent;
		if (controller2 != null)
		{
			controller2.setVolume(percent);
		}
	}
}
