/*
 * Declares the services a feature calls on its host. Instagram.onSelected, for example, uses
 * showFeatureFragment to display its list.
 */
package com.quavaren.wallaby.feature;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.Api;

import java.util.ArrayList;

public interface FeatureSupportInterface {
    void showFeatureFragment(Feature feature, Fragment fragment);
    void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType displayType, Fragment fragment);
    void showFeatureDialogFragment(Feature feature, DialogFragment fragment);
    Api getApiOfType(Api.ApiType apiType);
    ArrayList<Feature> getFeaturesOfType(Feature.FeatureType featureType);
    ArrayList<Feature> getFeaturesWithParent(int featureId);
    boolean isDefaultWeatherUnitCelcius();
    void registerMenuChangeListener(MenuChangeListener listener);
    void unregisterMenuChangeListener(MenuChangeListener listener);
    boolean isPushMessagingEnabled();
    void setPushMessagingEnabled(boolean enabled);
    RegistrationClient getRegistrationClient();
    String getAdvertisingId(boolean limitAdTracking);
    void quit();
    boolean hasPushMessaging();
    int getContentAreaHeight();
}
