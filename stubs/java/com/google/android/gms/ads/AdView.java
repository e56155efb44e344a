// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (Google Play services ads,
// which needs the Google Play services app that Robolectric lacks; no ad server here). Only what
// BannerAdFragment calls. It is a plain placeholder ad of its AdSize: a grey box saying "Ad" with
// its ad unit and how many ads it has loaded, so a refresh shows. loadAd counts and tells
// onAdLoaded; a tap on it tells onAdOpened; pause, resume and destroy are logged.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private static final String TAG = "AdView";

    private final TextView _placeholder;
    private String _adUnitId;
    private AdListener _adListener;
    private int _loads;

    public AdView(Context context) {
        super(context);
        _placeholder = new TextView(context);
        _placeholder.setGravity(Gravity.CENTER);
        _placeholder.setBackgroundColor(Color.LTGRAY);
        _placeholder.setTextColor(Color.DKGRAY);
        _placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_adListener != null) {
                    _adListener.onAdOpened();
                }
            }
        });
        addView(_placeholder);
        showText();
    }

    public void setAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
        showText();
    }

    /**
     * This stub can be called again. Google's AdView throws IllegalStateException once a size is
     * set.
     */
    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        _placeholder.setLayoutParams(new FrameLayout.LayoutParams((int) (adSize.getWidth()*density),
                (int) (adSize.getHeight()*density), Gravity.CENTER));
    }

    public void setAdListener(AdListener adListener) {
        _adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        _loads++;
        Log.d(TAG, "loadAd " + _adUnitId + " #" + _loads);
        showText();
        // onAdLoaded runs inside loadAd, before it returns. Google's AdView calls it later, once
        // an ad arrives.
        if (_adListener != null) {
            _adListener.onAdLoaded();
        }
    }

    public void pause() {
        Log.d(TAG, "pause " + _adUnitId);
    }

    public void resume() {
        Log.d(TAG, "resume " + _adUnitId);
    }

    public void destroy() {
        Log.d(TAG, "destroy " + _adUnitId);
    }

    private void showText() {
        _placeholder.setText("Ad " + (_adUnitId == null ? "" : _adUnitId) + (_loads > 0 ? " #" + _loads : ""));
    }
}
