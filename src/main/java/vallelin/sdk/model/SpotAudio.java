/*
 * A final CachedResource subtype that adds no state of its own. Each constructor forwards the URL,
 * the Cache2 instance and an optional pre-fetch flag to the superclass, and restoring from a
 * Parcel also goes through super(in).
 */
package vallelin.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import vallelin.sdk.cache.Cache2;

public final class SpotAudio extends CachedResource implements Parcelable {

    public SpotAudio(String url, Cache2 fileLoader) {
        super(url, fileLoader);
    }

    public SpotAudio(String url, Cache2 cache, boolean preFetchAllowed) {
        super(url, cache, preFetchAllowed);
    }

    SpotAudio(Parcel in) {
        super(in);
    }

    /**
     * Parcel reading looks this field up by name to rebuild SpotAudio instances and arrays of
     * them.
     */
    public static Creator<SpotAudio> CREATOR = new Creator<SpotAudio>() {
        @Override
        public SpotAudio createFromParcel(Parcel parcel) {
            return new SpotAudio(parcel);
        }

        @Override
        public SpotAudio[] newArray(int i) {
            return new SpotAudio[i];
        }
    };
}
