/*
 * Another CachedResource subtype with no fields of its own. The URL, Cache2 loader and optional
 * pre-fetch flag go straight to the superclass constructors, and parcel restoration relies
 * entirely on super(in).
 */
package vallelin.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import vallelin.sdk.cache.Cache2;

public final class SpotImage extends CachedResource implements Parcelable {

    public SpotImage(String url, Cache2 fileLoader) {
        super(url, fileLoader);
    }

    public SpotImage(String url, Cache2 fileLoader, boolean preFetchAllowed) {
        super(url, fileLoader, preFetchAllowed);
    }

    SpotImage(Parcel in) {
        super(in);
    }

    /**
     * Android's Parcelable machinery uses this field to recreate SpotImage objects and typed
     * arrays from a Parcel.
     */
    public static Creator<SpotImage> CREATOR = new Creator<SpotImage>() {
        @Override
        public SpotImage createFromParcel(Parcel parcel) {
            return new SpotImage(parcel);
        }

        @Override
        public SpotImage[] newArray(int i) {
            return new SpotImage[i];
        }
    };
}
