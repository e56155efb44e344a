/*
 * Shows an app-settings screen: a list of setting rows built from the AppSettings feature, each
 * either an on/off switch or a tappable row that opens a choice dialog or web page. Current values
 * are read from the "settings" SharedPreferences into _settingValues in onActivityCreated, and
 * SettingsAdapter renders rows from that map. A user change writes the preference, updates the
 * map, refreshes the list and broadcasts the change. A BroadcastReceiver registered between
 * onStart and onStop applies changes made elsewhere, using _lastBroadcastType to skip the echo of
 * this fragment's own broadcast. The push-subscriptions row is removed and restored as push
 * notifications are turned off and on.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quavaren.view.ColorableSwitch;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.api.Nielsen;
import com.quavaren.wallaby.api.UrbanAirship;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement FeatureSupportInterface, which onAttach checks. The fragment
 * must be built through newInstance so that the AppSettings argument exists.
 */
public class AppSettingsFragment extends Fragment implements AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, ListDialogFragment.ListDialogFragmentListener,
        ListDialogFragment.ListDialogFragmentMultiChoiceListener {

    /**
     * View references are bound by inject in onCreateView and set to null by reset in
     * onDestroyView, so they are only valid while the view exists.
     */
    TextView _title;
    TextView _version;
    TextView _createdBy;
    TextView _email;
    View _logo;
    ListView _listView;

    private AppSettings _feature;
    /**
     * Display value per setting. For on/off settings the key holds "on" when enabled and is absent
     * when disabled, and getView checks only for presence. For other settings it holds the text
     * shown in the row's value label.
     */
    private HashMap<AppSettings.SettingType, String> _settingValues;
    private SharedPreferences _sharedPreferences;
    /**
     * Maps each StreamQuality to its short label for the row's value column.
     */
    private HashMap<AudioPlayer.StreamQuality, String> _playbackQualityValues;
    private List<UrbanAirship.Tag> _pushTags;
    private SettingsAdapter _adapter;
    /**
     * Long labels in dialog order (index 0 default, 1 high, 2 low), which onListItemSelected maps
     * back to StreamQuality by the same index.
     */
    private String[] _playbackQualityOptions;
    /**
     * Index 0 is the Celsius label and 1 the Fahrenheit label; initializeValues and
     * showWeatherUnits both rely on this order.
     */
    private String[] _weatherUnits;
    private AppSdk _nielsen;
    private FeatureSupportInterface _featureSupport;
    private UrbanAirship _urbanAirship;
    /**
     * Type of the last change this fragment broadcast, or null. The receiver compares the next
     * incoming broadcast with it to skip the fragment's own change, then clears it.
     */
    private AppSettings.SettingType _lastBroadcastType;
    /**
     * Applies setting changes broadcast from elsewhere to _settingValues and the list; it writes
     * no preferences itself, only display state.
     */
    private BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppSettings.SettingType settingType = AppSettings.getSettingTypeFromBroadcast(intent);
            if (settingType == null) {
                return;
            }

            // Echo of this fragment's own change, already applied locally. For example, toggling
            // WEATHER sets the marker to WEATHER, the matching broadcast is dropped here, and the
            // marker is reset so a later WEATHER change from elsewhere is handled.
            if (settingType == _lastBroadcastType) {
                _lastBroadcastType = null;
                return;
            }

            // A broadcast of any other type also clears the marker, so the marker is only compared
            // with the single broadcast that follows it.
            _lastBroadcastType = null;
            switch (settingType) {
                case AUTOSTART:
                case AUTOPLAY_VIDEO:
                case AUTOPLAY_AUDIO:
                case REMEMBER_LAST_STREAM:
                case WEATHER:
                case GOOGLE_PRIVACY:
                    Boolean value = AppSettings.getBooleanValueFromBroadcast(intent);
                    // The map is null until onActivityCreated runs initializeValues, and a
                    // broadcast without a boolean value is ignored.
                    if (_settingValues == null || value == null) {
                        break;
                    }
                    // Same presence rule as initializeValues: a key holding "on" means checked,
                    // and removal means unchecked.
                    if (value) {
                        _settingValues.put(settingType, "on");
                    } else {
                        _settingValues.remove(settingType);
                    }
                    if (_adapter != null) {
                        _adapter.notifyDataSetChanged();
                    }
                    break;

                case PUSH_NOTIFICATIONS:
                    Boolean push = AppSettings.getBooleanValueFromBroadcast(intent);
                    if (_settingValues == null || push == null) {
                        break;
                    }
                    // Turning push on restores the subscriptions row at its remembered position;
                    // turning it off removes the row.
                    if (push) {
                        _settingValues.put(settingType, "on");
                        if (_adapter != null) {
                            _adapter.showPushSubscriptions();
                        }
                    } else {
                        _settingValues.remove(settingType);
                        if (_adapter != null) {
                            _adapter.hidePushSubscriptions();
                        }
                    }
                    if (_adapter != null) {
                        _adapter.notifyDataSetChanged();
                    }
                    break;

                case PLAYBACK_QUALITY:
                    String stringValue = AppSettings.getStringValueFromBroadcast(intent);
                    if (_settingValues == null || _playbackQualityValues == null || stringValue == null) {
                        break;
                    }
                    try {
                        // The value is an enum constant name, as onListItemSelected sends via
                        // name(). An unknown name throws IllegalArgumentException, which is logged
                        // and leaves the shown value unchanged.
                        AudioPlayer.StreamQuality playbackQuality = AudioPlayer.StreamQuality.valueOf(stringValue);
                        _settingValues.put(settingType, _playbackQualityValues.get(playbackQuality));
                        if (_adapter != null) {
                            _adapter.notifyDataSetChanged();
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(AppSettingsFragment.class.getSimpleName(), "Bad Playback Quality Type: " + stringValue, e);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * onAttach reads the feature back from this same key, so the fragment needs these arguments to
     * work.
     */
    public static AppSettingsFragment newInstance(AppSettings feature) {
        AppSettingsFragment fragment = new AppSettingsFragment();

        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host does not implement FeatureSupportInterface, the cast fails and is rethrown
        // with a message naming the context.
        try {
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + FeatureSupportInterface.class.getSimpleName());
        }

        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        // This private "settings" file holds every preference this screen reads and writes.
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Labels are resolved here because getString needs the fragment to be attached.
        _playbackQualityValues = new HashMap<>(3);
        _playbackQualityValues.put(AudioPlayer.StreamQuality.DEFAULT, getString(R.string.playback_quality_default_short));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.HIGH, getString(R.string.playback_quality_high_short));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.LOW, getString(R.string.playback_quality_low_short));

        _playbackQualityOptions = new String[3];
        _playbackQualityOptions[0] = getString(R.string.playback_quality_default_long);
        _playbackQualityOptions[1] = getString(R.string.playback_quality_high_long);
        _playbackQualityOptions[2] = getString(R.string.playback_quality_low_long);

        _weatherUnits = new String[2];
        _weatherUnits[0] = getString(R.string.feature_app_settings_weather_unit_c);
        _weatherUnits[1] = getString(R.string.feature_app_settings_weather_unit_f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_settings, container, false);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume all touch events
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Calling performClick on ACTION_UP keeps the standard click and accessibility
                    // handling for a view whose touch handling is overridden.
                    v.performClick();
                }
                return true;
            }
        });

        // Binds the layout fields before they are styled below.
        inject(this, view);

        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());

        int color = colors.getForeground();

        if (_feature.showTitle()) {
            _title.setTextColor(color);
            _title.setText(_feature.getName());
        } else {
            _title.setVisibility(View.GONE);
        }

        String version = getVersionString();

        // The version line is shown only when the feature asks for it and getVersionString
        // produced a non-empty string; a null from a failed package lookup counts as empty.
        if (!(_feature.hasVersion() && !TextUtils.isEmpty(version))) {
            _version.setVisibility(View.GONE);
        } else {
            _version.setTextColor(color);
            _version.setText(version);
        }

        // With credits off, the email, created-by and logo views are hidden together.
        if (_feature.hasCredits()) {
            _createdBy.setTextColor(color);
            _email.setTextColor(color);
        } else {
            _createdBy.setVisibility(View.GONE);
            _email.setVisibility(View.GONE);
            _logo.setVisibility(View.GONE);
        }

        _listView.setOnItemClickListener(this);

        Resources resources = getResources();

        // The divider is tinted with the foreground color.
        Drawable divider = FeatureColors.createDividerDrawable(resources, color,
                FeatureColors.ImagePosition.RIGHT);

        _listView.setDivider(divider);
        _listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The SDK is created only when the host supplies this API. On any caught failure _nielsen
        // stays null, and showNielsenOptOut then returns without acting.
        Nielsen nielsenApi = (Nielsen) _featureSupport.getApiOfType(Api.ApiType.NIELSEN);
        if (nielsenApi != null) {
            try {
                Context context = getContext();
                boolean isProduction = getResources().getBoolean(R.bool.settings_is_production);
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String appInfoStr = nielsenApi.getAppInfo(getString(R.string.app_name), info.versionName, isProduction);
                Log.d("nielsen sdk appinfo", appInfoStr);

                // The event-logging callback is attached only for non-production builds;
                // production passes null.
                _nielsen = new AppSdk(context, new JSONObject(appInfoStr), isProduction ? null : new IAppNotifier() {
                    @Override
                    public void onAppSdkEvent(long timestamp, int type, String message) {
                        Log.d("nielsen sdk event", message + " (" + type + ")");
                    }
                });

            } catch (PackageManager.NameNotFoundException e) {
                Log.e(AppSettingsFragment.class.getSimpleName(), "An odd thing indeed, when our own package name cannot be found.", e);
            } catch (JSONException e) {
                Log.e(AppSettingsFragment.class.getSimpleName(), "JSONException creating Nielsen app info object: " + e.getMessage(), e);
            }
        }

        // Tags are loaded before the adapter is built so that showPushSubscriptions can list them.
        // Without the API, _pushTags stays null.
        _urbanAirship = (UrbanAirship) _featureSupport.getApiOfType(Api.ApiType.URBAN_AIRSHIP);
        if (_urbanAirship != null) {
            _pushTags = _urbanAirship.getTags(_sharedPreferences);
        }

        // Order matters here. initializeValues iterates the adapter's items, so the data must be
        // set first, and the adapter is attached only after _settingValues exists because getView
        // reads it.
        _adapter = new SettingsAdapter();
        _adapter.setData(_feature.getSettingsList(_featureSupport));
        initializeValues();

        _listView.setAdapter(_adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is active only between onStart and onStop, so changes broadcast while
        // stopped are not applied; _settingValues is reloaded from preferences only in
        // onActivityCreated.
        AppSettings.registerSettingChangeReceiverForSetting(getContext(), null, _settingChangedReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_settingChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so the destroyed view hierarchy is not held.
        reset(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the opt-out request code 7373 started in showNielsenOptOut is handled; results for
        // 7374 from the email chooser and web page are ignored.
        if (requestCode == 7373 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("com.quavaren.wallaby.NIELSEN_OPT_OUT_RESULT")) {
                if (_nielsen != null) {
                    Log.d("nielsen sdk opt out", data.getStringExtra("com.quavaren.wallaby.NIELSEN_OPT_OUT_RESULT"));
                    String optOutResult = data.getStringExtra("com.quavaren.wallaby.NIELSEN_OPT_OUT_RESULT");
                    // Only a result string with the nielsenappsdk prefix is passed to userOptOut;
                    // anything else is dropped without a log.
                    if (optOutResult != null && optOutResult.startsWith("nielsenappsdk")) {
                        _nielsen.userOptOut(optOutResult);
                    }
                } else {
                    Log.w("nielsen sdk opt out", "Opt out result with no valid sdk.");
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Each switch carries its row's SettingType as its tag, set in getView; a button without
        // one is ignored.
        if (buttonView.getTag() instanceof AppSettings.SettingType) {
            AppSettings.SettingType settingType = (AppSettings.SettingType) buttonView.getTag();

            if (isChecked) {
                _settingValues.put(settingType, "on");
            } else {
                _settingValues.remove(settingType);
            }

            // Only the boolean settings persist a preference here. The remaining cases are list
            // rows with no switch, so they do nothing beyond the map update and the broadcast.
            switch (settingType) {
                case AUTOSTART:
                    AudioPlayer.setAutostartAllowed(_sharedPreferences, isChecked);
                    break;

                case AUTOPLAY_VIDEO:
                    VideoRssFeed.setVideoAutoPlayEnabled(_sharedPreferences, isChecked);
                    break;

                case AUTOPLAY_AUDIO:
                    AudioRssFeed.setAudioAutoPlayEnabled(_sharedPreferences, isChecked);
                    break;

                case REMEMBER_LAST_STREAM:
                    AudioPlayer.setRememberLastStreamEnabled(_sharedPreferences, isChecked);
                    break;

                case WEATHER:
                    WeatherFragment.setWeatherEnabled(_sharedPreferences, isChecked);
                    break;

                case GOOGLE_PRIVACY:
                    GoogleAnalytics.setGoogleAnalyticsEnabled(getContext(), _sharedPreferences, isChecked);
                    break;

                case PUSH_NOTIFICATIONS:
                    _featureSupport.setPushMessagingEnabled(isChecked);
                    if (isChecked) {
                        _adapter.showPushSubscriptions();
                    } else {
                        _adapter.hidePushSubscriptions();
                    }

                    break;

                case PLAYBACK_QUALITY:
                    break;
                case QUANTCAST_PRIVACY:
                    break;
                case NIELSEN_OPT_OUT:
                    break;
                case WEATHER_UNIT:
                    break;
                case PUSH_SUBSCRIPTIONS:
                    break;
            }

            // The marker is set before broadcasting so the receiver can recognize and skip this
            // fragment's own change.
            _lastBroadcastType = settingType;
            AppSettings.broadcastSettingChange(getContext(), settingType, isChecked);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Switch rows are changed through the switch itself, so clicks on them fall through to
        // default.
        switch (_adapter.getItem(position)) {
            case QUANTCAST_PRIVACY:
                showQuantcastPrivacy();
                break;

            case NIELSEN_OPT_OUT:
                showNielsenOptOut();
                break;

            case PLAYBACK_QUALITY:
                showPlaybackQualityOptions();
                break;

            case WEATHER_UNIT:
                showWeatherUnits();
                break;

            case PUSH_SUBSCRIPTIONS:
                showPushSubscriptions();
                break;

            default:
                break;
        }
    }

    /**
     * Builds a mailto to the address shown in the email view, with a body holding the version, OS
     * release, model and build id; when getVersionString returns null, the version reads "x.x".
     * inject wires this to both the email and created-by views.
     */
    public void onCreditsClick() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + _email.getText().toString()));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feature_app_settings_email_subject_format, getString(R.string.app_name)));
        String versionString = getVersionString();
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feature_app_settings_email_message_format, versionString != null ? versionString : "x.x",
                Build.VERSION.RELEASE, Build.MODEL, Build.ID));
        startActivityForResult(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)), 7374);
    }

    /**
     * Builds _settingValues from preferences for exactly the rows present in the adapter: switches
     * add "on" only when enabled, and list rows store their current label.
     */
    private void initializeValues() {
        boolean needHidePushSubscriptions = false;
        _settingValues = new HashMap<>(_adapter.getCount());
        for (int i = 0; i < _adapter.getCount(); i++) {
            switch (_adapter.getItem(i)) {
                case AUTOSTART:
                    if (AudioPlayer.isAutostartAllowed(_sharedPreferences)) {
                        _settingValues.put(AppSettings.SettingType.AUTOSTART, "on");
                    }
                    break;

                case AUTOPLAY_VIDEO:
                    if (VideoRssFeed.isVideoAutoPlayEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettings.SettingType.AUTOPLAY_VIDEO, "on");
                    }
                    break;

                case AUTOPLAY_AUDIO:
                    if (AudioRssFeed.isAudioAutoPlayEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettings.SettingType.AUTOPLAY_AUDIO, "on");
                    }
                    break;

                case REMEMBER_LAST_STREAM:
                    if (AudioPlayer.isRememberLastStreamEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettings.SettingType.REMEMBER_LAST_STREAM, "on");
                    }
                    break;

                case WEATHER:
                    if (WeatherFragment.isWeatherEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettings.SettingType.WEATHER, "on");
                    }
                    break;

                case GOOGLE_PRIVACY:
                    if (GoogleAnalytics.isGoogleAnalyticsEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettings.SettingType.GOOGLE_PRIVACY, "on");
                    }
                    break;

                case QUANTCAST_PRIVACY:
                    _settingValues.put(AppSettings.SettingType.QUANTCAST_PRIVACY, getString(R.string.feature_app_settings_quantcast_value));
                    break;

                case NIELSEN_OPT_OUT:
                    _settingValues.put(AppSettings.SettingType.NIELSEN_OPT_OUT, getString(R.string.feature_app_settings_nielsen_value));
                    break;

                case PLAYBACK_QUALITY:
                    // Stores the short label of the saved StreamQuality.
                    _settingValues.put(AppSettings.SettingType.PLAYBACK_QUALITY, _playbackQualityValues.get(AudioPlayer.getStreamQuality(_sharedPreferences)));
                    break;

                case WEATHER_UNIT:
                    // The stored unit falls back to the host's default; true selects index 0
                    // (Celsius) and false selects index 1.
                    _settingValues.put(AppSettings.SettingType.WEATHER_UNIT, _weatherUnits[WeatherFragment.isWeatherUnitCelcius(_sharedPreferences, _featureSupport.isDefaultWeatherUnitCelcius()) ? 0 : 1]);
                    break;

                case PUSH_NOTIFICATIONS:
                    if (_featureSupport.isPushMessagingEnabled()) {
                        _settingValues.put(AppSettings.SettingType.PUSH_NOTIFICATIONS, "on");
                    } else {
                        needHidePushSubscriptions = true;
                    }
                    break;

                case PUSH_SUBSCRIPTIONS:
                    _settingValues.put(AppSettings.SettingType.PUSH_SUBSCRIPTIONS, getString(R.string.feature_app_settings_push_subscriptions_value));
                    break;
            }
        }

        // Removal is deferred until after the loop. Removing PUSH_SUBSCRIPTIONS while iterating
        // would shift later rows down and shrink getCount under the loop index, so a row would be
        // skipped.
        if (needHidePushSubscriptions) {
            _adapter.hidePushSubscriptions();
        }
    }

    /**
     * Formats the app name, versionName, versionCode and library version into one line. Returns
     * null if the package lookup fails, which callers treat as no version.
     */
    private String getVersionString() {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);

            return getString(R.string.feature_app_settings_version_format,
                    getString(R.string.app_name),
                    info.versionName,
                    info.versionCode,
                    getString(R.string.wallaby_library_version));

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void showNielsenOptOut() {
        // Without an SDK the row does nothing.
        if (_nielsen == null) {
            return;
        }
        String optOutUrlString = _nielsen.userOptOutURLString();
        // With an empty opt-out URL, this logs the SDK's validity and last error, then tells the
        // user that opt-out is not available.
        if (TextUtils.isEmpty(optOutUrlString)) {
            Log.d("nielsen sdk no url", (_nielsen.isValid() ? "valid " : "not valid") + _nielsen.getLastError());
            AlertDialogFragment.newInstance(R.string.feature_app_settings_nielsen_not_available, false).show(getChildFragmentManager(), "alert");
            return;
        }

        FeatureColors colors = _feature.getColors();
        // Passes the URL and colors, plus the same extra key that onActivityResult reads from the
        // returned data.
        Bundle args = WebLinkFragment.createArguments(_nielsen.userOptOutURLString(),
                colors.getBackground(), colors.getForeground(), "nielsen",
                "com.quavaren.wallaby.NIELSEN_OPT_OUT_RESULT");

        // Web view settings: pinch zoom without on-screen controls, with the page fitted to the
        // screen width in a single column.
        WebLinkFragment.WebSettingsBundleBuilder ab = new WebLinkFragment.WebSettingsBundleBuilder();
        ab.builtInZoomControls(true)
                .displayZoomControls(false)
                .loadWithOverviewMode(true)
                .useWideViewPort(true)
                .layoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        ab.attachToArguments(args);

        // When this fragment is nested, the request is started from the parent fragment, otherwise
        // from this one; both use request code 7373.
        Fragment parent = getParentFragment();
        if (parent != null) {
            parent.startActivityForResult(FragmentContainerActivity.createIntent(getContext(),
                    WebLinkFragment.class.getName(),
                    args),
                    7373);
        } else {
            startActivityForResult(FragmentContainerActivity.createIntent(getContext(),
                    WebLinkFragment.class.getName(),
                    args),
                    7373);
        }
    }

    /**
     * Opens the configured privacy web page in the feature colors; request code 7374 is not
     * handled in onActivityResult.
     */
    private void showQuantcastPrivacy() {
        FeatureColors colors = _feature.getColors();
        startActivityForResult(FragmentContainerActivity.createIntent(getContext(),
                WebLinkFragment.class.getName(),
                WebLinkFragment.createArguments(getString(R.string.feature_app_settings_quantcast_website),
                        colors.getBackground(), colors.getForeground())),
                7374);
    }

    private void showPlaybackQualityOptions() {
        // This fragment is the listener, so the chosen index arrives in onListItemSelected.
        ListDialogFragment listDialogFragment = ListDialogFragment.newInstance(R.string.playback_quality_prompt, _playbackQualityOptions, true);
        listDialogFragment.setListDialogFragmentListener(this);
        listDialogFragment.show(getChildFragmentManager(), "list");
    }

    @Override
    public void onListItemSelected(ListDialogFragment listDialogFragment, int which) {
        // The dialog index maps through the _playbackQualityOptions order: 1 is HIGH, 2 is LOW,
        // and 0 or any other value is DEFAULT. For example, which=2 stores LOW and shows its short
        // label.
        AudioPlayer.StreamQuality selectedQuality = AudioPlayer.StreamQuality.DEFAULT;
        switch (which) {
            case 1:
                selectedQuality = AudioPlayer.StreamQuality.HIGH;
                break;
            case 2:
                selectedQuality = AudioPlayer.StreamQuality.LOW;
                break;
            default:
                break;
        }

        AudioPlayer.setStreamQuality(_sharedPreferences, selectedQuality);
        _settingValues.put(AppSettings.SettingType.PLAYBACK_QUALITY, _playbackQualityValues.get(selectedQuality));
        _adapter.notifyDataSetChanged();
        // Marked before broadcasting so the receiver skips this fragment's own change.
        _lastBroadcastType = AppSettings.SettingType.PLAYBACK_QUALITY;
        AppSettings.broadcastSettingChange(getContext(), AppSettings.SettingType.PLAYBACK_QUALITY, selectedQuality.name());
    }

    private void showWeatherUnits() {
        ListDialogFragment listDialogFragment = ListDialogFragment.newInstance(R.string.feature_app_settings_weather_unit_prompt, _weatherUnits, true);
        listDialogFragment.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {
            @Override
            public void onListItemSelected(ListDialogFragment listDialogFragment, int which) {
                // Index 0 of _weatherUnits is Celsius. For example, which=1 stores false and shows
                // _weatherUnits[1].
                boolean isCelcius = which == 0;
                WeatherFragment.setWeatherUnitCelcius(_sharedPreferences, isCelcius);
                _settingValues.put(AppSettings.SettingType.WEATHER_UNIT, _weatherUnits[which]);
                _adapter.notifyDataSetChanged();
                _lastBroadcastType = AppSettings.SettingType.WEATHER_UNIT;
                AppSettings.broadcastSettingChange(getContext(), AppSettings.SettingType.WEATHER_UNIT, isCelcius);
            }
        });
        listDialogFragment.show(getChildFragmentManager(), "list");
    }

    /**
     * Builds parallel arrays of display names and current subscription states in _pushTags order;
     * onListItemsSelected depends on that same order.
     */
    private void showPushSubscriptions() {
        int i = 0;
        int len = _pushTags.size();
        String[] items = new String[len];
        boolean[] initialSelection = new boolean[len];
        for (UrbanAirship.Tag tag : _pushTags) {
            items[i] = tag.getDisplay();
            initialSelection[i++] = tag.isSubscribed();
        }
        ListDialogFragment listDialogFragment = ListDialogFragment.newMultiChoiceInstance(R.string.feature_app_settings_name_push_subscriptions, items, initialSelection, true);
        listDialogFragment.setListDialogFragmentMultiChoiceListener(this);
        listDialogFragment.show(getChildFragmentManager(), "list");
    }

    @Override
    public void onListItemsSelected(ListDialogFragment listDialogFragment, List<Integer> selectedItems) {
        int index = 0;
        // selectedItems holds dialog indices. Each tag is subscribed exactly when its position in
        // _pushTags appears there, and then applyTags is called once for the whole set.
        for (UrbanAirship.Tag tag : _pushTags) {
            tag.setSubscribed(_sharedPreferences, selectedItems.contains(index++));
        }
        _urbanAirship.applyTags(_sharedPreferences);
    }

    /**
     * Binds each layout view by id and wires both the email and created-by views to
     * onCreditsClick.
     */
    public static void inject(final AppSettingsFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        View emailView = finder.findRequiredView(source, R.id.appSettingsEmail, "field '_email' and method 'onCreditsClick'");
        target._email = (TextView) emailView;
        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onCreditsClick();
            }
        });
        target._title = (TextView) finder.findRequiredView(source, R.id.appSettingsTitle, "field '_title'");
        target._logo = finder.findRequiredView(source, R.id.appSettingsLogo, "field '_logo'");
        target._version = (TextView) finder.findRequiredView(source, R.id.appSettingsVersion, "field '_version'");
        View createdByView = finder.findRequiredView(source, R.id.appSettingsCreatedBy, "field '_createdBy' and method 'onCreditsClick'");
        target._createdBy = (TextView) createdByView;
        createdByView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onCreditsClick();
            }
        });
        target._listView = (ListView) finder.findRequiredView(source, R.id.appSettingsList, "field '_listView'");
    }

    /**
     * Clears the bound views; called from onDestroyView.
     */
    public static void reset(AppSettingsFragment target) {
        target._email = null;
        target._title = null;
        target._logo = null;
        target._version = null;
        target._createdBy = null;
        target._listView = null;
    }

    /**
     * View holder for one settings row, cached in the row view's tag so that a recycled view
     * reuses it instead of looking its views up again.
     */
    static class Holder {
        TextView value;

        ImageView arrow;

        TextView description;

        TextView name;

        ColorableSwitch toggle;

        public static Holder get(View view, AppSettings feature, CompoundButton.OnCheckedChangeListener listener) {
            return view.getTag() instanceof Holder ? (Holder) view.getTag() : new Holder(view, feature, listener);
        }

        /**
         * Styles the row once on creation: text in the foreground color, the value in the
         * highlight color, and the arrow tinted. The switch reports to the given listener and is
         * made non-focusable so the ListView row still receives item clicks.
         */
        private Holder(View view, AppSettings feature, CompoundButton.OnCheckedChangeListener listener) {
            inject(this, view);
            FeatureColors colors = feature.getColors();
            int fgColor = colors.getForeground();
            name.setTextColor(fgColor);
            description.setTextColor(fgColor);
            value.setTextColor(colors.getHighlight());
            arrow.setColorFilter(fgColor, PorterDuff.Mode.MULTIPLY);
            toggle.setColors(colors);
            toggle.setOnCheckedChangeListener(listener);
            toggle.setFocusable(false);
            toggle.setFocusableInTouchMode(false);
            view.setTag(this);
        }

        public static void inject(Holder target, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            target.value = (TextView) finder.findRequiredView(source, R.id.settingsItemValue, "field 'value'");
            target.arrow = (ImageView) finder.findRequiredView(source, R.id.settingsItemNextArrow, "field 'arrow'");
            target.description = (TextView) finder.findRequiredView(source, R.id.settingsItemDescription, "field 'description'");
            target.name = (TextView) finder.findRequiredView(source, R.id.settingsItemName, "field 'name'");
            target.toggle = (ColorableSwitch) finder.findRequiredView(source, R.id.settingsItemToggleLayout, "field 'toggle'");
        }
    }

    /**
     * Adapter over SettingType rows; it reads _settingValues and _feature from the enclosing
     * fragment when binding views.
     */
    private class SettingsAdapter extends ArrayAdapter<AppSettings.SettingType> {

        private final LayoutInflater _inflater = LayoutInflater.from(getContext());
        /**
         * Position PUSH_SUBSCRIPTIONS had before it was removed, or -1 while the row is in the
         * list or was never found.
         */
        private int _pushSubscriptionIndex = -1;

        public SettingsAdapter() {
            super(AppSettingsFragment.this.getContext(), 0);
        }

        /**
         * Replaces the contents; a null list leaves the adapter empty.
         */
        public void setData(List<AppSettings.SettingType> settings) {
            clear();
            if (settings != null) {
                addAll(settings);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.settings_list_item, parent, false);
            }

            // The enclosing fragment is passed as the switch listener, so toggles reach
            // onCheckedChanged.
            Holder h = Holder.get(convertView, _feature, AppSettingsFragment.this);
            AppSettings.SettingType setting = getItem(position);
            h.name.setText(setting.getNameId());
            h.description.setText(setting.getDescriptionId());

            // On/off rows show only the switch, checked when _settingValues has the key; other
            // rows show the value label and the arrow.
            if (setting.isOnOff()) {
                h.arrow.setVisibility(View.GONE);
                h.value.setVisibility(View.GONE);
                h.toggle.setVisibility(View.VISIBLE);
                // The tag is updated for every binding because a recycled switch may have belonged
                // to another setting, and onCheckedChanged reads it.
                h.toggle.setTag(setting);
                h.toggle.setChecked(_settingValues.get(setting) != null);
            } else {
                h.arrow.setVisibility(View.VISIBLE);
                h.value.setVisibility(View.VISIBLE);
                h.toggle.setVisibility(View.GONE);
                h.value.setText(_settingValues.get(setting));
            }

            return convertView;
        }

        /**
         * Removes the row once and remembers its position; repeated calls do nothing while it is
         * hidden. If the row is not in the list, getPosition returns -1, the index stays -1 and
         * nothing is removed.
         */
        public void hidePushSubscriptions() {
            if (_pushSubscriptionIndex == -1) {
                _pushSubscriptionIndex = getPosition(AppSettings.SettingType.PUSH_SUBSCRIPTIONS);
                if (_pushSubscriptionIndex >= 0) {
                    remove(AppSettings.SettingType.PUSH_SUBSCRIPTIONS);
                }
            }
        }

        /**
         * Reinserts the row at the remembered position and resets the marker; does nothing when
         * nothing was removed. For example, a row hidden from position 6 stores 6, and this call
         * inserts it back at 6.
         */
        public void showPushSubscriptions() {
            if (_pushSubscriptionIndex >= 0) {
                insert(AppSettings.SettingType.PUSH_SUBSCRIPTIONS, _pushSubscriptionIndex);
                _pushSubscriptionIndex = -1;
            }
        }
    }
}
