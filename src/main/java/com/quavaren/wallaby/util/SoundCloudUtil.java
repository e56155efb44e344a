package com.quavaren.wallaby.util;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.data.SoundCloudToken;

public class SoundCloudUtil
{
	/**
	 * Builds the SoundCloud OAuth connect URL that redirects back to the app's quavaren scheme with
	 * an authorization code.
	 */
	public static String getConnectUrl(String clientId)
	{
		return Uri.parse("https://soundcloud.com/connect").buildUpon()
				.appendQueryParameter("client_id", clientId)
				.appendQueryParameter("redirect_uri", "quavaren://oauth/soundcloud")
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("display", "popup")
				.build().toString();
	}

	public static String getCodeFromConnectResponse(String response)
	{
		// Returns null when the redirect carries no code parameter, for example when the user
		// denied access.
		return Uri.parse(response).getQueryParameter("code");
	}

	public static class Endpoints
	{
	}

	public static class SoundCloudAddFavoriteRequest extends StringRequest
	{
		public SoundCloudAddFavoriteRequest(String accessToken, String trackId, Response.Listener<String> listener, Response.ErrorListener errorListener)
		{
			// The track id and token are concatenated into the URL without encoding, so both must
			// already be URL-safe.
			super(Method.PUT, "https://api.soundcloud.com/me/favorites/" + trackId + "?oauth_token=" + accessToken, listener, errorListener);
		}

		public SoundCloudAddFavoriteRequest(SoundCloudToken token, String trackId, Response.Listener<String> listener, Response.ErrorListener errorListener)
		{
			// Delegates to the string-token constructor with the token's access token.
			this(token.getAccessToken(), trackId, listener, errorListener);
		}
	}
}
