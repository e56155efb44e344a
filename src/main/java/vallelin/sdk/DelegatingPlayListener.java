/*
 * Passes each play event to the delegate when one is set and drops it otherwise, so a subclass can
 * override one event and call super.
 */
package vallelin.sdk;

import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Advertisement;

class DelegatingPlayListener implements PlayListener
{
	/**
	 * Package-private and reassigned directly, as ViewAdController.setPlayListener does; null
	 * discards events.
	 */
	PlayListener delegate = null;

	@Override
	public void onPause(Advertisement advertisement)
	{
		if(delegate != null) delegate.onPause(advertisement);
	}

	@Override
	public void onStart(Advertisement advertisement)
	{
		if(delegate != null) delegate.onStart(advertisement);
	}

	@Override
	public void onStop(Advertisement advertisement)
	{
		if(delegate != null) delegate.onStop(advertisement);
	}

	@Override
	public void onFinish(Advertisement advertisement,
	                     AdResult result)
	{
		if(delegate != null) delegate.onFinish(advertisement, result);
	}
}
