package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quavaren.wallaby.feature.Feature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;

/**
 * The program's start: the launcher activity fetches the signed config from the config server (or
 * takes the one cached by an earlier start) and shows its menu and home feature.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test's activity has a server to fetch its config from
        // and services to bind to.
        StandInServer.ensureStarted();
        Host.bindServices();
    }

    @Test
    public void startFetchesConfigAndShowsMenuAndHome() throws Exception {
        MainActivity activity = start();

        List<String> menu = menuLabels(activity);
        // All three labels are checked in one assertion; the message is the whole label list, so a
        // failure shows what the menu actually held.
        assertTrue(menu.toString(), menu.contains("Listen Live") && menu.contains("News") && menu.contains("Settings"));
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        // String.valueOf keeps the message readable when no fragment was found, which prints as
        // "null".
        assertTrue(String.valueOf(home), home instanceof AudioPlayerFragment);
        // The empty default makes a missing "apis" key fail the contains check instead of throwing
        // on a null string.
        assertTrue(activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("apis", "").contains("type"));
    }

    @Test
    public void offlineStartTakesTheCachedConfig() throws Exception {
        // An earlier start cached a config in which "News" was called "Yesterday's News".
        Host.cacheConfig(config -> config.replace("\"News\"", "\"Yesterday's News\""));

        List<String> menu = menuLabels(start());
        // contains compares whole labels, so "Yesterday's News" does not count as "News"; the menu
        // must hold the renamed label and not the plain one, which shows the cached config was
        // used.
        assertTrue(menu.toString(), menu.contains("Yesterday's News") && !menu.contains("News"));
    }

    @Test
    public void aConfigWithAFeatureAndAnApiOfUnknownTypesStartsAndSavesItsState() throws Exception {
        // A newer server sends a feature type (23) and an API type (99) this version does not know.
        Host.cacheConfig(config -> config.replace("\"features\": [", "\"features\": [{\"feature_id\":99,\"name\":\"Later\","
                + "\"feature_type\":23,\"display_type\":2,\"display_order\":99,\"detail_display_type\":1},")
                .replace("\"apis\": [", "\"apis\": [{\"type\":99,\"settings\":{\"k\":\"v\"}},"));

        // setup() takes the activity through create, start and resume; the controller is kept so
        // that its instance state can be saved further down.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.runFor(200);
        String apis = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("apis", "");
        // The unknown API entry must be saved exactly as it came, as
        // {"type":99,"settings":{"k":"v"}} with no spaces.
        assertTrue(apis, apis.contains("{\"type\":99,\"settings\":{\"k\":\"v\"}}"));
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // There is no assertion: flattening the saved bundle into a Parcel must simply not throw,
        // or the test fails.
        state.writeToParcel(Parcel.obtain(), 0);
    }

    private static MainActivity start() throws Exception {
        MainActivity activity = Host.start();
        Host.runFor(200);
        return activity;
    }

    private static List<String> menuLabels(MainActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.menuList)).getAdapter();
        List<String> labels = new ArrayList<>();
        // A list with no adapter yields an empty list of labels rather than a
        // NullPointerException.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            labels.add(((Feature) adapter.getItem(i)).getName());
        }
        return labels;
    }
}
