/*
 * Shows one banner ad in a fragment, either a Google AdView or a WebView filled with HTML fetched
 * through Volley, chosen by the BannerAd's ad provider. onAttach takes three required interfaces
 * from the host and reads the feature and its refresh rate, onCreateView builds the container and
 * ad view, and onActivityCreated loads once when the rate is zero or negative. A positive rate
 * drives a Handler loop that starts in onResume, a negative rate refreshes on each menu change,
 * and zero loads only once. onPause stops the loop and listener, and onDestroy cancels Volley
 * requests tagged with this fragment.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.talvetix.view.AlertDialogFragment;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Locale;

/**
 * The fragment is its own Volley success and error listener and its own menu listener, so request
 * tags and callback registration all refer to this one instance.
 */
public class BannerAdFragment extends Fragment implements Response.ErrorListener, Response.Listener<String>,
        MenuChangeListener {
    private static final String TAG = BannerAdFragment.class.getSimpleName();
    /**
     * Supplies a new integer for each web request's link, so consecutive requests build different
     * links.
     */
    @SuppressLint("TrulyRandom")
    private SecureRandom _randomGenerator = new SecureRandom();
    private BannerAd _feature;
    private FeatureSupportInterface _featureSupport;
    private VolleyProvider _volleyProvider;
    private EventTrackerInterface _eventTracker;
    private AdView _googleAdView;
    private WebView _webView;
    private FrameLayout _adContainer;
    /**
     * Filled in onAttach and passed to the feature's height calculation; if no activity is
     * attached then, it keeps its default values.
     */
    private DisplayMetrics _displayMetrics = new DisplayMetrics();
    /**
     * Looked up on the first web request and reused after that, even if the device's address later
     * changes.
     */
    private String _ipAddress;
    /**
     * The sign picks the mode: above zero is a timed loop, below zero is refresh on menu change,
     * zero is a single load. For example, a rate of 30 seconds gives 30000.
     */
    private long _refreshMilliseconds = 0;
    /**
     * A no-argument Handler uses the looper of the thread that constructs the fragment, so
     * refreshes run there.
     */
    private final Handler _handler = new Handler();

    private Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // paranoia check to make sure that only one callback is queued
            _handler.removeCallbacks(this);
            refresh();
            // Only Google ads reschedule here; LIVE_247 reschedules from onResponse or
            // onErrorResponse, so its next timer starts only after the previous request finishes.
            if (_refreshMilliseconds > 0 && _feature.getAdProvider() != BannerAd.AdProvider.LIVE_247) {
                _handler.postDelayed(this, _refreshMilliseconds);
            }
        }
    };

    /**
     * Create the fragment and populate the argument bundle.
     * 
     * @param feature BannerAd This module should be a BannerAd feature.
     */
    public static BannerAdFragment newInstance(BannerAd feature) {
        BannerAdFragment fragment = new BannerAdFragment();
        Bundle args = new Bundle(1);
        // This key must match the one read back in onAttach.
        args.putParcelable("com.quavaren.wallaby.feature", feature);
        fragment.setArguments(args);

        return fragment;
    }

    @Override // Fragment
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // mandatory interfaces
            _featureSupport = (FeatureSupportInterface) activity;
            _volleyProvider = (VolleyProvider) activity;
            _eventTracker = (EventTrackerInterface) activity;

        }
        catch (ClassCastException e) {
            // The cast fails on the first interface the host lacks, so the new message names all
            // three.
            throw new ClassCastException(activity.toString() + " must implement "
                    + FeatureSupportInterface.class.getSimpleName() + ", "
                    + VolleyProvider.class.getSimpleName() + ", and "
                    + EventTrackerInterface.class.getSimpleName());
        }

        // This requires arguments set by newInstance; a feature missing from the bundle stops
        // attachment here.
        _feature = getArguments().getParcelable("com.quavaren.wallaby.feature");
        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        _refreshMilliseconds = _feature.getRefreshRate() * 1000;

        // extract screen dimensions
        Activity parentActivity = getActivity();
        if (parentActivity != null) {
            parentActivity.getWindowManager().getDefaultDisplay()
                    .getMetrics(_displayMetrics);
        }
    }

    @Override // Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // use a frame layout to hold the ad
        _adContainer = new FrameLayout(getActivity());
        // Falls back to white when the feature's background colour gives no usable value.
        _adContainer.setBackgroundColor(FeatureColors.getColorOrDefault(_feature.getColors().getBackground(), Color.WHITE));

        ViewGroup.LayoutParams containerLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // A provider matching neither case leaves the container empty and no ad view is created.
        switch (_feature.getAdProvider()) {
            case GOOGLE:
                createGoogleView();
                addAdToView(_googleAdView);
                break;
            case LIVE_247:
                createWebView();
                addAdToView(_webView);
                break;
        }

        _adContainer.setLayoutParams(containerLayoutParams);

        return _adContainer;
    }

    @Override // Fragment
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        switch (_feature.getAdProvider()) {
            case GOOGLE:
                // only make the initial call if the banner won't be refreshing automatically
                if (_refreshMilliseconds <= 0) {
                    _googleAdView.loadAd(new AdRequest.Builder().build());
                }
                break;
            case LIVE_247:
                // only make the initial call if the banner won't be refreshing automatically
                if (_refreshMilliseconds <= 0) {
                    startWebRequest();
                }
                break;
        }
    }

    @Override // Fragment
    public void onResume() {
        super.onResume();
        if (_feature.getAdProvider() == BannerAd.AdProvider.GOOGLE) {
            _googleAdView.resume();
        }
        // Posting rather than waiting makes the first timed load happen as soon as the fragment
        // resumes.
        if (_refreshMilliseconds > 0) {
            _handler.post(_refreshRunnable);
        } else if (_refreshMilliseconds < 0) {
            // The listener is registered only while resumed and is paired with the unregister in
            // onPause.
            _featureSupport.registerMenuChangeListener(this);
        }
    }

    @Override // Fragment
    public void onPause() {
        super.onPause();
        if (_feature.getAdProvider() == BannerAd.AdProvider.GOOGLE) {
            _googleAdView.pause();
        }
        // Stops the timed loop while paused; a response arriving later checks isResumed and does
        // not restart it.
        _handler.removeCallbacks(_refreshRunnable);
        if (_refreshMilliseconds < 0) {
            _featureSupport.unregisterMenuChangeListener(this);
        }
    }

    @Override // Fragment
    public void onDestroy() {
        super.onDestroy();
        if (_feature.getAdProvider() == BannerAd.AdProvider.GOOGLE) {
            _googleAdView.destroy();
        }
        // Matches the tag set in startWebRequest, so only this fragment's pending requests are
        // dropped.
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    @Override // ErrorListener
    public void onErrorResponse(VolleyError error) {
        // Uses -1 when the error carries no HTTP response, such as a timeout or no connection.
        int errorCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
        Log.e(TAG, error.getClass().getSimpleName() + " (" + errorCode + "): " + error.getMessage(), error);
        // Reschedules after a failure so a failed fetch does not end the timed loop for good.
        if (_refreshMilliseconds > 0 && isResumed()) {
            _handler.postDelayed(_refreshRunnable, _refreshMilliseconds);
        }
    }

    @Override // Listener<String>
    public void onResponse(String response) {
        // The markup removes default margins so the ad fills its fixed-size frame.
        // loadDataWithBaseURL reads the text as it is, so '#', '%' and non-ASCII text stay intact.
        _webView.loadDataWithBaseURL(null, "<html><head><style>* {margin:0;padding:0;}</style></head><body>" + response + "</body></html>",
                "text/html", "UTF-8", null);
        // Starts the next interval from the arrival of this ad rather than from when it was
        // requested.
        if (_refreshMilliseconds > 0 && isResumed()) {
            _handler.postDelayed(_refreshRunnable, _refreshMilliseconds);
        }
    }

    @Override // MenuChangeListener
    public void onMenuChange(Feature baseFeature) {

        // this handler does negative rate (show on menu change) by queuing the
        // refresh to happen as soon as possible
        _handler.removeCallbacks(_refreshRunnable);
        // With a negative rate the runnable does not repost itself, so each menu change produces
        // exactly one refresh.
        _handler.post(_refreshRunnable);
    }

    private void logAdClick() {
        // Ad clicks are logged under the feature's name, for both Google and web ads.
        _eventTracker.logEvent(EventTrackerInterface.EventType.AD_CLICK, _feature.getName());
    }

    // refresh the view with a new ad
    private void refresh() {
        // A provider matching neither case makes refresh do nothing.
        switch (_feature.getAdProvider()) {
            case GOOGLE:
                _googleAdView.loadAd(new AdRequest.Builder().build());
                break;
            case LIVE_247:
                startWebRequest();
                break;
        }
    }

    private void startWebRequest() {
        RequestQueue requestQueue = _volleyProvider.getRequestQueue();

        // cancel anything that's outstanding
        requestQueue.cancelAll(this);

        // don't look up the IP address until we need it the first time
        if (_ipAddress == null) {
            _ipAddress = getIpAddress();
        }

        // The random value, as a decimal string, and the cached address are handed to the feature,
        // which builds the final request link.
        String realAdLink = _feature.getLink(String.valueOf(_randomGenerator.nextInt()), _ipAddress);

        StringRequest request = new StringRequest(realAdLink, this, this);
        // The tag lets cancelAll(this) here and in onDestroy find the request.
        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * Create and initialize the Google View.
     */
    private void createGoogleView() {
        _googleAdView = new AdView(getActivity());
        _googleAdView.setAdUnitId(_feature.getAdUnit());
        // The fixed banner size is used, while addAdToView still sizes its frame from the
        // dimension resource and the feature's height.
        _googleAdView.setAdSize(AdSize.BANNER);
        _googleAdView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Google reports a tap as the ad opening, so that callback is counted as a click.
                logAdClick();
            }

        });
    }

    /**
     * Create a WebView with JavaScript enabled and a custom client installed to
     * intercept click-through requests and launch the appropriate intent.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        _webView = new WebView(getActivity());
        WebSettings webSettings = _webView.getSettings();
        // The fetched ad markup is shown as it arrives, so scripts and DOM storage are enabled for
        // it.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A null URL logs nothing and opens nothing, but still returns true.
                if (url != null) {
                    logAdClick();

                    // non-http links and external display type go to an outside activity
                    if (_feature.getContentDisplayType() == Feature.DetailDisplayType.EXTERNAL
                            || !url.toLowerCase(Locale.US).startsWith("http")) {
                        Intent outsideIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Checking resolveActivity first avoids an exception from startActivity
                        // when no installed app handles the link.
                        if (outsideIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(outsideIntent);
                        } else {
                            // display an error message if no Activity can handle the intent
                            _featureSupport.showFeatureDialogFragment(_feature,
                                    AlertDialogFragment.newInstance(R.string.feature_banner_ad_no_activity, false));
                        }
                    } else {
                        // display the url internally
                        FeatureColors colors = _feature.getColors();
                        // Shows the link in a WebLinkFragment inside the app, using the feature's
                        // own colours and display type.
                        _featureSupport.showFeatureContentFragment(_feature, _feature.getContentDisplayType(),
                                WebLinkFragment.newInstance(url, colors.getBackground(), colors.getForeground()));
                    }
                }

                // Returning true stops the banner WebView from navigating itself, so the ad stays
                // in the banner.
                return true;
            }

        });
    }

    private void addAdToView(View ad) {
        // Both provider views get the same frame: a fixed width from resources and a height from
        // the feature for this screen.
        int width = getResources().getDimensionPixelSize(R.dimen.feature_banner_ad_web_width);
        int height = _feature.getHeight(_displayMetrics);

        // center all ads in the container within the layout
        FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);

        addAdToView(ad, adLayoutParams);
    }

    private void addAdToView(View ad, FrameLayout.LayoutParams adLayoutParams) {
        // Clearing first keeps exactly one ad view in the container.
        _adContainer.removeAllViews();
        _adContainer.addView(ad, adLayoutParams);
    }

    private static String getIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first address, in enumeration order, that is neither IPv6 nor
                    // loopback.
                    if (!(inetAddress instanceof Inet6Address)
                            && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex) {
            Log.e(TAG, "SocketException getting IP address: " + ex.getMessage(), ex);
        }

        // Returned when no matching address exists or the lookup throws, and then cached like any
        // real address.
        return "0.0.0.0";
    }

}
