/*
 * Holds the application configuration parsed from a JSON response: a status, display settings, a
 * list of features and a list of APIs. AppConfigRequest fetches and parses it with custom Gson
 * deserializers for features and APIs. On the network path it then strips OpenX banner ads and
 * sorts the features, while loadFromCache re-parses a cached response and sorts without stripping.
 * Callers run filterFeatures with the current account to build a filtered view, and after that the
 * home, type, parent, link and menu lookups read the filtered list instead of the full one. The
 * whole config, minus the filtered view, can be passed through a Parcel and compared by value.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.AuthRequest;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.auto.AutoSettings;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.volley.GsonAuthRequest;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class that holds the configuration settings for the application.
 */
public class AppConfig implements Parcelable {
    private int _status;
    /**
     * May be null if the response carried no settings; getAutoSettings guards for that case.
     */
    private Settings _settings;
    /**
     * Sorted by Feature's natural order once AppConfigRequest parses it; both request paths sort
     * it, and only the network path removes OpenX banners first.
     */
    private ArrayList<Feature> _features;
    /**
     * Searched in list order by the API getters, so when two entries match, the first one wins.
     */
    private ArrayList<Api> _apis;

    /**
     * Null until filterFeatures first runs; from then on every feature lookup except
     * getRegistrationFeature reads it instead of _features. It is never parcelled and takes no
     * part in equals or hashCode, so a copy rebuilt from a Parcel is unfiltered again.
     */
    private List<Feature> _filteredFeatures;

    /**
     * Display options for the header, side menu and main area, plus weather, store link,
     * temperature unit, sleep timer and auto settings; parcelled field by field and compared by
     * value.
     */
    public static class Settings implements Parcelable {
        /**
         * Text to show in the header.
         */
        public String header;
        /**
         * URL of the logo image to display.
         */
        public String logo;
        /**
         * Color of the side menu.
         */
        public String menuColor;
        /**
         * Color of the menu text: true = white otherwise black.
         */
        public boolean menuLight;
        /**
         * The text to display in the side menu.
         */
        public String menuText;
        /**
         * Color of the main area.
         */
        public String mainColor;
        /**
         * Color of the main text: true = white otherwise black.
         */
        public boolean mainLight;
        /**
         * The text to display in the main area.
         */
        public String mainText;
        /**
         * True if the weather should be shown on the home screen.
         */
        public boolean weather;
        /**
         * The link to the store in case of app updates.
         */
        public String storeUrl;
        /**
         * Whether to show the temperature in Celsius instead of Fahrenheit.
         */
        public boolean celsius;
        /**
         * True if the sleep timer is to be used.
         */
        public boolean sleepTimer;

        /**
         * Settings for an auto app
         */
        public AutoSettings auto;

