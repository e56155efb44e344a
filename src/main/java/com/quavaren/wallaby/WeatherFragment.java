/*
 * Shows a weather panel that takes one device location from the Play services fused location API,
 * then fetches current conditions as JSON with Volley and renders the icon, temperature, city and
 * date. Control runs from updateLocation to connecting the client, onConnected, the permission
 * check in continueLocationUpdate, onLocationChanged, requestWeather, the Volley callbacks and
 * updateDisplay, which schedules the next refresh 15 minutes later on the handler. The host drives
 * refreshing through onOpened and onClosed; onPause also calls onClosed and onStop disconnects the
 * client. The enabled flag and the unit live in the "settings" preferences and are kept in step
 * with other screens through AppSettings broadcasts.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.Weather;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.FeatureColors;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own Volley listener, Play services connection callback and location
 * listener, so every asynchronous result comes back to the methods below.
 */
public class WeatherFragment extends Fragment implements Response.ErrorListener, Response.Listener<JSONObject>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = WeatherFragment.class.getSimpleName();

    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * Formats the weekday name, full month name and day of month; updateLocation uppercases the
     * result in the same default locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEEE, LLLL d", DEFAULT_LOCALE);
    /**
     * The two request codes let onRequestPermissionsResult and onActivityResult tell their own
     * results apart from other requests.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 246;
    private static final int REQUEST_RESOLVE_ERROR = 20149;

    private static final String KEY_IS_RESOLVING_ERROR = "com.quavaren.wallaby.IS_RESOLVING_ERROR";
    private static final String TEXT_COLOR_KEY = "com.quavaren.wallaby.TEXT_COLOR";
    private static final String KEY_APP_SETTING_CELSIUS = "com.quavaren.wallaby.APP_SETTING_CELSIUS";
    private static final String KEY_SETTING_WEATHER_ENABLED = "com.quavaren.wallaby.WEATHER_ENABLED";
    private static final String KEY_SETTING_WEATHER_CELSIUS = "com.quavaren.wallaby.WEATHER_CELSIUS";

    /**
     * The Celsius flag is only a fallback: onAttach uses it when the user has no stored unit. The
     * text color is read in onCreateView.
     */
    public static WeatherFragment newInstance(int textColor, boolean isTemperatureCelsius) {
        WeatherFragment fragment = new WeatherFragment();

        Bundle args = new Bundle(2);
        args.putInt(TEXT_COLOR_KEY, textColor);
        args.putBoolean(KEY_APP_SETTING_CELSIUS, isTemperatureCelsius);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The default is true, so weather stays on until it is switched off. onOpened and
     * updateLocation read the same key with the same default.
     */
    public static boolean isWeatherEnabled(SharedPreferences mainSharedPreferences) {
        return mainSharedPreferences.getBoolean(KEY_SETTING_WEATHER_ENABLED, true);
    }

    public static void setWeatherEnabled(SharedPreferences mainSharedPreferences, boolean isWeatherEnabled) {
        mainSharedPreferences.edit().putBoolean(KEY_SETTING_WEATHER_ENABLED, isWeatherEnabled).apply();
    }

    /**
     * A stored unit always wins, and defaultIsCelsius applies only while the key is absent.
     */
    public static boolean isWeatherUnitCelcius(SharedPreferences mainSharedPreferences, boolean defaultIsCelsius) {
       return mainSharedPreferences.getBoolean(KEY_SETTING_WEATHER_CELSIUS, defaultIsCelsius);
    }

    public static void setWeatherUnitCelcius(SharedPreferences mainSharedPreference, boolean isWeatherUnitCelcius) {
        mainSharedPreference.edit().putBoolean(KEY_SETTING_WEATHER_CELSIUS, isWeatherUnitCelcius).apply();
    }

    private VolleyProvider _volleyProvider;
    private PlayServicesSupportProvider _playServicesSupportProvider;
    private String _endpointFormat;
    private String _apiKey;
    private String _imageLinkFormat;
    private String _temperatureFormat;
    private String _temperatureFormatCelsius;
    private JsonObjectRequest _request;
    private SharedPreferences _sharedPreferences;
    /**
     * Set just before this fragment broadcasts a setting change; the receiver clears it on the
     * next broadcast it gets and ignores that one as its own echo.
     */
    private boolean _broadcastingSettingChange;
    private boolean _isUnitCelsius;

    private GoogleApiClient _googleApiClient;
    /**
     * Caches a successful availability check, so later checks skip the Play services query once it
     * has succeeded.
     */
    private boolean _isPlayServicesAvailable = false;
    /**
     * Holds the last availability code, which showPlayServicesResolution passes to the error
     * dialog.
     */
    private int _playServicesResultCode = 0;
    /**
     * True while a Play services resolution activity is open. It is saved with instance state so
     * that a recreated fragment does not start a second resolution.
     */
    private boolean _isResolvingError = false;
    /**
     * Set by a denied permission result and handled in onResume, which turns weather off and shows
     * the settings hint.
     */
    private boolean _wasPermissionDenied;
    /**
     * Starts at 0, so the first onOpened computes a large negative delay and the refresh runs
     * after the 100 ms minimum.
     */
    private long _lastLocationUpdate = 0L;
    /**
     * The last parsed weather, reused to redraw on fetch errors and when the unit setting changes.
     */
    private Weather _lastResponse;

    private final Handler _handler = new Handler();
    /**
     * Posted by onOpened and updateDisplay and removed by onClosed; at most one refresh is pending
     * because each post first removes the old one.
     */
    private final Runnable _updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateLocation();
        }
    };

    /**
     * View references bound by inject and cleared by reset; they are valid only between
     * onCreateView and onDestroyView.
     */
    View _content;
    TextView _turnOnButton;
    TextView _status;
    TextView _temperature;
    View _progress;
    NetworkImageView _image;
    TextView _date;
    ImageView _divider;

    private BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction() + " " + intent.getType() + (_broadcastingSettingChange ? " (from self)" : ""));

            // The first broadcast after this fragment sent one is taken to be that same broadcast
            // and is skipped.
            if (_broadcastingSettingChange) {
                _broadcastingSettingChange = false;
                return;
            }
            // The on/off setting is checked first; a null value means the intent does not carry
            // that setting, and only then is the unit setting checked.
            Boolean isValue = AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.WEATHER, intent);
            if (isValue != null) {
                if (isValue) {
                    enableWeather();
                } else {
                    showWeather(false);
                }
            } else {
                isValue = AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.WEATHER_UNIT, intent);
                if (isValue != null) {
                    // A unit change only redraws the cached response; no new fetch is made.
                    _isUnitCelsius = isValue;
                    if (_lastResponse != null) {
                        updateDisplay(_lastResponse);
                    }
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both casts throw ClassCastException if the host context does not implement these
        // interfaces.
        _volleyProvider = (VolleyProvider) context;
        _playServicesSupportProvider = (PlayServicesSupportProvider) context;
        _endpointFormat = getString(R.string.weather_api_endpoint_format);
        _apiKey = getString(R.string.settings_weather_api_key);
        _imageLinkFormat = getString(R.string.weather_image_link_format);
        _temperatureFormat = getString(R.string.weather_temperature_format);
        _temperatureFormatCelsius = getString(R.string.weather_temperature_celsius_format);

        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Must run after setArguments in newInstance, because getArguments() supplies the fallback
        // unit.
        _isUnitCelsius = isWeatherUnitCelcius(_sharedPreferences, getArguments().getBoolean(KEY_APP_SETTING_CELSIUS));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the resolving flag so a resolution started before recreation is not started
        // again.
        if (savedInstanceState != null) {
            _isResolvingError = savedInstanceState.getBoolean(KEY_IS_RESOLVING_ERROR);
        }

        View view = inflater.inflate(R.layout.fragment_weather, container, false);
        // Returning true consumes every touch on the panel so it does not pass to views behind it;
        // calling performClick on ACTION_UP keeps normal click handling.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        // Binding must come before the color setup below, since the view fields are null until
        // inject fills them.
        inject(this, view);

        Bundle args = getArguments();
        int textColor = args.getInt(TEXT_COLOR_KEY);
        _turnOnButton.setTextColor(textColor);
        _date.setTextColor(textColor);
        _temperature.setTextColor(textColor);
        _status.setTextColor(textColor);

        _divider.setImageDrawable(FeatureColors.createDividerDrawable(getResources(), textColor, FeatureColors.ImagePosition.NONE));

        return view;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");

        super.onStart();

        // Registered here and unregistered in onStop, so setting broadcasts are handled only while
        // the fragment is started.
        AppSettings.registerSettingChangeReceiverForSettings(getContext(), _settingChangedReceiver, AppSettings.SettingType.WEATHER, AppSettings.SettingType.WEATHER_UNIT);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        // The flag is cleared first so the denial is handled once; disableWeather saves the off
        // state and broadcasts it to other screens.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            disableWeather();

            showPermissionInfo();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        super.onPause();

        // Pausing stops the scheduled refresh and any fetch in flight; the location client stays
        // connected until onStop.
        onClosed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_IS_RESOLVING_ERROR, _isResolvingError);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");

        super.onStop();

        // This unregistration pairs with the registration in onStart, and the client is then
        // disconnected and dropped.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_settingChangedReceiver);

        disconnectLocationClient();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        reset(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for the resolution clears the flag. Only RESULT_OK starts a new attempt;
        // onConnectionFailed has already dropped the old client, so updateLocation builds a new
        // one.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            _isResolvingError = false;

            if (resultCode == Activity.RESULT_OK) {
                updateLocation();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // An empty result array, as from a cancelled request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                continueLocationUpdate();
            } else {
                _wasPermissionDenied = true;
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Failures are ignored while a resolution is open. The client is dropped so the next
        // updateLocation builds a new one instead of reusing a failed one.
        if (!_isResolvingError) {
            _googleApiClient = null;
            if (result.hasResolution()) {
                try {
                    _isResolvingError = true;
                    _playServicesSupportProvider.startResolutionForResult(this, result, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException exception) {
                    Log.e(TAG, "Unable to start play services connection resultion: " + exception.getMessage(), exception);
                }
            } else {
                // With no resolution available, the only feedback is an alert saying the location
                // cannot be found.
                AlertDialogFragment.newInstance(R.string.weather_unable_to_get_location, false)
                        .show(getChildFragmentManager(), "alert");
            }
        }
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        // A connected client moves on to the permission check and the location request.
        continueLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Dropping the client makes the next updateLocation build and connect a new one.
        _googleApiClient = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Geolocation Result - Accuracy: " + location.getAccuracy() + ", Age: " + (System.currentTimeMillis() - location.getTime()));

        //Remove geolocation updates because we only need one result for this fragment
        LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
        // The fix goes straight to the weather request; no accuracy or age filter is applied, and
        // those values are only logged.
        requestWeather(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading weather data: " + error.getMessage(), error);

        // On failure the last good weather stays on screen. With none cached, updateDisplay only
        // reschedules the refresh and the progress view stays visible.
        updateDisplay(_lastResponse);
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // A parse failure is handled like a network error, by redrawing the cached response.
            updateDisplay(new Weather(response));
        } catch (JSONException exception) {
            Log.e(TAG, "JSONException parsing weather data: " + exception.getMessage(), exception);

            updateDisplay(_lastResponse);
        }
    }

    public void onTurnOnClick() {
        // The preference is written and the echo flag set before broadcasting, so the receiver
        // skips this fragment's own broadcast.
        _sharedPreferences.edit().putBoolean(KEY_SETTING_WEATHER_ENABLED, true).apply();
        _broadcastingSettingChange = true;
        AppSettings.broadcastSettingChange(getActivity(), AppSettings.SettingType.WEATHER, true);

        enableWeather();
    }

    /**
     * Called by the host when the panel is shown. Example: with the last update 10 minutes ago the
     * delay is 15 − 10 = 5 minutes, which is 300000 ms; with no update yet it drops to 100 ms.
     */
    public void onOpened() {
        Log.d(TAG, "onOpened");
        if (_sharedPreferences.getBoolean(KEY_SETTING_WEATHER_ENABLED, true)) {
            long delay = DateUtils.MINUTE_IN_MILLIS * 15 - (System.currentTimeMillis() - _lastLocationUpdate);
            // A negative or tiny delay is clamped to 100 ms, so an overdue or first refresh still
            // runs soon but asynchronously. It replaces any refresh already pending.
            _handler.removeCallbacks(_updateRunnable);
            _handler.postDelayed(_updateRunnable, Math.max(100L, delay));
        } else {
            showWeather(false);
        }
    }

    /**
     * Called by the host when the panel is hidden, and by onPause. Cancelling the request means
     * its listeners are not called.
     */
    public void onClosed() {
        Log.d(TAG, "onClosed");

        _handler.removeCallbacks(_updateRunnable);

        if (_request != null) {
            _request.cancel();
        }
    }

    /**
     * Checks run in order: location services, then Play services, then the update. Each failed
     * check shows its own prompt. The enabled preference is not written here.
     */
    private void enableWeather() {
        if (!isLocationEnabled()) {
            showLocationSettings();
        } else if (_isPlayServicesAvailable || checkPlayServices()) {
            updateLocation();
        } else {
            showPlayServicesResolution();
        }
    }

    /**
     * Saves the off state, broadcasts it while marking it as this fragment's own, and switches the
     * panel to the turn-on button.
     */
    private void disableWeather() {
        _sharedPreferences.edit().putBoolean(KEY_SETTING_WEATHER_ENABLED, false).apply();
        _broadcastingSettingChange = true;
        AppSettings.broadcastSettingChange(getActivity(), AppSettings.SettingType.WEATHER, false);
        showWeather(false);
    }

    /**
     * Returns whether a location attempt was started. A disabled preference, location services
     * that are off or missing Play services all lead to the turn-on button instead.
     */
    private boolean updateLocation() {
        boolean isAvailable = _sharedPreferences.getBoolean(KEY_SETTING_WEATHER_ENABLED, true) && isLocationEnabled() && (_isPlayServicesAvailable || checkPlayServices());

        if (isAvailable) {
            // The date and progress state are refreshed on every attempt, before any location or
            // weather data arrives.
            _date.setText(DATE_FORMAT.format(new Date()).toUpperCase(DEFAULT_LOCALE));
            _progress.setVisibility(View.VISIBLE);
            _status.setText(R.string.weather_getting_location);

            showWeather(true);

            // A connected client is reused; otherwise a new one is built, and onConnected or
            // onConnectionFailed continues the flow.
            if (_googleApiClient != null && _googleApiClient.isConnected()) {
                continueLocationUpdate();
            } else {
                _googleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();

                _googleApiClient.connect();
            }
        } else {
            showWeather(false);
        }

        return isAvailable;
    }

    /**
     * Has three outcomes: a rationale dialog, a direct permission request, or the location request
     * itself. Both permission paths resume in onRequestPermissionsResult.
     */
    private void continueLocationUpdate() {
        //Check for location permissions and ask if needed
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //Check if we should show permission rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Positive requests the permission again; negative turns weather off and
                // broadcasts the change.
                AlertDialogFragment permissionRationaleDialog = AlertDialogFragment.newInstance(getString(R.string.weather_needs_permission_format, getString(R.string.app_name)), true);
                permissionRationaleDialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                    }

                    @Override
                    public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {
                        disableWeather();
                    }
                });

                permissionRationaleDialog.show(getChildFragmentManager(), "permission rationale");
            } else {
                //Request permissions if rationale not needed
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            }
        } else {
            //Perform geolocation because we have permissions
            LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
            // Old updates were removed first, so at most one request is pending. setNumUpdates(1)
            // asks for a single fix, and onLocationChanged removes the updates anyway.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setInterval(500);
            locationRequest.setFastestInterval(500);
            locationRequest.setNumUpdates(1);
            LocationServices.FusedLocationApi.requestLocationUpdates(_googleApiClient, locationRequest, this);
        }
    }

    /**
     * Nulls the field so later checks on the client build a new one.
     */
    private void disconnectLocationClient() {
        if (_googleApiClient != null) {
            _googleApiClient.disconnect();
            _googleApiClient = null;
        }
    }

    /**
     * true shows the weather content; false shows the turn-on button in its place.
     */
    private void showWeather(boolean showWeather) {
        if (showWeather) {
            _turnOnButton.setVisibility(View.GONE);
            _content.setVisibility(View.VISIBLE);
        } else {
            _turnOnButton.setVisibility(View.VISIBLE);
            _content.setVisibility(View.GONE);

            // Hiding weather also stops a location request already made, so no fetch follows it.
            // A client still connecting has made none yet, and Play services refuses the call on
            // it.
            if (_googleApiClient != null && _googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
            }
        }
    }

    /**
     * Receives one location fix and starts the fetch; the response goes to onResponse or
     * onErrorResponse.
     */
    private void requestWeather(double lat, double lon) {
        // The endpoint format receives latitude, longitude and then the API key, in that order.
        // Numbers are formatted with Locale.US, so the coordinates always have a decimal point.
        String link = String.format(Locale.US, _endpointFormat, lat, lon, _apiKey);

        // Any earlier fetch is cancelled, so only the newest request can update the display.
        if (_request != null) {
            _request.cancel();
        }

        _request = new JsonObjectRequest(link, null, this, this);
        _volleyProvider.getRequestQueue().add(_request);
    }

    /**
     * Records the refresh time used by onOpened's delay. A null weather comes only from error
     * paths and changes nothing on screen.
     */
    private void updateDisplay(Weather weather) {
        _lastLocationUpdate = System.currentTimeMillis();
        // Every display update schedules the next refresh 15 minutes out, in place of any pending
        // one. This includes the error paths, where weather is null, so a failed fetch is still
        // retried.
        _handler.removeCallbacks(_updateRunnable);
        _handler.postDelayed(_updateRunnable, DateUtils.MINUTE_IN_MILLIS * 15);

        if (weather != null) {
            _lastResponse = weather;

            // The icon code from the response fills the image link format, and the shared Volley
            // image loader loads it.
            _image.setImageUrl(String.format(DEFAULT_LOCALE, _imageLinkFormat, weather.icon), _volleyProvider.getImageLoader());
            _image.setContentDescription(weather.description);
            // The unit flag picks both the format and the value field, so switching units needs no
            // new fetch.
            if (_isUnitCelsius) {
                _temperature.setText(String.format(DEFAULT_LOCALE, _temperatureFormatCelsius, weather.celsius));
            } else {
                _temperature.setText(String.format(DEFAULT_LOCALE, _temperatureFormat, weather.temperature));
            }
            _status.setText(weather.city.toUpperCase(DEFAULT_LOCALE));

            _progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stores the result code for the error dialog and caches success in _isPlayServicesAvailable;
     * the assignment's value is the return value.
     */
    private boolean checkPlayServices() {
        _playServicesResultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        return (_isPlayServicesAvailable = _playServicesResultCode == ConnectionResult.SUCCESS);
    }

    /**
     * From KitKat on, the LOCATION_MODE setting decides. If that setting is missing, the code
     * falls through to the older provider list, where a null or empty string means location is
     * off.
     */
    private boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                return Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException exception){
                //Do nothing
            }
        }

        //Fall back to deprecated method
        String providers = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return !TextUtils.isEmpty(providers);
    }

    /**
     * The snackbar is shown only if some activity can open this app's details screen; its action
     * opens that screen.
     */
    private void showPermissionInfo() {
        final Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .addCategory(Intent.CATEGORY_DEFAULT);

        if (settingsIntent.resolveActivity(getContext().getPackageManager()) != null) {
            Snackbar.make(_turnOnButton, getString(R.string.weather_needs_permission_format, getString(R.string.app_name)), Snackbar.LENGTH_LONG)
                    .setAction(R.string.weather_change_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(settingsIntent);
                        }
                    })
                    .show();
        }
    }

    /**
     * Positive opens the system location settings if an activity handles them; negative only
     * dismisses the dialog.
     */
    private void showLocationSettings() {
        AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.weather_location_settings, true);
        alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment dialogFragment) {
                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                if (settingsIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(settingsIntent);
                }
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment dialogFragment) {

            }
        });
        alert.show(getChildFragmentManager(), "alert");
    }

    /**
     * Uses the code stored by the last checkPlayServices call and reports its result under
     * REQUEST_RESOLVE_ERROR.
     */
    private void showPlayServicesResolution() {
        GoogleApiAvailability.getInstance().showErrorDialogFragment(getActivity(), _playServicesResultCode, REQUEST_RESOLVE_ERROR);
    }

    /**
     * Binds every view field and wires the turn-on button to onTurnOnClick. findRequiredView fails
     * with an error naming the field when the layout lacks an id.
     */
    public static void inject(final WeatherFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;

        target._content = finder.findRequiredView(source, R.id.weatherContent, "field '_content'");

        View turnOnButton = finder.findRequiredView(source, R.id.weatherTurnOnButton, "field '_turnOnButton' and method 'onTurnOnClick'");
        target._turnOnButton = (TextView) turnOnButton;
        turnOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                target.onTurnOnClick();
            }
        });

        target._status = (TextView) finder.findRequiredView(source, R.id.weatherStatus, "field '_status'");
        target._temperature = (TextView) finder.findRequiredView(source, R.id.weatherTemperature, "field '_temperature'");
        target._progress = finder.findRequiredView(source, R.id.weatherProgress, "field '_progress'");
        target._image = (NetworkImageView) finder.findRequiredView(source, R.id.weatherImage, "field '_image'");
        target._date = (TextView) finder.findRequiredView(source, R.id.weatherDate, "field '_date'");
        target._divider = (ImageView) finder.findRequiredView(source, R.id.weatherDivider, "field '_divider'");
    }

    /**
     * Called from onDestroyView so the fragment drops its references to the destroyed view tree.
     */
    public static void reset(WeatherFragment target) {
        target._content = null;
        target._turnOnButton = null;
        target._status = null;
        target._temperature = null;
        target._progress = null;
        target._image = null;
        target._date = null;
    }
}
