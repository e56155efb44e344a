/*
 * Makes ImageLoader issue CacheImageRequests whose listeners report back to the base loader under
 * the request's cacheKey, so the loader's batching and memory cache work as usual. An error that
 * arrives as a CacheImageVolleyError carries a bitmap, and that bitmap is delivered as a success.
 */
package com.quavaren.volley;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageLoader whose requests are CacheImageRequests: when offline, an image that Volley's disk
 * cache still holds is shown instead of the error.
 */
public class CacheImageLoader extends ImageLoader {

    public CacheImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
            ImageView.ScaleType scaleType, final String cacheKey) {
        // Decodes at RGB_565, which uses two bytes per pixel, half of ARGB_8888. Both listeners
        // report under cacheKey so the base loader can find the batched request.
        return new CacheImageRequest(requestUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The bitmap inside this error is shown and cached like a normal response. Any
                // other error reaches the waiting views as a failure.
                if (error instanceof CacheImageVolleyError) {
                    onGetImageSuccess(cacheKey, ((CacheImageVolleyError) error).data);
                } else {
                    onGetImageError(cacheKey, error);
                }
            }
        });
    }
}
