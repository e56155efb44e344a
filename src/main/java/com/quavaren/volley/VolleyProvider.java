package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Implemented by the application and the activities that hand their screens the Volley request
 * queue and image loader.
 */
public interface VolleyProvider {
    /**
     * AudioPlayerFragment casts its context to this in onAttach and fails without it.
     */
    RequestQueue getRequestQueue();
    ImageLoader getImageLoader();
}
