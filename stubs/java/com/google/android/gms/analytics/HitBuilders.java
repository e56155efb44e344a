// Stand-in for Google Play services analytics' com.google.android.gms.analytics.HitBuilders (it
// needs the Google Play services app, which Robolectric lacks). Only EventBuilder with the
// category, action and label the app sets; build() gives them as a map for Tracker.send.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> _hit = new LinkedHashMap<>();

        public EventBuilder() {
            // Google's builder keys these as "&t", "&ec", "&ea" and "&el".
            _hit.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            _hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            _hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            _hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(_hit);
        }
    }
}
