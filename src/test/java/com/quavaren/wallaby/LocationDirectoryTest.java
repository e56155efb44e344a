package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.wallaby.data.LocationItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

import static com.quavaren.wallaby.NavigationTest.handle;
import static com.quavaren.wallaby.NavigationTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Find Us" (LOCATION_DIRECTORY) from the launcher activity with the example config: the feed's
 * locations by distance from the device, the map's pins, place search through the geocoder, the
 * detail's call, link and directions, and the location settings' resolution.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationDirectoryTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        // Installed before any activity starts, so the screen reads its location through
        // LocationHost from the start.
        LocationHost.install();
    }

    @Test
    public void listShowsTheFeedsLocationsNearestFirstWithinTheMaxDistance() throws Exception {
        MainActivity activity = Host.start();
        tapMenu(activity, "Find Us");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.locationDirectoryList);
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // An exact 720 by 4000 measure and layout attach the rows as children; without a layout
        // getChildAt returns null, and the height leaves room for all four rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        assertEquals("WLBY Studio", text(list.getChildAt(0), R.id.locationListItemName));
        // About 1068 m, as the last test checks: 1068 / 1609.344 ≈ 0.66, shown to one decimal as
        // "0.7 mi".
        assertEquals("0.7 mi", text(list.getChildAt(0), R.id.locationListItemDistance));
        assertEquals("Battery Park Van", text(list.getChildAt(3), R.id.locationListItemName));
        // Boston Common, 190 miles away, is beyond the feature's 50 miles.
        assertNull(Host.find(list, "Boston Common Tour Stop"));
    }

    @Test
    public void mapShowsAPinPerLocationAndItsInfoWindowOpensTheDetail() throws Exception {
        MainActivity activity = Host.start();
        tapMenu(activity, "Find Us");
        View map = mapFragment(activity).getView();
        // A pin's info window shows the name over a second line, here the distance; the studio's
        // second line is its description.
        Host.runUntil(() -> Host.find(map, "Summer Stage\n1.2 mi away") != null);
        assertNotNull(Host.find(map, "WLBY Studio\nOpen house every Friday"));

        Host.find(map, "Summer Stage\n1.2 mi away").performClick();
        // Gives the fragment transaction time to put the detail in mainContent.
        Host.runFor(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof LocationDetailFragment);
        assertEquals("Rumsey Playfield, Central Park, New York, NY 10021", ((TextView) activity.findViewById(R.id.locationDetailAddress)).getText().toString());
    }

    @Test
    public void searchGeocodesThePlaceAndListsTheLocationsNearIt() throws Exception {
        MainActivity activity = Host.start();
        tapMenu(activity, "Find Us");
        EditText field = (EditText) activity.findViewById(R.id.locationDirectorySearchField);
        field.setText("boston");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits for the field to be rewritten with the geocoder's place name, the sign that the
        // search resolved.
        Host.runUntil(() -> "Boston, MA".equals(field.getText().toString()));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.locationDirectoryList);
        // Near Boston only one location lies within the feature's distance.
        Host.runUntil(() -> list.getAdapter().getItemCount() == 1 && Host.find(list, "Boston Common Tour Stop") != null);
    }

    @Test
    public void detailCallsOpensTheLinkAndGivesDirections() throws Exception {
        MainActivity activity = Host.start();
        tapMenu(activity, "Find Us");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.locationDirectoryList);
        Host.runUntil(() -> Host.find(list, "WLBY Studio") != null);
        View row = Host.find(list, "WLBY Studio");
        // Climbs from the matched text view to the row that is a direct child of the list, the
        // view whose click opens the detail.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        Host.runFor(500);
        Intent dial = new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:212-555-0140"));
        handle(activity, dial);
        handle(activity, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://localhost/files/locations/studio.html")));
        // The address is percent-encoded in the query; getQueryParameter later decodes %20 and %2C
        // back into spaces and commas.
        Intent directions = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://maps.google.com/?daddr=WLBY%20Studio%2C%20350%205th%20Ave%2C%20New%20York%2C%20NY%2010118"));
        handle(activity, directions);

        activity.findViewById(R.id.locationDetailPhone).performClick();
        assertEquals(dial.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // The feed's link has no scheme: http is taken.
        activity.findViewById(R.id.locationDetailWebsiteButton).performClick();
        assertEquals("http://localhost/files/locations/studio.html", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.locationDetailDirectionsButton).performClick();
        assertEquals("WLBY Studio, 350 5th Ave, New York, NY 10118", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("daddr"));
    }

    @Test
    public void aLocationWithNoPhoneOpensItsDetailAndItsPhoneLineStartsNothing() throws Exception {
        MainActivity activity = Host.start();
        tapMenu(activity, "Find Us");
        Host.runFor(200);
        LocationDirectoryFragment directory = (LocationDirectoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        // A location whose entry has no phone, picked as a tap on its row or pin picks it.
        directory.onLocationItemSelected(item("No Phone", 40.7500, -73.9800));
        Host.runFor(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof LocationDetailFragment);

        activity.findViewById(R.id.locationDetailPhone).performClick();
        // Null: the phone line started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void locationTurnedOnThroughTheSettingsResolutionGivesTheDevicesLocation() throws Exception {
        LocationManager locationManager = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off before the activity starts, so opening "Find Us" asks for the location
        // settings with a result.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.menu(activity);
        tapMenu(activity, "Find Us");
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.locationDirectoryList);
        // Meanwhile the list is that of the feature's default location (downtown).
        Host.runUntil(() -> Host.find(list, "0.9 mi") != null);

        // The user turns location on; the app is in Boston.
        controller.pause();
        // The provider is switched on and the position set while the activity is paused. The
        // result is then delivered and the activity resumed, so both are in place when the screen
        // reacts.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationHost.locate(42.3550, -71.0650);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        controller.resume();
        Host.runUntil(() -> Host.find(list, "Boston Common Tour Stop") != null);
    }

    @Test
    public void searchHereIsOfferedOnceTheMapMovedAThirdOfItsWidthAndRequeriesThere() throws Exception {
        MainActivity activity = Host.start();
        tapMenu(activity, "Find Us");
        View searchHere = activity.findViewById(R.id.locationDirectorySearchHereButton);
        GoogleMap map = map(mapFragment(activity));
        // At zoom 14.1 the 360dp screen spans about 2 miles: a fifth of a mile is too little.
        map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(LocationHost.LAT + 0.003, LocationHost.LNG)));
        Host.runFor(300);
        assertEquals(View.GONE, searchHere.getVisibility());
        // This point lies far enough from the start to pass a third of the span, so the button is
        // shown.
        map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(40.7440, -74.0324)));
        Host.runFor(300);
        assertEquals(View.VISIBLE, searchHere.getVisibility());

        searchHere.performClick();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.locationDirectoryList);
        // "0.0 mi" shows the list is now measured from the new map center, where the Hoboken entry
        // stands.
        Host.runUntil(() -> Host.find(list, "0.0 mi") != null && Host.find(list, "Hoboken Street Fair") != null);
        // The button hides again once the query at the new center is made.
        assertEquals(View.GONE, searchHere.getVisibility());
    }

    @Test
    public void distanceIsInMetersAndUnmeasuredItemsSortFirst() {
        LocationItem battery = item("Battery", 40.7033, -74.0170);
        LocationItem studio = item("Studio", 40.7484, -73.9857);
        LocationItem unmeasured = item("Unmeasured", 42.3551, -71.0656);
        LatLng midtown = new LatLng(LocationHost.LAT, LocationHost.LNG);
        battery.setDistance(midtown);
        studio.setDistance(midtown);
        // Meters, within 15; this same distance shows as "0.7 mi" in the first test.
        assertEquals(1068, studio.getDistance(), 15);
        // About 6636 m, that is 6636 / 1609.344 ≈ 4.1 miles.
        assertEquals(6636, battery.getDistance(), 40);
        // A null location keeps the distance.
        studio.setDistance(null);
        assertEquals(1068, studio.getDistance(), 15);

        List<LocationItem> items = new ArrayList<>(Arrays.asList(battery, studio, unmeasured));
        // The unmeasured item sorts first, then the measured ones by rising distance.
        Collections.sort(items);
        assertEquals(Arrays.asList(unmeasured, studio, battery), items);
    }

    private static LocationItem item(String name, double lat, double lng) {
        // Only the name (given twice) and the position are set; every other field is null, the
        // phone among them.
        return new LocationItem(name, name, null, null, null, null, null, new LatLng(lat, lng), null);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static SupportMapFragment mapFragment(MainActivity activity) {
        Fragment directory = activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        // The map is a child fragment of the directory fragment in mainContent, found by its tag
        // "map".
        return (SupportMapFragment) directory.getChildFragmentManager().findFragmentByTag("map");
    }

    private static GoogleMap map(SupportMapFragment fragment) throws Exception {
        // A one-element array lets the anonymous callback hand the map out.
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // getMapAsync calls back later, so the looper runs until the callback has set the map.
        Host.runUntil(() -> map[0] != null);
        return map[0];
    }
}
