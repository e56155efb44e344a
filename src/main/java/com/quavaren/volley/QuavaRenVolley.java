package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Volley set-up shared by the app and its media service: request queues with Volley's disk cache
 * and one in-memory bitmap cache for the whole process, so an image loaded by one ImageLoader
 * can be read by another (e.g. the media notification reads the art the player loaded).
 */
public class QuavaRenVolley {
    private static ImageLoader.ImageCache _sharedImageCache;

    public static RequestQueue newRequestQueue(Context context) {
        // The application context keeps the queue from holding on to an activity.
        return Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * The process-wide bitmap cache, sized to an eighth of the memory the VM allows.
     */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        // Synchronized so the app and the media service, calling at once, still share one cache.
        if (_sharedImageCache == null) {
            // Example: a 64 MB heap limit gives an 8 MB cache. sizeOf counts bytes, so the limit
            // is in bytes.
            _sharedImageCache = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 8));
        }
        return _sharedImageCache;
    }

    /**
     * The key ImageLoader stores a bitmap under for these request settings; it is Volley's own
     * (private) key format, so a bitmap can be read from the cache without the loader.
     */
    public static String getCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        // Example: 100, 100, CENTER_CROP (ordinal 6) and "art.jpg" give "#W100#H100#S6art.jpg".
        // Any difference from Volley's format makes lookups miss.
        return "#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType.ordinal() + url;
    }

    private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        BitmapLruCache(int maxBytes) {
            super(maxBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Row bytes times height is the bitmap's pixel memory.
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
