// Stand-in for Urban Airship's com.urbanairship.AirshipConfigOptions (the Urban Airship Android SDK
// is not served). Only what WallabyApplication calls: Builder().applyDefaultProperties(context).build().
// The options are the app's assets/airshipconfig.properties; without that file there is nothing
// to take off with, and build() says so with an IllegalArgumentException, which the app catches.
package com.urbanairship;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {
    private final Properties _properties;

    private AirshipConfigOptions(Properties properties) {
        _properties = properties;
    }

    Properties getProperties() {
        return _properties;
    }

    public static class Builder {
        private final Properties _properties = new Properties();

        public Builder applyDefaultProperties(Context context) {
            try (InputStream in = context.getAssets().open("airshipconfig.properties")) {
                _properties.load(in);
            } catch (IOException e) {
                // No properties file: build() reports it.
            }
            return this;
        }

        public AirshipConfigOptions build() {
            if (_properties.isEmpty()) {
                throw new IllegalArgumentException("no options in assets/airshipconfig.properties");
            }
            return new AirshipConfigOptions(_properties);
        }
    }
}