        public static final Creator<Settings> CREATOR = new Creator<Settings>() {
            @Override
            public Settings[] newArray(int size) {
                return new Settings[size];
            }

            @Override
            public Settings createFromParcel(Parcel source) {
                // Fields are read back in exactly the order writeToParcel writes them, which
                // differs from declaration order (menuText comes before menuLight). Any field
                // added or moved must change both methods together, or every later value is read
                // from the wrong slot.
                Settings settings = new Settings();

                settings.header     = source.readString();
                settings.logo       = source.readString();
                settings.menuColor  = source.readString();
                settings.menuText   = source.readString();
                // Booleans travel as one byte each: writeToParcel writes 1 or 0, and only 1 reads
                // back as true.
                settings.menuLight  = (source.readByte() == 1);
                settings.mainColor  = source.readString();
                settings.mainText   = source.readString();
                settings.mainLight  = (source.readByte() == 1);
                settings.weather    = (source.readByte() == 1);
                settings.storeUrl   = source.readString();
                settings.celsius    = (source.readByte() == 1);
                settings.sleepTimer = (source.readByte() == 1);
                // Uses this class's loader so the AutoSettings type can be resolved; a null auto
                // written by writeParcelable reads back as null.
                settings.auto       = source.readParcelable(AppConfig.class.getClassLoader());

                return settings;
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order is the contract with createFromParcel, and each boolean becomes a single
            // byte, 1 or 0.
            dest.writeString(header);
            dest.writeString(logo);
            dest.writeString(menuColor);
            dest.writeString(menuText);
            dest.writeByte((byte) ((menuLight) ? 1 : 0));
            dest.writeString(mainColor);
            dest.writeString(mainText);
            dest.writeByte((byte) ((mainLight) ? 1 : 0));
            dest.writeByte((byte) ((weather) ? 1 : 0));
            dest.writeString(storeUrl);
            dest.writeByte((byte) ((celsius) ? 1 : 0));
            dest.writeByte((byte) ((sleepTimer) ? 1 : 0));
            dest.writeParcelable(auto, flags);
        }

        @Override
        public int hashCode() {
            // Follows the usual 31-multiplier scheme: start at 1, then for each field multiply by
            // 31 and add its hash, using 0 for null and 1231 or 1237 for true or false. With auto
            // and header both null, the running value goes 1, then 31, then 961 before logo is
            // added.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((auto == null) ? 0 : auto.hashCode());
            result = prime * result
                    + ((header == null) ? 0 : header.hashCode());
            result = prime * result + ((logo == null) ? 0 : logo.hashCode());
            result = prime * result
                    + ((mainColor == null) ? 0 : mainColor.hashCode());
            result = prime * result + (mainLight ? 1231 : 1237);
            result = prime * result
                    + ((mainText == null) ? 0 : mainText.hashCode());
            result = prime * result
                    + ((menuColor == null) ? 0 : menuColor.hashCode());
            result = prime * result + (menuLight ? 1231 : 1237);
            result = prime * result
                    + ((menuText == null) ? 0 : menuText.hashCode());
            result = prime * result
                    + ((storeUrl == null) ? 0 : storeUrl.hashCode());
            result = prime * result + (weather ? 1231 : 1237);
            result = prime * result + (celsius ? 1231 : 1237);
            result = prime * result + (sleepTimer ? 1231 : 1237);

            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            // Compares every field that hashCode uses, so equal objects always give equal hash
            // codes; a nullable field matches only if both sides are null or equals holds.
            Settings other = (Settings) obj;
            if (auto == null) {
                if (other.auto != null)
                    return false;
            } else if (!auto.equals(other.auto))
                return false;
            if (header == null) {
                if (other.header != null)
                    return false;
            } else if (!header.equals(other.header))
                return false;
            if (logo == null) {
                if (other.logo != null)
                    return false;
            } else if (!logo.equals(other.logo))
                return false;
            if (mainColor == null) {
                if (other.mainColor != null)
                    return false;
            } else if (!mainColor.equals(other.mainColor))
                return false;
            if (mainLight != other.mainLight)
                return false;
            if (mainText == null) {
                if (other.mainText != null)
                    return false;
            } else if (!mainText.equals(other.mainText))
                return false;
            if (menuColor == null) {
                if (other.menuColor != null)
                    return false;
            } else if (!menuColor.equals(other.menuColor))
                return false;
            if (menuLight != other.menuLight)
                return false;
            if (menuText == null) {
                if (other.menuText != null)
                    return false;
            } else if (!menuText.equals(other.menuText))
                return false;
            if (storeUrl == null) {
                if (other.storeUrl != null)
                    return false;
            } else if (!storeUrl.equals(other.storeUrl))
                return false;
            if (weather != other.weather)
                return false;
            if(celsius != other.celsius)
                return false;
            if(sleepTimer != other.sleepTimer)
                return false;

            return true;
        }
    }

    public int getStatus() {
        return _status;
    }

    public Settings getSettings() {
        return _settings;
    }

    /**
     * Filter all features according to the specified account. Feature should still be checked to determine
     * whether it's top level.
     *
     * @param account The account to filter against or null if only public features should be shown.
     */
    public void filterFeatures(RegistrationClient account) {
        // Created on first use and cleared on later calls. With no features it stays empty, which
        // makes the lookups return nothing rather than fall back to _features.
        if (_filteredFeatures == null) {
            _filteredFeatures = new ArrayList<>(_features != null ? _features.size() : 0);
        } else {
            _filteredFeatures.clear();
        }
        if (_features == null) {
            return;
        }

        for (Feature feature : _features) {
            // With no account, only features whose user level is null or empty pass. With an
            // account, the client alone decides, so even public features are kept only if
            // isFeatureAvailable accepts them. Order from _features is preserved.
            if ((account == null && TextUtils.isEmpty(feature.getUserLevel())) ||
                    (account != null && account.isFeatureAvailable(feature))) {
                _filteredFeatures.add(feature);
            }
        }
    }

