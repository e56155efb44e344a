package com.quavaren.wallaby.auto;

import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * The parameters of a voice search as MediaSession's onPlayFromSearch receives them: the spoken
 * query, and extras that may name what it focuses on (MediaStore.EXTRA_MEDIA_FOCUS) with the
 * recognized title, playlist or radio channel.
 */
public class VoiceSearchParams {

    private static final String FOCUS_ANY = "vnd.android.cursor.item/*";
    private static final String FOCUS_RADIO = "vnd.android.cursor.item/radio";
    private static final String EXTRA_MEDIA_RADIO_CHANNEL = "android.intent.extra.radio_channel";

    /**
     * True for a request to play anything ("play music"): the query is empty or the focus is
     * "any".
     */
    public final boolean isAny;
    /**
     * The name to look for: the focused title, playlist or radio channel when the extras carry
     * one, otherwise the query as spoken.
     */
    public final String query;

    public VoiceSearchParams(String query, Bundle extras) {
        // With no extras the focus is null, and the spoken query is used as is.
        String focus = extras != null ? extras.getString(MediaStore.EXTRA_MEDIA_FOCUS) : null;
        String name = null;
        // A non-null focus means extras is not null here.
        if (MediaStore.Audio.Media.ENTRY_CONTENT_TYPE.equals(focus)) {
            name = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
        } else if (MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE.equals(focus)) {
            name = extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST);
        } else if (FOCUS_RADIO.equals(focus)) {
            name = extras.getString(EXTRA_MEDIA_RADIO_CHANNEL);
        }
        // An empty focused name falls back to the spoken query.
        this.query = !TextUtils.isEmpty(name) ? name : query;
        // This is tested on the spoken query, not the focused name. A focus of "any" counts even
        // when something was said.
        this.isAny = TextUtils.isEmpty(query) || FOCUS_ANY.equals(focus);
    }

    @Override
    public String toString() {
        return "query=" + query + " isAny=" + isAny;
    }
}
