/*
 * Turns a successful ad-request reply into a ReplyAdvertisement backed by an on-disk resource
 * cache, then hands it to the ResultCallback2. An unsuccessful HTTP status or a transport failure
 * is reported through onError as a CacheException instead. The params supply the Context for the
 * cache directory.
 */
package vallelin.sdk;

import android.content.Context;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vallelin.sdk.cache.Cache2;
import vallelin.sdk.cache.CacheFactory;
import vallelin.sdk.error.CacheException;
import vallelin.sdk.model.AdTracker;
import vallelin.sdk.rest.models.AdRequestReply;

final class RequestCallback implements Callback<AdRequestReply>
{
	final RequestParams params;
	final AdRequest2 request;
	final SessionInfo session;
	final ResultCallback2 callback;

	RequestCallback(RequestParams params, AdRequest2 request, SessionInfo session, ResultCallback2 callback)
	{
		this.params = params;
		this.request = request;
		this.session = session;
		this.callback = callback;
	}

	@Override
	public final void onResponse(Call<AdRequestReply> call, Response<AdRequestReply> response)
	{
		if (response.isSuccessful())
		{
			AdRequestReply reply = response.body();
			Context context = params.context;
			File cacheDir = context.getCacheDir();
			// Resources live in an XappResources folder under the app cache directory, created
			// with its parents if absent, before the cache is opened on it.
			final File xappCache = new File(cacheDir, "XappResources");
			if (!xappCache.exists())
				xappCache.mkdirs();
			Cache2 cache = CacheFactory.open(xappCache);
			ReplyAdvertisement ad = new ReplyAdvertisement(request, session, reply, cache);
			AdTracker tracker = AdTracker.forAdvertisement(ad);
			// The request's userData is copied onto the ad's tracker before success is reported.
			tracker.userData = request.userData;
			callback.onSuccess(ad);
		}
		else
		{
			// Example: a 404 with message Not Found gives "Ad request returned with error: code
			// 404\n message: Not Found".
			String message = "code " + response.code() +
					"\n message: " + response.message();
			String error = "Ad request returned with error: " + message;
			callback.onError(new CacheException(error));
		}
	}

	@Override
	public final void onFailure(Call<AdRequestReply> call, Throwable t)
	{
		callback.onError(new CacheException("Exception thrown when making ad request", t));
	}
}