    public Feature getHomeFeature() {
        // Returns the first HOME_SCREEN feature in the filtered list, or in the full list if
        // filterFeatures has never run; null if there is none.
        List<Feature> featureList = (_filteredFeatures != null ? _filteredFeatures : _features);
        if (featureList != null) {
            for (Feature feature : featureList) {
                if (feature.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                    return feature;
                }
            }
        }

        return null;
    }

    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {
        // Each call builds a new list sized to the source, so callers may add or remove entries
        // without changing the config's lists; an absent feature list gives an empty list rather
        // than null.
        List<Feature> featureList = (_filteredFeatures != null ? _filteredFeatures : _features);
        if (featureList == null) {
            return new ArrayList<Feature>(0);
        }

        ArrayList<Feature> features = new ArrayList<>(featureList.size());

        for (Feature feature : featureList) {
            if (feature.getType() == type) {
                features.add(feature);
            }
        }

        return features;
    }

    /**
     * Collects, in stored order, the features whose getParent value equals parent, reading the
     * same list as the other lookups; an absent list gives an empty result.
     */
    public ArrayList<Feature> getFeaturesWithParent(int parent) {
        List<Feature> featureList = (_filteredFeatures != null ? _filteredFeatures : _features);
        if (featureList == null) {
            return new ArrayList<Feature>(0);
        }

        ArrayList<Feature> features = new ArrayList<>(featureList.size());

        for (Feature feature : featureList) {
            if (feature.getParent() == parent) {
                features.add(feature);
            }
        }

        return features;
    }

    public Feature getFeatureForLink(String link) {
        // Asks each feature in turn whether it handles the link and returns the first that does,
        // so list order settles overlaps; null when none matches.
        List<Feature> featureList = (_filteredFeatures != null ? _filteredFeatures : _features);
        if (featureList != null) {
            for (Feature feature : featureList) {
                if (feature.isDeepLink(link)) {
                    return feature;
                }
            }
        }

        return null;
    }

    /**
     * Returns the list of all menu items including home itself. The ordering is preserved from the
     * source. Do not count on the position being 0 here for the home feature, as that is not guaranteed.
     *
     * @return The menu items including home
     */
    public ArrayList<Feature> getMenuItems() {
        List<Feature> featureList = (_filteredFeatures != null ? _filteredFeatures : _features);
        if (featureList == null) {
            return new ArrayList<Feature>(0);
        }

        ArrayList<Feature> menuFeatures = new ArrayList<>(featureList.size());

        for (Feature feature : featureList) {
            // HOME_SCREEN is taken along with MENU_ITEM, so home sits wherever the sort placed it
            // rather than first.
            if (feature.getDisplayType() == Feature.DisplayType.MENU_ITEM || feature.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                menuFeatures.add(feature);
            }
        }

        return menuFeatures;
    }

    public Registration getRegistrationFeature() {
        // Unlike the other feature lookups, this searches the full, unfiltered list, so the
        // registration feature is found even when the current account's filter would drop it.
        if (_features != null) {
            for (Feature feature : _features) {
                if (feature instanceof Registration) {
                    return (Registration) feature;
                }
            }
        }
        return null;
    }

    public ArrayList<Api> getApis() {
        return _apis;
    }

