package unnamed;

import android.os.Bundle;

import java.util.Map;

/**
 * Where the proxy's stream metadata goes out: a {@link StreamSource.MetadataSink} hands each set of
 * values to a {@link MetadataReceiver} as a Bundle.
 */
public final class ProxyService {

    /**
     * Subclasses get each set of stream metadata as a Bundle.
     */
    public static abstract class MetadataReceiver {

        public abstract void onMetadataReceived(Bundle metadata);

        /**
         * Numbers go in as doubles, booleans as booleans and anything else as its string; null
         * values are left out.
         */
        public static Bundle toBundle(Map<String, Object> map) {
            Bundle bundle = new Bundle();

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Object value = entry.getValue();

                // Number is checked first, so integers become doubles too. For example, 44100 is
                // stored as 44100.0.
                if (value instanceof Number) bundle.putDouble(entry.getKey(), ((Number) value).doubleValue());
                else if (value instanceof Boolean) bundle.putBoolean(entry.getKey(), (Boolean) value);
                else if (value != null) bundle.putString(entry.getKey(), value.toString());
            }

            return bundle;
        }

        /**
         * A sink without a receiver drops the metadata.
         */
        public static void deliverMetadata(MetadataReceiver receiver, Bundle metadata) {
            // A null receiver drops the metadata without any error.
            if (receiver != null) receiver.onMetadataReceived(metadata);
        }
    }
}
