/*
 * Bundles the Context and configuration lookup an ad request needs, both fixed at construction.
 */
package vallelin.sdk;

import android.content.Context;

import vallelin.sdk.speech.ValueLookup;

final class RequestParams
{
	final Context context;
	final ValueLookup config;

	RequestParams(Context context, ValueLookup config)
	{
		this.context = context;
		this.config = config;
	}
}
