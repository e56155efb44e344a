/*
 * Forwards ad queries, the play listener and the volume to an XappAdController that can be swapped
 * at any time. It remembers the listener and the volume so that each newly set controller receives
 * them.
 */
package vallelin.sdk;

import vallelin.sdk.model.Advertisement;

final class DelegatingAdController extends ControllerWrapper<XappAdController> implements XappAdController
{
	private PlayListener playListener;
	private int volume;
	private XappAdController adController = null;

	public DelegatingAdController()
	{
		// A volume of 100 percent is what the first real controller receives unless setVolume runs
		// before it.
		volume = 100;
		setController(null);
	}

	@Override
	public final void setController(XappAdController controller)
	{
		// Clears the listener on the outgoing controller so it no longer reports events to the
		// listener it was given.
		if (adController != null)
			adController.setPlayListener(null);

		super.setController(controller);
		adController = controller;

		// Replays the stored listener and volume onto the new controller; with a null controller
		// they wait for the next one.
		if (adController != null)
		{
			adController.setPlayListener(playListener);
			adController.setVolume(volume);
		}
	}

	@Override
	public final Advertisement currentAd()
	{
		if (adController != null)
			return adController.currentAd();
		return null;
	}

	@Override
	public final boolean isLoaded()
	{
		return adController != null && adController.isLoaded();
	}

	@Override
	public final void setPlayListener(PlayListener playListener)
	{
		this.playListener = playListener;
		if (adController != null)
		{
			adController.setPlayListener(playListener);
		}
	}

	@Override
	public final void setVolume(int percent)
	{
		volume = percent;
		if (adController != null)
		{
			adController.setVolume(percent);
		}
	}
}
