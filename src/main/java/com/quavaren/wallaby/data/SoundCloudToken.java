/*
 * Wraps a SoundCloud OAuth token reply held as a JSON object and answers questions about it:
 * access and refresh tokens, scope, expiry and validity. The constructor adds an absolute
 * expires_at when only a relative expires_in is present, so the expiry stays fixed no matter when
 * the object returned by getJsonObject is wrapped again. The nested request posts either an
 * authorization code or a refresh token, parses the JSON reply into a new token and hands it to
 * the listener.
 */
package com.quavaren.wallaby.data;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloudToken {
    private JSONObject _jsonObject;
    private Date _expirationDate;
    /**
     * Boxed so that null can mean the scope has not been checked yet; filled on the first
     * isNonExpiring call.
     */
    private Boolean _isNonExpiring;

    public SoundCloudToken(JSONObject jsonObject) {
        // Add expires_at if it's missing
        if (!jsonObject.has("expires_at") && jsonObject.has("expires_in")) try {
            // expires_in is in seconds and expires_at in epoch milliseconds, so expires_in 3600
            // read at time T gives T + 3,600,000. The passed object is changed in place.
            jsonObject.put("expires_at",
                    System.currentTimeMillis() + jsonObject.getLong("expires_in") * 1000);
        } catch (JSONException e) {
            // won't happen, return the same jsonObject
        }
        _jsonObject = jsonObject;
    }

    public JSONObject getJsonObject() {
        return _jsonObject;
    }

    public String getAccessToken() {
        // The null fallback makes an absent key come back as null, which isValid tests for.
        return _jsonObject.optString("access_token", null);
    }

    public String getRefreshToken() {
        return _jsonObject.optString("refresh_token", null);
    }

    public boolean isNonExpiring() {
        if (_isNonExpiring == null) {
            // Computed once from the scope list, then cached.
            _isNonExpiring = scoped("non-expiring");
        }
        return _isNonExpiring;
    }

    public Date getExpirationDate() {
        // Cached once built; it stays null while expires_at is absent, and isExpired treats that
        // as expired.
        if (_expirationDate == null && _jsonObject.has("expires_at")) {
            _expirationDate = new Date(_jsonObject.optLong("expires_at", 0L));
        }
        return _expirationDate;
    }

    /**
     * Usable when there is an access token plus either a refresh token or the non-expiring scope.
     */
    public boolean isValid() {
        return getAccessToken() != null && (getRefreshToken() != null || isNonExpiring());
    }

    /**
     * A non-expiring token never counts as expired; otherwise a missing expiration date counts as
     * expired, and so does a date before now.
     */
    public boolean isExpired() {
        boolean expired = false;
        if (!isNonExpiring()) {
            Date expirationDate = getExpirationDate();
            expired = expirationDate == null || expirationDate.before(new Date());
        }
        return expired;
    }

    /**
     * Looks for an exact match in the space-separated scope string, so "* non-expiring" splits
     * into "*" and "non-expiring" and matches. A missing or empty scope matches nothing.
     */
    private boolean scoped(String scope) {
        String scopeValue = _jsonObject.optString("scope");
        if (!TextUtils.isEmpty(scopeValue)) {
            String[] scopes = scopeValue.split(" ");
            for (String s : scopes) {
                if (scope.equals(s)) return true;
            }
        }
        return false;
    }

    public static class SoundCloudTokenRequest extends Request<SoundCloudToken> {
        private final Response.Listener<SoundCloudToken> _listener;
        private final Map<String, String> _params;

        public SoundCloudTokenRequest(String clientId,
                                      String clientSecret,
                                      String code,
                                      Response.Listener<SoundCloudToken> listener,
                                      Response.ErrorListener errorListener) {
            // Exchanges an authorization code; false selects the authorization_code grant.
            this(clientId, clientSecret, false, code, listener, errorListener);
        }

        public SoundCloudTokenRequest(String clientId,
                                      String clientSecret,
                                      SoundCloudToken oldToken,
                                      Response.Listener<SoundCloudToken> listener,
                                      Response.ErrorListener errorListener) {
            // Refresh form; it reads the old token's refresh token, so oldToken must not be null.
            this(clientId, clientSecret, true, oldToken.getRefreshToken(), listener, errorListener);
        }

        public SoundCloudTokenRequest(String clientId,
                                      String clientSecret,
                                      boolean isRefreshRequest,
                                      String codeOrRefreshToken,
                                      Response.Listener<SoundCloudToken> listener,
                                      Response.ErrorListener errorListener) {
            super(Method.POST, "https://api.soundcloud.com/oauth2/token", errorListener);
            _listener = listener;

            // Five form fields in either branch: client id, client secret and redirect URI, plus
            // the grant type and either the code or the refresh token.
            _params = new HashMap<String, String>(5);
            _params.put("client_id", clientId);
            _params.put("client_secret", clientSecret);
            _params.put("redirect_uri", "quavaren://oauth/soundcloud");
            if (isRefreshRequest) {
                _params.put("grant_type", "refresh_token");
                _params.put("refresh_token", codeOrRefreshToken);
            } else {
                _params.put("grant_type", "authorization_code");
                _params.put("code", codeOrRefreshToken);
            }
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            // Volley form-encodes these pairs as the POST body.
            return _params;
        }

        @Override
        protected Response<SoundCloudToken> parseNetworkResponse(NetworkResponse response) {
            Response<SoundCloudToken> parsed;
            try {
                // Decodes the body with the charset named in the response headers; an unknown
                // charset or malformed JSON becomes a ParseError for the error listener.
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                JSONObject jsonObject = new JSONObject(jsonString);
                SoundCloudToken result = new SoundCloudToken(jsonObject);
                parsed = Response.success(result,
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                parsed = Response.error(new ParseError(e));
            } catch (JSONException je) {
                parsed = Response.error(new ParseError(je));
            }
            return parsed;
        }

        @Override
        protected void deliverResponse(SoundCloudToken soundCloudToken) {
            _listener.onResponse(soundCloudToken);

        }

    }

}
