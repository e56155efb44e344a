package com.quavaren.wallaby;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class SocialScratchTest {
    @Test
    public void run() throws Exception {
        standin.StandInServer.ensureStarted();
        URL u = new URL(null, "https://graph.facebook.com/v2.9/1001_5002/comments?access_token=100000000000001%7Cexample-facebook-secret", new com.android.okhttp.HttpsHandler());
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setChunkedStreamingMode(0);
        c.setRequestMethod("GET");
        System.out.println("DEBUG " + c.getClass() + " " + c.getResponseCode());
        System.out.println("DEBUG " + new java.util.Scanner(c.getInputStream()).useDelimiter("\\A").next());
    }
}
