/*
 * Tests the schedule feature under Robolectric, against the server started before each test. Two
 * tests drive MainActivity through its menu and use Host.runUntil to wait for the results. Another
 * feeds XML straight into the feature's Volley request through a fake Network, and another hands
 * TimeFeedCurrentFragment lists of items directly. The helpers at the bottom read the server's
 * schedule.xml to work out which show should be on now, build dates in the current week and find a
 * show's row in an adapter. The expected current show and the expected dates come from the clock
 * when the tests run, so the assertions hold at any hour.
 */
package com.quavaren.wallaby;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.NoCache;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TimeFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The TIME_FEED job: Schedule lists the stand-in station's week under day headers, scrolled to the
 * show on now, and keeps favourite shows; On Now shows the show on now. Then the rules: where a
 * weekly or daily time lands and which show counts as current.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeFeedTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so that the feed requests made while MainActivity starts have a
        // server to reach.
        StandInServer.ensureStarted();
        Host.bindServices();
    }

    @Test
    public void scheduleListsTheWeekAtTheShowOnNowKeepsFavoritesAndOnNowShowsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) open(activity, "Schedule", android.R.id.list);
        // One header row for each of the seven days, plus the 35 show rows of the server's
        // schedule. Adding a show to schedule.xml or removing one changes this count.
        assertEquals(7 + 35, list.getAdapter().getCount());
        // position scans from the end, so it returns the last row with the id that showOnNow
        // computed from the same file the feed serves.
        final int current = position(list.getAdapter(), showOnNow());
        // The list scrolls to the current show after its adapter fills, so the test waits until
        // that row lies within the visible range rather than checking at once.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getFirstVisiblePosition() <= current && current <= list.getLastVisiblePosition();
            }
        });

        TimeItem show = (TimeItem) list.getAdapter().getItem(current);
        // getView with a null convertView inflates a fresh row for the item, and clicking that
        // row's button toggles the favourite for that item.
        list.getAdapter().getView(current, null, list).findViewById(R.id.timeItemFavoriteButton).performClick();
        assertTrue(FavoriteManager.getInstance(activity, 9, true).isFavorite(show));
        // After this button the adapter lists only favourites, still grouped by day. With one
        // favourite there are two rows, and the show sits at index 1 behind its day header.
        activity.findViewById(R.id.rssFeedButton3).performClick();
        assertEquals(2, list.getAdapter().getCount()); // its day's header and the show
        assertEquals(show.getId(), ((TimeItem) list.getAdapter().getItem(1)).getId());

        // On Now is opened in the same activity, and its title must match the favourited show
        // because that show is the one on now.
        TextView title = (TextView) open(activity, "On Now", R.id.timeItemTitle);
        assertEquals(show.getTitle(), title.getText().toString());
    }

    @Test
    public void weeklyAndDailyTimesLandInThisWeekAndTodayAndAShowPastMidnightStopsNextDay() throws Exception {
        // Maps the feed's XML elements to item fields. item_name is the repeated element, and
        // format_in holds SimpleDateFormat patterns: EEEE for a full day name and HH:mm for
        // 24-hour time.
        String tags = "\"item_name\":\"show\",\"title\":{\"node_name\":\"title\"},\"day\":{\"node_name\":\"day\",\"format_in\":\"EEEE\"},"
                + "\"start\":{\"node_name\":\"start\",\"format_in\":\"HH:mm\"},\"stop\":{\"node_name\":\"stop\",\"format_in\":\"HH:mm\"}";
        // With weekly set, each day and time is placed in the current week. The items come back
        // ordered by start, so Sunday 19:00 sorts before Monday 06:00 in a week that starts on
        // Sunday.
        List<TimeItem> week = parse("{\"weekly\":true," + tags + "}", "<s>"
                + "<show><title>Early</title><day>Monday</day><start>06:00</start><stop>10:00</stop></show>"
                + "<show><title>Late</title><day>Sunday</day><start>19:00</start><stop>00:00</stop></show></s>");
        assertEquals("Late", week.get(0).getTitle()); // the week starts on Sunday
        assertEquals(at(Calendar.SUNDAY, 19, 0), week.get(0).getStartTime());
        // A stop of 00:00 that is not after its 19:00 start is moved one day on, which gives
        // Monday 00:00 rather than Sunday 00:00.
        assertEquals(at(Calendar.MONDAY, 0, 0), week.get(0).getStopTime());
        assertEquals(at(Calendar.MONDAY, 6, 0), week.get(1).getStartTime());

        // With daily set there is no day element, so both times are placed on today. The 01:00
        // stop comes before the 23:00 start, so it rolls over to the next day.
        List<TimeItem> day = parse("{\"daily\":true," + tags + "}",
                "<s><show><title>Overnight</title><start>23:00</start><stop>01:00</stop></show></s>");
        // tomorrow starts as now. For a run on a Wednesday, the start is expected at Wednesday
        // 23:00 and the stop at Wednesday 01:00 plus one day, which is Thursday 01:00.
        Calendar tomorrow = Calendar.getInstance();
        assertEquals(at(tomorrow.get(Calendar.DAY_OF_WEEK), 23, 0), day.get(0).getStartTime());
        tomorrow.setTime(at(tomorrow.get(Calendar.DAY_OF_WEEK), 1, 0));
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(tomorrow.getTime(), day.get(0).getStopTime());
    }

    @Test
    public void theShowOnNowIsTheLastOneStartedOrElseTheFirst() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = (TextView) open(activity, "On Now", R.id.timeItemTitle);
        // Calling onResponse directly bypasses the network, so the items' times can be set
        // relative to the current moment.
        TimeFeedCurrentFragment onNow = (TimeFeedCurrentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        long now = System.currentTimeMillis();
        // 3600000 ms is one hour. Ended runs from three to two hours ago, Airing from one hour ago
        // to one hour ahead, and Next from one hour ahead to two hours ahead.
        TimeItem ended = show("Ended", now - 3 * 3600000L, now - 2 * 3600000L);
        TimeItem airing = show("Airing", now - 3600000L, now + 3600000L);
        TimeItem next = show("Next", now + 3600000L, now + 2 * 3600000L);

        onNow.onResponse(Arrays.asList(ended, airing, next));
        assertEquals("Airing", title.getText().toString());
        // Without Airing, nothing covers now. Ended is still the last show that started, so it
        // stays on even though its stop has passed.
        onNow.onResponse(Arrays.asList(ended, next)); // a gap: the last show stays until the next starts
        assertEquals("Ended", title.getText().toString());
        // When no show has started yet, the first item in the list is shown.
        onNow.onResponse(Collections.singletonList(next));
        assertEquals("Next", title.getText().toString());
    }

    @Test
    public void scheduleInAScrollingContainerHandsItsShowsNewestFirstToTheContainer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = Host.menu(activity);
        Feature schedule = null;
        // The loop keeps the last menu item named Schedule.
        for (int i = 0; i < menu.getCount(); i++) {
            if ("Schedule".equals(((Feature) menu.getAdapter().getItem(i)).getName())) {
                schedule = (Feature) menu.getAdapter().getItem(i);
            }
        }
        // As ScrollingContainerFragment adds a list feature: without a view, waiting for its adapter.
        Fragment fragment = schedule.fragmentForContainer(activity, activity, true);
        final List<Adapter> ready = new ArrayList<>();
        ((ListFeatureInterface) fragment).setOnListFeatureReadyListener(new ListFeatureInterface.OnListFeatureReadyListener() {
            @Override
            public void onListFeatureReady(ListFeatureInterface listFeature, Feature feature, Adapter adapter) {
                ready.add(adapter);
            }
        });
        // The fragment is added without a container, so it gets no view. The ready listener is
        // therefore the only way to reach its adapter, and runUntil waits for the listener to
        // fire.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ready.isEmpty();
            }
        });
        Adapter adapter = ready.get(0);
        // Index 0 is a day header, so the first show is at index 1. Newest first means the first
        // show starts after the last one.
        TimeItem first = (TimeItem) adapter.getItem(1);
        TimeItem last = (TimeItem) adapter.getItem(adapter.getCount() - 1);
        assertTrue(first.getTitle() + " before " + last.getTitle(), first.getStartTime().after(last.getStartTime()));
    }

    /** Taps the menu item and waits until the feature's view with the id shows content. */
    static View open(final MainActivity activity, String name, final int id) throws Exception {
        // The loop stops as soon as this returns true; the view that open returns is looked up
        // again afterwards.
        Host.tapMenu(activity, name);
        final String shown = name;
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
                // The fragment's arguments carry its Feature under this key. Comparing the
                // feature's name means a previous feature's content, still in place during the
                // switch, does not count as ready.
                Object feature = content == null || content.getArguments() == null ? null : content.getArguments().get("com.quavaren.wallaby.FEATURE");
                View view = feature instanceof Feature && shown.equals(((Feature) feature).getName()) && content.getView() != null
                        ? content.getView().findViewById(id) : null;
                // Content counts as shown when a ListView has a non-empty adapter, a TextView has
                // text, or a ViewPager has at least one page. Any other kind of view never counts.
                return view instanceof ListView ? ((ListView) view).getAdapter() != null && !((ListView) view).getAdapter().isEmpty()
                        : view instanceof TextView ? ((TextView) view).length() > 0
                        : view instanceof ViewPager && ((ViewPager) view).getAdapter().getCount() > 0;
            }
        });
        // Lets pending layout and scrolling finish after the content first appears.
        Host.runFor(200);
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent).getView().findViewById(id);
    }

    /** The id of the show the stand-in schedule airs now: of today, started and not yet stopped. */
    private static String showOnNow() throws Exception {
        Calendar now = Calendar.getInstance();
        // The US locale gives English day names, so that they compare against the day elements in
        // the file.
        String today = new SimpleDateFormat("EEEE", Locale.US).format(now.getTime());
        // The minute of the day: at 14:35 this is 14 × 60 + 35 = 875.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        NodeList shows = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(StandInServer.DATA, "files/sched/schedule.xml")).getElementsByTagName("show");
        for (int i = 0; i < shows.getLength(); i++) {
            Element show = (Element) shows.item(i);
            int start = minutes(show, "start");
            int stop = minutes(show, "stop");
            // A stop of 0 means the show runs to midnight. A 22:00 to 00:00 show therefore counts
            // at 23:10, since 1390 ≥ 1320 and the stop is 0.
            if (today.equals(text(show, "day")) && start <= minute && (minute < stop || stop == 0)) {
                return text(show, "id");
            }
        }
        // Fails the test when the schedule has no show at the moment the test runs.
        throw new AssertionError("nothing on at " + now.getTime());
    }

    private static String text(Element show, String tag) {
        return show.getElementsByTagName(tag).item(0).getTextContent();
    }

    private static int minutes(Element show, String tag) {
        String[] time = text(show, tag).split(":");
        // Splits on the colon, so "06:30" gives 6 × 60 + 30 = 390.
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }

    private static int position(Adapter adapter, String id) {
        // Every row scanned is cast to TimeItem before its id is compared.
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (id.equals(((TimeItem) adapter.getItem(i)).getId())) {
                return i;
            }
        }
        throw new AssertionError(id + " not listed");
    }

    /** The time on the given day of this week. */
    private static Date at(int dayOfWeek, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves the date within the current week, using the Calendar's own
        // first day. Seconds and milliseconds are zeroed so that the Date equals a time parsed
        // from HH:mm.
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static TimeItem show(String title, long start, long stop) {
        // The tests here read only the title and the start and stop dates of these items.
        return new TimeItem(title, title, "host", null, null, null, new Date(start), new Date(stop));
    }

    /** The feature's items for the feed, parsed as the feature's request does on the network. */
    private static List<TimeItem> parse(String settings, final String xml) throws Exception {
        // Only the settings JSON varies between calls. The other constructor arguments are fixed
        // values that these parse checks do not depend on.
        TimeFeed feature = new TimeFeed(1, "Schedule", Feature.DisplayType.MENU_ITEM, null, null, null, 0,
                Feature.DetailDisplayType.NORMAL, 0, new JsonParser().parse(settings).getAsJsonObject());
        // NoCache and a Network that answers every request with the XML body let the feed
        // request's own parsing run without HTTP.
        RequestQueue queue = new RequestQueue(new NoCache(), new Network() {
            @Override
            public NetworkResponse performRequest(Request<?> request) {
                return new NetworkResponse(xml.getBytes(StandardCharsets.UTF_8));
            }
        });
        final List<List<TimeItem>> result = new ArrayList<>();
        // The feed request delivers the parsed list to this listener. The error listener is null.
        queue.add(feature.getFeedRequest(new Response.Listener<List<TimeItem>>() {
            @Override
            public void onResponse(List<TimeItem> items) {
                result.add(items);
            }
        }, null));
        // start launches Volley's dispatcher threads, and the parsed list is delivered back to the
        // main thread, which runUntil waits on.
        queue.start();
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !result.isEmpty();
            }
        });
        // Stops the dispatcher threads so they do not outlive this call.
        queue.stop();
        return result.get(0);
    }
}
