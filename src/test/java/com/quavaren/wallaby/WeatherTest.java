/*
 * Starts the launcher activity with LocationHost installed, then waits on the home screen's
 * temperature and status views for the weather StandInServer returns. App settings are written
 * into the settings preferences with WeatherFragment's setters before Host.start, so the fragment
 * reads them when created. One test changes the unit later by broadcast and counts refreshes by
 * watching the status text. The last test parses Weather from JSON directly.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.quavaren.wallaby.data.Weather;
import com.quavaren.wallaby.feature.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local weather on the home screen of the launcher activity with the example config
 * (settings.weather on, Fahrenheit): the device's location through the Play services location
 * stand-in, the weather API's answer for it, the unit of the config or of the App settings.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * The SharedPreferences named settings, which WeatherFragment's setters write and the tests
     * set before starting the activity.
     */
    private SharedPreferences _settings;

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        LocationHost.install();
        _settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void homeShowsTheWeatherAtTheDevicesLocationInTheStationsUnit() throws Exception {
        MainActivity activity = Host.start();
        TextView temperature = (TextView) activity.findViewById(R.id.weatherTemperature);
        // Nearest to Midtown of the API's places: Hoboken, 294.82 K.
        Host.runUntil(() -> "71°F".contentEquals(temperature.getText()));
        // The status shows the place name in upper case.
        assertEquals("HOBOKEN", ((TextView) activity.findViewById(R.id.weatherStatus)).getText().toString());
    }

    @Test
    public void theUnitChosenInTheAppSettingsWinsOverTheStations() throws Exception {
        WeatherFragment.setWeatherUnitCelcius(_settings, true);
        MainActivity activity = Host.start();
        TextView temperature = (TextView) activity.findViewById(R.id.weatherTemperature);
        // The same 294.82 K in Celsius: 294.82 - 273.15 = 21.67, shown as 22. In Fahrenheit, 21.67
        // × 9/5 + 32 = 71.0, shown as 71.
        Host.runUntil(() -> "22°C".contentEquals(temperature.getText()));
    }

    @Test
    public void weatherTurnedOffInTheAppSettingsIsNotOnHome() throws Exception {
        WeatherFragment.setWeatherEnabled(_settings, false);
        MainActivity activity = Host.start();
        // With weather off, no fragment is added to weatherContainer.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.weatherContainer));
    }

    @Test
    public void aUnitChangeLeavesOneRefreshPending() throws Exception {
        MainActivity activity = Host.start();
        TextView temperature = (TextView) activity.findViewById(R.id.weatherTemperature);
        Host.runUntil(() -> "71°F".contentEquals(temperature.getText()));
        // The status shows this text at the start of each refresh, so counting its appearances
        // counts refreshes.
        final String gettingLocation = activity.getString(R.string.weather_getting_location);
        // A one-element array, so the anonymous watcher can increment it.
        final int[] refreshes = {0};
        ((TextView) activity.findViewById(R.id.weatherStatus)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (gettingLocation.contentEquals(s)) {
                    refreshes[0]++;
                }
            }
        });

        // Broadcasts a switch of the weather unit to Celsius, as the App settings screen would.
        AppSettings.broadcastSettingChange(activity, AppSettings.SettingType.WEATHER_UNIT, true);
        Host.runUntil(() -> "22°C".contentEquals(temperature.getText()));
        // The refresh due 15 minutes after the weather showed, and the one after the change: one runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        // Exactly one: the unit change's refresh replaced the scheduled one rather than adding to
        // it.
        assertEquals(1, refreshes[0]);
    }

    @Test
    public void weatherReadsCityIconAndKelvinAsBothUnits() throws Exception {
        // temp is in kelvin: 300 - 273.15 = 26.85, shown as 27 °C; 26.85 × 9/5 + 32 = 80.33, shown
        // as 80 °F.
        Weather weather = new Weather(new JSONObject("{\"id\":5128581,\"name\":\"New York\",\"weather\":[{\"icon\":\"01d\",\"description\":\"clear sky\"}],\"main\":{\"temp\":300}}"));
        assertEquals("New York", weather.city);
        assertEquals("01d", weather.icon);
        assertEquals(80, weather.temperature);
        assertEquals(27, weather.celsius);
        // An empty weather array has no entry to read the icon and description from, so the
        // constructor throws JSONException.
        try {
            new Weather(new JSONObject("{\"id\":1,\"name\":\"Nowhere\",\"weather\":[],\"main\":{\"temp\":300}}"));
            fail("no weather entry");
        } catch (JSONException expected) {
        }
    }
}