    /**
     * Matches on the declared ApiType, while the three typed getters below match on the runtime
     * class; each returns the first hit or null.
     */
    public Api getApiOfType(Api.ApiType type) {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api.getType() == type) {
                    return api;
                }
            }
        }

        return null;
    }

    public Facebook getFacebookApi() {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api instanceof Facebook) {
                    return (Facebook) api;
                }
            }
        }

        return null;
    }

    public Twitter getTwitterApi() {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api instanceof Twitter) {
                    return (Twitter) api;
                }
            }
        }

        return null;
    }

    public RegistrationApi getRegistrationApi() {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api instanceof RegistrationApi) {
                    return (RegistrationApi) api;
                }
            }
        }

        return null;
    }

    public AutoSettings getAutoSettings() {
        // Null when settings were absent from the response, instead of throwing.
        return _settings != null ? _settings.auto : null;
    }

    /**
     * Removes all OpenX banner ad features.
     */
    private void cleanOpenX() {
        // Removal goes through the iterator because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        if (_features != null) {
            Iterator<Feature> it = _features.iterator();
            while (it.hasNext()) {
                Feature f = it.next();
                if (f instanceof BannerAd && ((BannerAd) f).getAdProvider() == BannerAd.AdProvider.OPEN_X) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Volley GET request with no body that parses the response into an AppConfig through
     * GsonAuthRequest, with the feature and API deserializers registered so those lists are built
     * by their own converters.
     */
    public static class AppConfigRequest extends GsonAuthRequest<AppConfig> {
        public AppConfigRequest(String url, AuthRequest.AuthInfo authInfo,
                             Response.Listener<AppConfig> listener, Response.ErrorListener errorListener) {
            super(AppConfig.class, Arrays.asList(new GsonCustomDeserializer[] {new Feature.FeatureDeserializer(), new Api.ApiGsonConverter()}),
                    authInfo, Method.GET, url, null, listener, errorListener);
        }

        /**
         * Cached result or null if no cache is available.
         */
        public AppConfig loadFromCache(Cache cache) {
            // Cache entries are looked up by this request's URL, so the request must be built with
            // the URL that filled the cache.
            Cache.Entry entry = cache.get(getUrl());
            if (entry != null) {
                NetworkResponse response = new NetworkResponse(entry.data, entry.responseHeaders);

                // Calls the superclass parser directly, skipping this class's override, so a
                // cached config is sorted below but keeps any OpenX banner features.
                Response<AppConfig> cacheResponse = super.parseNetworkResponse(response);
                // A failed parse leaves result null, which falls through to the null return below.
                AppConfig config = cacheResponse.result;
                if (config != null) {
                    // Sorted only when a features list is present, as on the network path.
                    if (config._features != null) {
                        Collections.sort(config._features);
                    }
                    return config;
                }
            }

            return null;
        }

        @Override
        protected Response<AppConfig> parseNetworkResponse(NetworkResponse response) {
            Response<AppConfig> appConfig = super.parseNetworkResponse(response);

            // Only a successful parse with a features list is post-processed: OpenX banners are
            // removed before sorting, and a failed response passes through untouched.
            if (appConfig.result != null && appConfig.result._features != null) {
                appConfig.result.cleanOpenX();
                Collections.sort(appConfig.result._features);
            }

            return appConfig;
        }
    }

    public static final Parcelable.Creator<AppConfig> CREATOR = new Parcelable.Creator<AppConfig>() {

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }

        @Override
        public AppConfig createFromParcel(Parcel source) {
            // Reads the fields in the order writeToParcel writes them: status, settings, features
            // as a typed list, then the APIs from a JSON string.
            AppConfig appConfig = new AppConfig();

            appConfig._status   = source.readInt();
            appConfig._settings = source.readParcelable(AppConfig.class.getClassLoader());
            appConfig._features = source.createTypedArrayList(Feature.CREATOR);
            // APIs are restored from the JSON text produced by Api.toJsonString rather than read
            // as parcelables, so both sides must agree on that format.
            appConfig._apis     = Api.fromJsonString(source.readString());

            return appConfig;
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_status);
        dest.writeParcelable(_settings, flags);
        dest.writeTypedList(_features);
        dest.writeString(Api.toJsonString(_apis));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Covers the same four fields as equals; the filtered view is left out, so filtering never
        // changes a config's hash.
        result = prime * result + ((_apis == null) ? 0 : _apis.hashCode());
        result = prime * result
                + ((_features == null) ? 0 : _features.hashCode());
        result = prime * result
                + ((_settings == null) ? 0 : _settings.hashCode());
        result = prime * result + _status;

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        AppConfig other = (AppConfig) obj;
        if (_apis == null) {
            if (other._apis != null)
                return false;
        } else if (_apis.size() != other._apis.size() || !_apis.equals(other._apis))
            return false;
        if (_features == null) {
            if (other._features != null)
                return false;
        } else if (_features.size() != other._features.size() || !_features.equals(other._features))
            return false;
        if (_settings == null) {
            if (other._settings != null)
                return false;
        } else if (!_settings.equals(other._settings))
            return false;
        return _status == other._status;
    }
}
