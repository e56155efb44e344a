/*
 * Builds the app-config URL from string resources. It then sends a signed GET through AuthRequest
 * and HurlStack directly, with no request queue, and reads only the HTTP status. With
 * StandInServer.ensureStarted running, the app's configured secret must get 200 and any other
 * secret 401.
 */
package com.quavaren.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HurlStack;
import com.quavaren.wallaby.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

/**
 * The stand-in config server checks the signature AuthRequest makes: the app's own key and secret
 * get the station config, a wrong secret gets 401.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigSignatureTest {

    @Test
    public void configIsServedOnlyToTheRightSignature() throws Exception {
        StandInServer.ensureStarted();
        Context context = RuntimeEnvironment.getApplication();
        // The format is filled with the server, API version, package name and 1, in that order.
        String url = context.getString(R.string.wallaby_appconfig_endpoint_format,
                context.getString(R.string.wallaby_server), context.getString(R.string.wallaby_api_version),
                context.getPackageName(), 1);

        assertEquals(200, statusFor(url, context.getString(R.string.wallaby_secret)));
        // Only the secret differs between the two calls, so the 401 comes from the signature
        // alone.
        assertEquals(401, statusFor(url, "not-the-secret"));
    }

    private static int statusFor(String url, String secret) throws Exception {
        AuthRequest.AuthInfo authInfo = new AuthRequest.AuthInfo(
                RuntimeEnvironment.getApplication().getString(R.string.wallaby_key), secret,
                "device-1", "Wallaby", "1.0", "Wallaby", "1.0");
        // parseNetworkResponse is abstract in Volley's Request and must be given, but
        // performRequest returns the raw response without calling it.
        AuthRequest<Void> request = new AuthRequest<Void>(authInfo, Request.Method.GET, url, null, null, null) {
            @Override
            protected Response<Void> parseNetworkResponse(NetworkResponse response) {
                return null;
            }
        };
        // The empty map adds no headers beyond those the request itself supplies.
        return new HurlStack().performRequest(request, Collections.<String, String>emptyMap())
                .getStatusLine().getStatusCode();
    }
}
