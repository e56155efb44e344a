package com.quavaren.volley;

import com.android.volley.DefaultRetryPolicy;

/**
 * The retry policy of the feed requests: Volley's default retries, with a longer timeout
 * (10 s instead of 2.5 s) for large or slow feeds.
 */
public class QuavaRenRetryPolicy extends DefaultRetryPolicy {
    private static final int TIMEOUT_MS = 10000;

    public QuavaRenRetryPolicy() {
        // With Volley's default of one retry and a backoff multiplier of 1, the retry waits 20 s.
        super(TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }
}
