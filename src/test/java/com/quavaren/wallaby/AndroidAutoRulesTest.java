/*
 * Checks the rules WallabyMediaBrowserService and MediaService follow, driven through
 * AndroidAutoTest's helpers: browse loads a parent id's children, car sends a transport control
 * the way the car does, and playsUntil waits for a URL prefix to play. connect resets state and
 * browses the root once before each test. config builds an AppConfig from StandInServer's example
 * JSON with chosen auto settings and a copy of podcast 51 as podcast 55. It stores that config in
 * Volley's cache and loads it back through AppConfigRequest, so onResponse gets a config parsed as
 * the service parses one.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import com.android.volley.Cache;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.media.MediaService;
import com.quavaren.volley.AuthRequest.AuthInfo;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.auto.WallabyMediaBrowserService;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.RssFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

import static com.quavaren.wallaby.AndroidAutoTest.browse;
import static com.quavaren.wallaby.AndroidAutoTest.car;
import static com.quavaren.wallaby.AndroidAutoTest.ids;
import static com.quavaren.wallaby.AndroidAutoTest.playsUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the Android Auto job rests on: what the media ids name, how a voice search matches,
 * and how the auto settings lay out the podcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoRulesTest {
    /**
     * Expected stream menu ids: "wallaby.stream.", the stream's number, a dot, then its URL. The
     * same list is also the expected root when custom mode names no podcast items.
     */
    private static final List<String> STREAMS = Arrays.asList(
            "wallaby.stream.301.http://localhost/files/streams/wlby-128.mp3",
            "wallaby.stream.302.http://localhost/files/streams/talk-128.mp3",
            "wallaby.stream.303.http://localhost/files/streams/drive-128.mp3");

    @Test
    public void mediaIdsNameStreamWithItsUrlAndEpisodeByPodcastAndIndex() throws Exception {
        WallabyMediaBrowserService auto = connect();
        MediaService media = Host.service(MediaService.class);
        assertEquals(STREAMS, ids(browse(auto, "wallaby.stream.MENU")));
        // A podcast id that is not a number, or that names no podcast in the config, browses to an
        // empty list rather than failing.
        assertEquals(Collections.emptyList(), browse(auto, "wallaby.podcast.x"));
        assertEquals(Collections.emptyList(), browse(auto, "wallaby.podcast.99"));
        // Episode ids are "wallaby.episode.", the podcast id, a dot and the episode's index;
        // podcast 51 has indexes 0 to 2.
        assertEquals(Arrays.asList("wallaby.episode.51.0", "wallaby.episode.51.1", "wallaby.episode.51.2"),
                ids(browse(auto, "wallaby.podcast.51")));

        // Each id is wrong in one way: a URL that differs from the one listed under stream 301, no
        // index, index 3 past the last of three, podcast 52 that the config lacks, and a
        // non-numeric index.
        for (String wrong : new String[] {"wallaby.stream.301.http://localhost/files/streams/other.mp3",
                "wallaby.episode.51", "wallaby.episode.51.3", "wallaby.episode.52.0", "wallaby.episode.51.x"}) {
            car(media, "onPlayFromMediaId", wrong);
        }
        // The wait gives any wrongly accepted id time to start; a null original URL afterwards
        // shows none did.
        Host.runFor(500);
        assertNull(media.getOriginalStreamUrl());
        // As a worked case, index 2 of podcast 51 plays episode1.mp3.
        car(media, "onPlayFromMediaId", "wallaby.episode.51.2");
        playsUntil(media, "http://localhost/files/rss/episodes/episode1.mp3");
    }

    @Test
    public void searchPlaysNameContainingQueryElseNameInQueryElseSaysWhatToTry() throws Exception {
        WallabyMediaBrowserService auto = connect();
        MediaService media = Host.service(MediaService.class);
        // Podcast 51 is browsed first so its episodes are loaded for the title match in the first
        // search.
        browse(auto, "wallaby.podcast.51");

        // An episode title holding the query wins over a station name that the query holds.
        car(media, "onPlayFromSearch", "Sports Talk");
        playsUntil(media, "http://localhost/files/rss/episodes/episode1.mp3");
        // No episode title holds this whole query, but the query holds the station name "WLBY
        // Talk" whatever the case, so that station plays. The prefix "talk-" accepts either
        // quality.
        car(media, "onPlayFromSearch", "play wlby talk now");
        playsUntil(media, "http://localhost/files/streams/talk-");

        // Nothing matches "jazz", so the service is started with an ERROR intent. The loop keeps
        // the message of the last such intent, which must suggest the first station by name.
        car(media, "onPlayFromSearch", "jazz");
        Host.runFor(200);
        String error = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if ("com.quavaren.media.ERROR".equals(intent.getAction())) {
                error = intent.getStringExtra("com.quavaren.media.ERROR_MESSAGE");
            }
        }
        assertEquals("No matching content was found. Try WLBY 101.1 FM.", error);
    }

    @Test
    public void podcastMenusFollowAutoSettings() throws Exception {
        WallabyMediaBrowserService auto = connect();

        // Automatic: several podcasts go under the podcast menu beside the stream menu, or stand at
        // the root when streams are not shown.
        auto.onResponse(config("{show_streams:true,stream_menu_name:'Live',show_podcasts_mode:'automatic',podcast_menu_name:'Shows'}"));
        assertEquals(Arrays.asList("wallaby.stream.MENU", "wallaby.podcast.MENU"), ids(browse(auto, "wallaby.root")));
        assertEquals(Arrays.asList("wallaby.podcast.51", "wallaby.podcast.55"), ids(browse(auto, "wallaby.podcast.MENU")));
        // With show_streams false the podcasts themselves stand at the root.
        auto.onResponse(config("{show_streams:false,show_podcasts_mode:'automatic'}"));
        assertEquals(Arrays.asList("wallaby.podcast.51", "wallaby.podcast.55"), ids(browse(auto, "wallaby.root")));

        // Custom: the settings' items in order, a menu by its index; no list means no podcasts.
        auto.onResponse(config("{show_streams:true,show_podcasts_mode:'custom',podcast_menu_items:["
                + "{type:'podcast',feature_id:55},{type:'menu',name:'More',podcast_menu_items:[{type:'podcast',feature_id:51}]}]}"));
        assertEquals(Arrays.asList("wallaby.stream.MENU", "wallaby.podcast.55", "CUSTOM_MENU.1"), ids(browse(auto, "wallaby.root")));
        assertEquals(Arrays.asList("wallaby.podcast.51"), ids(browse(auto, "CUSTOM_MENU.1")));
        // Index 2 is past the two items, so that menu browses to an empty list.
        assertEquals(Collections.emptyList(), browse(auto, "CUSTOM_MENU.2"));
        // Custom mode with no item list offers no podcasts. The root then holds only streams and
        // lists them directly instead of a stream menu.
        auto.onResponse(config("{show_streams:true,show_podcasts_mode:'custom'}"));
        assertEquals(STREAMS, ids(browse(auto, "wallaby.root")));
    }
    /**
     * The order matters: the server is started and services are bound first. newProcess clears
     * downloads, favorites and preroll times from earlier tests. The root browse then blocks until
     * children arrive, so the service has its config before a test begins.
     */
    private static WallabyMediaBrowserService connect() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        AndroidAutoTest.newProcess();
        WallabyMediaBrowserService auto = Host.bind(WallabyMediaBrowserService.class);
        browse(auto, "wallaby.root");
        return auto;
    }

    /** The example config with these auto settings and a second podcast (55), read as the service reads it. */
    private static AppConfig config(String autoSettings) throws Exception {
        // Reads the config file StandInServer serves for this package.
        File file = new File(StandInServer.DATA, "config/com.quavaren.wallaby/1.json");
        JsonObject json = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // Gson's add replaces any existing "auto" member. The lenient parser accepts the unquoted
        // keys and single quotes used in these settings strings.
        json.getAsJsonObject("settings").add("auto", new JsonParser().parse(autoSettings));
        JsonArray features = json.getAsJsonArray("features");
        // The first feature with id 51 is deep-copied, given id 55 and the name "Replay", and
        // appended; break stops the search at that first match. Without a feature 51, no copy is
        // added.
        for (int i = 0; i < features.size(); i++) {
            if (features.get(i).getAsJsonObject().get("feature_id").getAsInt() == 51) {
                JsonObject replay = features.get(i).getAsJsonObject().deepCopy();
                replay.addProperty("feature_id", 55);
                replay.addProperty("name", "Replay");
                features.add(replay);
                break;
            }
        }
        // The application is cast to VolleyProvider to reach the request queue's cache.
        Cache cache = ((VolleyProvider) RuntimeEnvironment.getApplication()).getRequestQueue().getCache();
        Cache.Entry entry = new Cache.Entry();
        entry.data = json.toString().getBytes(StandardCharsets.UTF_8);
        entry.responseHeaders = Collections.emptyMap();
        // Each settings string gets its own cache URL from its hashCode. Two strings with the same
        // hash would share a URL, and the later put would overwrite the earlier entry.
        String url = "http://localhost/auto-rules/" + autoSettings.hashCode();
        cache.put(url, entry);
        // loadFromCache parses the entry just stored under url, so no network request is made.
        return new AppConfig.AppConfigRequest(url, new AuthInfo("k", "s", "d", "a", "1", "l", "1"), null, null).loadFromCache(cache);
    }
}
