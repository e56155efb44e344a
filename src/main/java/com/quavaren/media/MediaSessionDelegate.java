/*
 * Lets a subclass override only the play-from-id, search or URI requests it supports; each default
 * does nothing and returns false.
 */
package com.quavaren.media;

import android.net.Uri;
import android.os.Bundle;

/**
 * Simplified version of MediaSessionCompat.Callback
 */
public abstract class MediaSessionDelegate {
    public boolean onPlayFromMediaId(String mediaId, Bundle extras) {
        return false;
    }

    public boolean onPlayFromSearch(String query, Bundle extras) {
        return false;
    }

    public boolean onPlayFromUri(Uri uri, Bundle extras) {
        return false;
    }
}
