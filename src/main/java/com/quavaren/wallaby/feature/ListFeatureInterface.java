package com.quavaren.wallaby.feature;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * Lets a list-based feature take item clicks and tell a listener when its adapter is ready.
 */
public interface ListFeatureInterface {
    void onListItemClick(ListView l, View v, int position, long id);
    void setOnListFeatureReadyListener(OnListFeatureReadyListener listener);

    /**
     * Receives the feature and adapter together once the list feature is ready.
     */
    interface OnListFeatureReadyListener {
        void onListFeatureReady(ListFeatureInterface listFeatureInterface, Feature feature, Adapter adapter);
    }
}
