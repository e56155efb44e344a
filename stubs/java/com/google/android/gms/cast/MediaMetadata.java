// Stand-in for Google Play services' com.google.android.gms.cast.MediaMetadata: the title and
// images MediaService sends with the media, kept for the receiver to hand back.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;

    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final HashMap<String, String> _strings = new HashMap<>();
    private final ArrayList<WebImage> _images = new ArrayList<>();

    /**
     * The media type is dropped here; Google's class keeps it for getMediaType.
     */
    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
        _strings.put(key, value);
    }

    public String getString(String key) {
        return _strings.get(key);
    }

    public void addImage(WebImage image) {
        _images.add(image);
    }

    public boolean hasImages() {
        return !_images.isEmpty();
    }

    public List<WebImage> getImages() {
        return _images;
    }
}
