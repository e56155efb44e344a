/*
 * Shows an audio feed screen made of a player fragment and a scroller fragment, and links the two
 * to each other. The feed items do not travel in the intent: createIntent parks them on the
 * application object and onCreate takes them exactly once. App configuration comes from saved
 * state or from an intent extra and drives analytics, the Twitter API handed to sharing, and the
 * toolbar; when it is absent, shared preferences fill those roles. The Volley queue and image
 * loader are borrowed from the application and passed on to fragments through the VolleyProvider
 * getters.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

public class AudioFeedActivity extends AppCompatActivity implements VolleyProvider,
        EventTrackerInterface, ShareProvider {
    private ImageLoader _imageLoader;
    private RequestQueue _requestQueue;
    private Toolbar _toolbar;
    private SharedPreferences _sharedPreferences;
    private AnalyticsUtil _analyticsUtil;
    private AppConfig _appConfig;
    private ShareUtil _shareUtil;
    private Twitter _twitter;

    /**
     * Despite its name, this key holds the nested bundle with the feature and the start index; the
     * item list itself goes through the application object.
     */
    protected static final String EXTRA_AUDIO_FEED_ITEMS = "com.quavaren.wallaby.Items";
    protected static final String EXTRA_SELECTED_INDEX = "com.quavaren.wallaby.SelectedIndex";
    private static final String EXTRA_FEATURE = "com.quavaren.wallaby.Feature";
    /**
     * Used in two ways: as the intent extra holding a bundle that wraps the config under this same
     * key, and as the saved-state key written in onSaveInstanceState.
     */
    private static final String APP_CONFIG = "com.quavaren.wallaby.APP_CONFIG";

    /**
     * @param context    the creating context
     * @param feature    the audio feed feature metadata
     * @param items      the feed items (will be stored in application state)
     * @param startIndex the index of the item to start playing
     */
    public static Intent createIntent(Context context, AudioRssFeed feature,
                                      ArrayList<FeedItem> items, int startIndex) {
        // The list is kept on the application rather than put in the intent; onCreate reads it
        // back and then clears it.
        WallabyApplication application = ((WallabyApplication) context.getApplicationContext());
        application.setAudioRssFeedItems(items);

        Intent intent = new Intent(context, AudioFeedActivity.class);
        Bundle args = new Bundle(2);
        args.putParcelable(EXTRA_FEATURE, feature);
        args.putInt(AudioFeedActivity.EXTRA_SELECTED_INDEX, startIndex);
        intent.putExtra(EXTRA_AUDIO_FEED_ITEMS, args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_feed);

        _toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);

        Intent intent = getIntent();
        Bundle args = intent.getBundleExtra(EXTRA_AUDIO_FEED_ITEMS);
        // The class loader must be set before getParcelable so the AudioRssFeed can be
        // unmarshalled from the nested bundle.
        args.setClassLoader(AudioRssFeed.class.getClassLoader());
        AudioRssFeed feature = args.getParcelable(EXTRA_FEATURE);

        args.setClassLoader(FeedItem.class.getClassLoader());
        WallabyApplication application = (WallabyApplication) getApplication();
        ArrayList<FeedItem> items = application.getAudioRssFeedItems();
        // Items are handed off once and then cleared, so a second onCreate with no fresh
        // createIntent call gets null and relies on the restored fragments instead.
        application.setAudioRssFeedItems(null);

        int selectedIndex = args.getInt(EXTRA_SELECTED_INDEX, 0);
        // On first launch an empty or missing list ends the activity with a toast, so the
        // fragments are never built with nothing to play.
        if (feature == null
                || (savedInstanceState == null && (items == null || items.size() == 0))) {
            // Returning right after finish() stops the rest of setup from running with a missing
            // feature or list.
            finishWithError();
            return;
        } else if (items != null && selectedIndex >= items.size()) {
            selectedIndex = items.size() - 1;
        }

        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        // Must run before configureActionBar, which passes _imageLoader to the toolbar setup.
        initializeVolley();
        // Saved state takes priority, so the config written in onSaveInstanceState survives
        // recreation even though the intent is not read again for it.
        if (savedInstanceState != null) {
            _appConfig = savedInstanceState.getParcelable(APP_CONFIG);
        } else {
            // The extra may be missing, which leaves _appConfig null and sends analytics, APIs and
            // the toolbar to their preference-based paths.
            args = intent.getBundleExtra(APP_CONFIG);
            if (args != null) {
                args.setClassLoader(AppConfig.class.getClassLoader());
                _appConfig = args.getParcelable(APP_CONFIG);
            }
        }

        _analyticsUtil = new AnalyticsUtil(this, _appConfig, false);
        _analyticsUtil.initialize(_sharedPreferences, false);

        // Sets _twitter, which ShareUtil captures when it is first created in shareItem.
        initializeApis();
        configureActionBar();
        findViewById(R.id.audioFeedMainView).setBackgroundColor(FeatureColors.getColorOrDefault(
                feature.getColors().getBackground(), Color.WHITE));

        // After recreation the fragment manager has already restored both fragments, so they are
        // found here and not rebuilt; this is why a null item list is acceptable on restore.
        FragmentManager fragmentManager = getSupportFragmentManager();
        AudioFeedPlayerFragment playerFragment = (AudioFeedPlayerFragment) fragmentManager
                .findFragmentById(R.id.audioFeedActivityPlayerContainer);
        AudioFeedScrollerFragment scrollerFragment = (AudioFeedScrollerFragment) fragmentManager
                .findFragmentById(R.id.AudioFeedActivityScrollerContainer);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (playerFragment == null) {
            playerFragment = AudioFeedPlayerFragment.newInstance(feature,
                    items, selectedIndex, true);
            fragmentTransaction.add(R.id.audioFeedActivityPlayerContainer, playerFragment);
        }
        if (scrollerFragment == null) {
            scrollerFragment = AudioFeedScrollerFragment.newInstance(feature.getColors());
            fragmentTransaction.add(R.id.AudioFeedActivityScrollerContainer, scrollerFragment);
        }
        // The links below are plain fields rather than saved state, so they are set again on every
        // onCreate, including for restored fragments.
        fragmentTransaction.commit();

        playerFragment.setScrollerFragment(scrollerFragment);
        scrollerFragment.setPlayerFragment(playerFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        _analyticsUtil.onResume(_sharedPreferences);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(APP_CONFIG, _appConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        _analyticsUtil.onStop(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Fragments may ask for the queue before onCreate reaches its own initializeVolley call,
        // so the getter fills the field on demand.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    @Override
    public void shareItem(Shareable item) {
        // Created lazily on first share with whatever _twitter holds at that moment; later changes
        // to _twitter are not seen by this instance.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _twitter);
        }
        _shareUtil.shareItem(item);
    }

    @Override
    public void shareItem(Shareable item, String referenceBase, ShareUtil.CustomShareHandler customShareHandler) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _twitter);
        }
        _shareUtil.shareItem(item, referenceBase, customShareHandler);
    }

    @Override
    public String getStoreUrl() {
        // Null when no config was supplied.
        return _appConfig == null ? null : _appConfig.getSettings().storeUrl;
    }

    @Override
    public void logEvent(EventType event, String... values) {
        // Guarded because events can arrive before analytics is built or after an early finish in
        // onCreate.
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(event, false, values);
        }
    }

    private void finishWithError() {
        Toast.makeText(this, R.string.audio_error_initializing, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Prefers the config's Twitter API. Otherwise it parses the "apis" JSON from preferences and
     * takes the first Twitter entry; if there is none, _twitter stays null.
     */
    private void initializeApis() {
        if (_appConfig != null) {
            _twitter = _appConfig.getTwitterApi();
        } else if (_sharedPreferences.contains("apis")) {
            List<Api> apis = Api.fromJsonString(_sharedPreferences.getString("apis", ""));

            for (Api api : apis) {
                if (api instanceof Twitter) {
                    _twitter = (Twitter) api;
                    return;
                }
            }
        }
    }

    private void configureActionBar() {
        if (_appConfig != null) {
            AppConfig.Settings settings = _appConfig.getSettings();
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, settings);

        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
        }
    }

    /**
     * Fills each field only while it is null; the application must implement VolleyProvider, or
     * these casts throw.
     */
    private void initializeVolley() {
        if (_requestQueue == null) {
            _requestQueue = ((VolleyProvider)getApplication()).getRequestQueue();
        }
        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider)getApplication()).getImageLoader();
        }
    }
}
