package com.quavaren.wallaby;

import android.os.Looper;

import com.google.gson.JsonParser;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preroll rules the live player rests on: the per-preroll play limit, and what a VAST answer
 * turns into.
 */
@RunWith(RobolectricTestRunner.class)
public class PrerollManagerTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty call
     * list.
     */
    private final List<String> _calls = new ArrayList<>();

    @Test
    public void limitPlaysAlwaysOnceOrAfterItsMinutes() {
        // The three prerolls differ only in id and limit: 0, -1 and 30.
        Preroll always = preroll(11, 1, 0, "{\"audio_link\":\"http://localhost/a.mp3\"}");
        Preroll once = preroll(12, 1, -1, "{\"audio_link\":\"http://localhost/a.mp3\"}");
        Preroll every30 = preroll(13, 1, 30, "{\"audio_link\":\"http://localhost/a.mp3\"}");
        // Each preroll is played twice in turn, so the first pass shows the first play and the
        // second pass shows whether the limit allows a repeat.
        for (int i = 0; i < 2; i++) {
            PrerollManager.doPreroll(always, null, _listener);
            PrerollManager.doPreroll(once, null, _listener);
            PrerollManager.doPreroll(every30, null, _listener);
        }
        // Traced: the first pass gives three audio calls. In the second pass limit 0 plays audio
        // again, while -1 and 30 give "none", since no 30 minutes have passed. That makes four
        // audio entries and then two "none".
        assertEquals(Arrays.asList("audio http://localhost/a.mp3", "audio http://localhost/a.mp3", "audio http://localhost/a.mp3",
                "audio http://localhost/a.mp3", "none", "none"), _calls);
    }

    @Test
    public void vastPlaysItsBitrate64AudioWithCompanionAndImpression() throws Exception {
        StandInServer.ensureStarted();
        VolleyProvider volley = (VolleyProvider) RuntimeEnvironment.getApplication();
        // Type 2 with a "link" setting points at a VAST document, which must be fetched, so this
        // call gets the real request queue.
        PrerollManager.doPreroll(preroll(21, 2, 0, "{\"link\":\"http://localhost/files/ads/vast.xml\"}"),
                volley.getRequestQueue(), _listener);
        // Polls at most 200 times, idling the main looper and then sleeping 20 ms, which is about
        // 4 seconds, until the first callback lands.
        for (int i = 0; i < 200 && _calls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One audio call carries the ad's audio file, its companion page and the impression URL as
        // the confirmation link.
        assertEquals(Arrays.asList("audio http://localhost/files/ads/preroll.mp3 http://localhost/files/ads/companion.html"
                + " http://localhost/files/ads/vast.xml?impression"), _calls);
    }

    private static Preroll preroll(int id, int type, int limit, String settings) {
        // For example, preroll(11, 1, 0, s) parses
        // {"preroll":{"id":11,"type":1,"limit":0,"settings":s}}; the settings text is inserted
        // raw, so it must be valid JSON.
        return new Stream(new JsonParser().parse("{\"preroll\":{\"id\":" + id + ",\"type\":" + type + ",\"limit\":" + limit
                + ",\"settings\":" + settings + "}}").getAsJsonObject()).getPreroll();
    }

    private final PrerollManager.PrerollListener _listener = new PrerollManager.PrerollListener() {
        @Override
        public void playNoPreroll() {
            _calls.add("none");
        }

        @Override
        public void playAudioPreroll(String audioLink, String companionLink, String confirmationLink, boolean companionIsImage) {
            // A null companion or confirmation link is left out, so a plain audio preroll records
            // just "audio" and its link.
            _calls.add("audio " + audioLink + (companionLink == null ? "" : " " + companionLink)
                    + (confirmationLink == null ? "" : " " + confirmationLink));
        }

        @Override
        public void playVideoPreroll(String videoLink, String confirmationLink) {
            _calls.add("video " + videoLink);
        }

        @Override
        public void playVideoWithLinkPreroll(String videoLink, String webLink, String webLinkText, boolean webLinkExternal) {
            _calls.add("video " + videoLink + " " + webLink);
        }

        @Override
        public void playXappPreroll(String dfpAdUnit) {
            _calls.add("xapp " + dfpAdUnit);
        }

        @Override
        public void playDfpVideoPreroll(String dfpTagUrl) {
            _calls.add("dfp " + dfpTagUrl);
        }
    };
}
