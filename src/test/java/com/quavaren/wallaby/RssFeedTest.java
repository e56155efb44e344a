package com.quavaren.wallaby;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quavaren.wallaby.data.FeedItem;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.JsonParser;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The RSS_FEED job: the News feature lists the stand-in feed's stories, pages through them, shares
 * and favours one, and hands a story's video to VideoActivity (media mode).
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        AudioRssFeedTest.newProcess();
    }

    @Test
    public void newsListsPagesSharesFavoursAndHandsVideoOn() throws Exception {
        // setup() brings the activity to resumed; openFeature then waits for the config and the
        // feed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = openFeature(activity, "News");
        // The feed's three stories must be listed in this order.
        assertEquals("[City Council Approves New Riverside Park, Watch: Studio Session With The Lanterns, "
                + "Weekend Traffic: Bridge Closed for Repairs]", titles(list.getAdapter()).toString());

        // A row built here with getView acts on item 0, so its buttons favour and share the first
        // story.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.feedItemFavoriteButton).performClick();
        FeedItem first = (FeedItem) list.getAdapter().getItem(0);
        // The favourite is checked in FavoriteManager itself, not only in how the row looks.
        assertTrue(FavoriteManager.getInstance(activity, 5).isFavorite(first));

        row.findViewById(R.id.feedItemShareButton).performClick();
        Host.runFor(100);
        // Share shows a list dialog, found by the fragment tag "list"; running the host for 100 ms
        // first lets that dialog appear.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("list")).getDialog();
        shadowOf(((android.app.AlertDialog) dialog).getListView()).performItemClick(2); // email
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The mail text must carry both the story's title and its link.
        assertTrue(text, text.contains("City Council Approves New Riverside Park") && text.contains("http://localhost/files/rss/news.xml#park"));

        // Opens the second story, the studio session; the 300 ms run lets its detail view load
        // before the test looks up the watch control.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Host.runFor(300);
        View watch = Host.find(activity.findViewById(R.id.mainContent), "Watch the session");
        watch.performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        Bundle args = video.getBundleExtra("com.quavaren.wallaby.Items");
        // The bundle's class loader must be set before getParcelable, or the FeedItem inside
        // cannot be unparcelled.
        args.setClassLoader(FeedItem.class.getClassLoader());
        // The video activity is told to open in media mode, and the item it gets carries the
        // story's clip.
        assertTrue(args.getBoolean("com.quavaren.wallaby.MEDIA_MODE"));
        assertEquals("http://localhost/files/rss/videos/clip2.mp4",
                ((FeedItem) args.getParcelable("com.quavaren.wallaby.Items")).getMediaLink());
    }

    @Test
    public void theFavoritesButtonListsOnlyFavoritesAndDropsAnUnfavoredRow() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openFeature(activity, "News");
        // Favours the third story, the traffic item.
        list.getAdapter().getView(2, null, list).findViewById(R.id.feedItemFavoriteButton).performClick();

        activity.findViewById(R.id.rssFeedButton3).performClick();
        // In the favourites view the list holds only that one favoured story.
        assertEquals("[Weekend Traffic: Bridge Closed for Repairs]", titles(list.getAdapter()).toString());
        // Unfavouring the only row in the favourites view removes it at once and also empties the
        // stored favourites.
        list.getAdapter().getView(0, null, list).findViewById(R.id.feedItemFavoriteButton).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, FavoriteManager.getInstance(activity, 5).getFavorites().size());
    }

    @Test
    public void itemsAreReadAsTheirTagSettingsSay() throws Exception {
        // The settings read each "entry" element. The id and title come from "title", and the
        // title is HTML shown in the list. The link is the href of the link whose rel is
        // "alternate". The date is "updated", parsed with the given format. The image is the
        // entry's own "art" attribute (#itemnode#), and the media is media:content's url.
        RssFeed feed = RssFeed.newRssFeed(60, "Blog", Feature.DisplayType.MENU_ITEM, null, null, null, 1,
                Feature.DetailDisplayType.NORMAL, 0, new JsonParser().parse("{\"item_name\":\"entry\","
                        + "\"id\":{\"node_name\":\"title\"},"
                        + "\"title\":{\"node_name\":\"title\",\"html\":true,\"include_listview\":true},"
                        + "\"link\":{\"node_name\":\"link\",\"attr_name\":\"href\",\"match_attr_name\":\"rel\",\"match_attr_value\":\"alternate\"},"
                        + "\"date\":{\"node_name\":\"updated\",\"format_in\":\"yyyy-MM-dd'T'HH:mm:ssZ\"},"
                        + "\"image\":{\"node_name\":\"#itemnode#\",\"attr_name\":\"art\"},"
                        + "\"media\":{\"node_name\":\"media:content\",\"attr_name\":\"url\"}}").getAsJsonObject());
        // Three entries with different updated values; only the first has an image and links, and
        // only the second has media.
        String xml = "<feed xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<entry art=\"http://localhost/a.png\"><title>&lt;b&gt;Old&lt;/b&gt; one</title><updated>2026-12-01T10:00:00+0000</updated>"
                + "<link rel=\"self\" href=\"http://localhost/self\"/><link rel=\"alternate\" href=\"http://localhost/old page\"/></entry>"
                + "<entry><title>New one</title><updated>2026-12-09T10:00:00+0000</updated><media:content url=\"http://localhost/new.mp3\"/></entry>"
                + "<entry><title>Oldest</title><updated>2026-11-01T10:00:00+0000</updated></entry></feed>";
        // parseNetworkResponse is protected in Volley's Request, so reflection lets the test parse
        // a hand-made response body with no network.
        Method parse = XmlRequest.class.getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
        parse.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<FeedItem> items = (List<FeedItem>) ((Response<?>) parse.invoke(feed.getFeedRequest(2, null, null),
                new NetworkResponse(xml.getBytes("UTF-8")))).result;

        // The request is built with 2 as its first argument, and the result holds two items,
        // newest first; "Oldest", the earliest entry, is not among them.
        assertEquals(2, items.size());
        FeedItem newest = items.get(0);
        FeedItem old = items.get(1);
        assertEquals("New one", newest.getId());
        assertEquals("http://localhost/new.mp3", newest.getMediaLink());
        // The rel="alternate" link wins over rel="self", and the space in its href comes back
        // encoded as %20.
        assertEquals("http://localhost/old%20page", old.getLink());
        // #itemnode# reads the attribute from the entry element itself, so the entry's art value
        // becomes the image link.
        assertEquals("http://localhost/a.png", old.getImageLink());
        // The XML parser turns the escaped title into "<b>Old</b> one", and textValue, for an html
        // tag, gives the text without the markup.
        assertEquals("Old one", XmlTagSettings.textValue(feed.getTitleTag(), old.getTitle()).toString());
        // include_listview makes useTag true for list use (true) and false otherwise.
        assertTrue(XmlTagSettings.useTag(feed.getTitleTag(), true) && !XmlTagSettings.useTag(feed.getTitleTag(), false));
    }

    /** Waits for the config, taps the feature's menu item and waits for its list to fill. */
    static ListView openFeature(MainActivity activity, String name) throws Exception {
        Host.tapMenu(activity, name);
        // Runs the pending fragment transaction now, so the feature's view is in the main content
        // area before the polling looks for its list.
        activity.getSupportFragmentManager().executePendingTransactions();
        final View content = activity.findViewById(R.id.mainContent);
        // Runs the host until the list exists and its adapter has at least one row.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) content.findViewById(android.R.id.list);
                return list != null && list.getAdapter() != null && !list.getAdapter().isEmpty();
            }
        });
        // The list is looked up again, since the callable's local cannot be returned.
        return (ListView) content.findViewById(android.R.id.list);
    }

    static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        // Relies on every adapter item being a FeedItem; any other item would throw
        // ClassCastException.
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((FeedItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }
}
