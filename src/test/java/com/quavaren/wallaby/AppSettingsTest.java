/*
 * Tests for the settings screen opened from the Settings menu, for FragmentContainerActivity and
 * for the fullscreen image viewer. The settings tests check the row order by name and that toggles
 * write the "settings" prefs. They also check that a broadcast reaches only the receiver
 * registered for its setting, that the quality dialog stores its choice and updates the row, and
 * that a recycled row view changes only its own setting. Container tests build the activity from
 * an intent a settings row starts, or from createIntent, then check the hosted fragment and its
 * in-container flag. Rows are reached by position, so the order asserted first fixes the positions
 * later tests use.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AudioPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app settings job, the container activities that host the fragments started with
 * createIntent, and the fullscreen image viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test: StandInServer must answer and the services must be bound before
        // MainActivity starts.
        StandInServer.ensureStarted();
        Host.bindServices();
    }

    @Test
    public void settingsOfferTheConfiguredRowsKeepThemInPrefsAndBroadcastThem() throws Exception {
        MainActivity activity = Host.start();
        NavigationTest.tapMenu(activity, "Settings");
        ListView list = (ListView) activity.findViewById(R.id.appSettingsList);
        // This order sets the positions used below: 2 is Local weather, 4 Play on start
        // (AUTOSTART), 8 Playback quality, 9 Quantcast privacy and 11 Nielsen measurement.
        assertEquals("[Push notifications, Notification topics, Local weather, Temperature unit, Play on start, Remember last stream, Autoplay audio, Autoplay video, "
                + "Playback quality, Quantcast privacy, Google Analytics, Nielsen measurement]", names(list.getAdapter()).toString());

        View autostartRow = row(list, 4);
        View weatherRow = row(list, 2);
        final List<Intent> received = new ArrayList<>();
        // The receiver is registered for AUTOSTART only, so the weather toggle below must not
        // reach it.
        AppSettings.registerSettingChangeReceiverForSetting(activity, AppSettings.SettingType.AUTOSTART, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        });
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The current value is read first, so the test holds whichever default the prefs start
        // with.
        boolean autostart = AudioPlayer.isAutostartAllowed(prefs);
        autostartRow.findViewById(R.id.settingsItemToggleLayout).performClick();
        weatherRow.findViewById(R.id.settingsItemToggleLayout).performClick(); // not for AUTOSTART's receiver
        // The wait lets the broadcasts be delivered before they are checked.
        Host.runFor(100);
        assertEquals(!autostart, AudioPlayer.isAutostartAllowed(prefs));
        assertFalse(received.isEmpty());
        // Every intent received must name AUTOSTART and carry its new value. A leaked weather
        // broadcast would fail the type check.
        for (Intent intent : received) {
            assertEquals(AppSettings.SettingType.AUTOSTART, AppSettings.getSettingTypeFromBroadcast(intent));
            assertEquals(!autostart, AppSettings.getBooleanValueFromBroadcast(intent));
        }

        // Row 8 is clicked with position and id both 8. This opens the settings fragment's dialog,
        // which findDialog looks up by the tag "list".
        list.performItemClick(row(list, 8), 8, 8);
        Host.runFor(200);
        // Item 1 in the dialog's list is High. Choosing it must store HIGH, and the re-fetched row
        // must show "High" as its value.
        shadowOf(((android.app.AlertDialog) findDialog(activity).getDialog()).getListView()).performItemClick(1); // High
        Host.runFor(100);
        assertEquals(AudioPlayer.StreamQuality.HIGH, AudioPlayer.getStreamQuality(prefs));
        assertEquals("High", ((TextView) row(list, 8).findViewById(R.id.settingsItemValue)).getText().toString());
    }

    @Test
    public void aRecycledToggleRowChangesOnlyItsOwnSetting() throws Exception {
        MainActivity activity = Host.start();
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The prefs are set before the list is built, so both toggles bind from known values:
        // autostart on, weather off.
        AudioPlayer.setAutostartAllowed(prefs, true);
        WeatherFragment.setWeatherEnabled(prefs, false);
        NavigationTest.tapMenu(activity, "Settings");
        ListView list = (ListView) activity.findViewById(R.id.appSettingsList);

        View autostartRow = list.getAdapter().getView(4, null, list);
        // The autostart row is passed back as convertView for position 2, the way a ListView
        // recycles on scroll. Binding weather into it must show weather as off without the old
        // toggle's listener writing to AUTOSTART.
        View weatherRow = list.getAdapter().getView(2, autostartRow, list);
        assertFalse(((CompoundButton) weatherRow.findViewById(R.id.settingsItemToggleLayout)).isChecked());
        assertTrue(AudioPlayer.isAutostartAllowed(prefs));
        assertFalse(WeatherFragment.isWeatherEnabled(prefs));
    }

    @Test
    public void fragmentContainerActivityHostsTheWebPageASettingsRowStarts() throws Exception {
        MainActivity activity = Host.start();
        NavigationTest.tapMenu(activity, "Settings");
        ListView list = (ListView) activity.findViewById(R.id.appSettingsList);
        // The Quantcast privacy row starts FragmentContainerActivity. nextStarted returns that
        // intent, which is then built with setup to run the activity through its lifecycle.
        list.performItemClick(row(list, 9), 9, 9); // Quantcast privacy
        Intent intent = NavigationTest.nextStarted(activity, FragmentContainerActivity.class.getName());

        FragmentContainerActivity container = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        // The wait lets the fragment commit and its page load before the checks.
        Host.runFor(200);
        Fragment fragment = container.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerContainer);
        assertTrue(String.valueOf(fragment), fragment instanceof WebLinkFragment);
        // The hosted fragment's arguments carry the in-container flag.
        assertTrue(fragment.getArguments().getBoolean("com.quavaren.wallaby.fragmentInContainer"));
        WebView webView = (WebView) container.findViewById(R.id.webLinkWebView);
        assertEquals("http://localhost/files/nav/quantcast-opt-out.html", shadowOf(webView).getLastLoadedUrl());
        // The page runs with the launcher's config: the container answers for its features.
        assertEquals(3, container.getFeaturesWithParent(2).size());
    }

    @Test
    public void aCapturedUrlEndsTheHostedPageWithItsResult() throws Exception {
        MainActivity activity = Host.start();
        NavigationTest.tapMenu(activity, "Settings");
        ListView list = (ListView) activity.findViewById(R.id.appSettingsList);
        list.performItemClick(row(list, 11), 11, 11); // Nielsen measurement: its opt-out page
        Intent intent = NavigationTest.nextStarted(activity, FragmentContainerActivity.class.getName());

        FragmentContainerActivity container = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        WebView webView = (WebView) container.findViewById(R.id.webLinkWebView);
        // An ordinary http link returns false, so the page loads it in the WebView.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost/files/nielsen/more.html"));
        // A nielsenappsdk URL returns true and finishes the container with RESULT_OK, handing back
        // the whole URL as the result extra.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "nielsenappsdk://1"));
        assertTrue(container.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(container).getResultCode());
        assertEquals("nielsenappsdk://1", shadowOf(container).getResultIntent().getStringExtra("com.quavaren.wallaby.NIELSEN_OPT_OUT_RESULT"));
    }

    @Test
    public void fragmentContainerActivityHostsAFragmentStartedWithoutArguments() throws Exception {
        // With null arguments, the fragment still gets a bundle holding the in-container flag, as
        // the check below requires.
        Intent intent = FragmentContainerActivity.createIntent(RuntimeEnvironment.getApplication(), Fragment.class.getName(), null);

        FragmentContainerActivity container = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        Fragment fragment = container.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerContainer);
        assertNotNull(fragment);
        assertTrue(fragment.getArguments().getBoolean("com.quavaren.wallaby.fragmentInContainer"));
    }

    @Test
    public void imageViewerShowsAWebOrLocalImageFullscreenAndClosesOnOneItCannotShow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity viewer = Robolectric.buildActivity(FullscreenFragmentContainerActivity.class, ImageViewerFragment.createFullscreenIntent(
                context, Uri.parse("http://localhost/files/nav/promo.png"))).setup().get();
        // The wait gives Volley time to fetch the image from StandInServer.
        Host.runFor(1000);
        assertNotNull(((NetworkImageView) viewer.findViewById(R.id.imageViewerImage)).getDrawable());

        File photo = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // StandInServer's promo.png is copied into the cache dir, so the file Uri points to a
            // real image; the path is relative to the working directory.
            out.write(java.nio.file.Files.readAllBytes(new File("stubs/data/files/nav/promo.png").toPath()));
        }
        viewer = Robolectric.buildActivity(FullscreenFragmentContainerActivity.class, ImageViewerFragment.createFullscreenIntent(
                context, Uri.fromFile(photo))).setup().get();
        Host.runFor(1000);
        // A file Uri is shown in imageViewerLocalImage, a separate view from the NetworkImageView
        // used for web images.
        assertNotNull(((android.widget.ImageView) viewer.findViewById(R.id.imageViewerLocalImage)).getDrawable());

        viewer = Robolectric.buildActivity(FullscreenFragmentContainerActivity.class, ImageViewerFragment.createFullscreenIntent(
                context, Uri.fromFile(new File(context.getCacheDir(), "missing.png")))).setup().get();
        Host.runFor(1000);
        assertTrue(viewer.isFinishing());
        assertEquals("The image could not be shown.", ShadowToast.getTextOfLatestToast());
    }

    /** The row on the screen, or one the list would make for a row scrolled out of sight. */
    private static View row(ListView list, int position) {
        // Child views are indexed from the first visible row: position 8 with row 3 first on
        // screen is child 5. An off-screen row gives null, and the adapter then builds a fresh
        // view that is not attached to the list.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row != null ? row : list.getAdapter().getView(position, null, list);
    }

    private static DialogFragment findDialog(MainActivity activity) {
        // The list dialog lives in the child fragment manager of the fragment in mainContent,
        // under the tag "list".
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        return (DialogFragment) settings.getChildFragmentManager().findFragmentByTag("list");
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is cast to SettingType and its name is resolved through the
            // application's resources, so a non-enum item would throw here.
            names.add(RuntimeEnvironment.getApplication().getString(((AppSettings.SettingType) adapter.getItem(i)).getNameId()));
        }
        return names;
    }
}
