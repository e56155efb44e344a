/*
 * Extends the RSS feed feature for video lists: the file type read from the "video_options"
 * settings decides whether the feed is fetched as YouTube JSON or by the inherited RSS request,
 * and a video fragment shows the content. getFileType caches the type in _fileType on first use,
 * so the settings are parsed once per instance. The auto-play flag is a separate
 * shared-preferences boolean with static accessors that need no feature instance.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.wallaby.VideoRssFeedFragment;
import com.quavaren.wallaby.YouTubeJsonRequest;
import com.quavaren.wallaby.data.FeedItem;

import java.util.List;

/**
 * RSS Feed of videos.
 */
@SuppressLint("ParcelCreator")
public class VideoRssFeed extends RssFeed {
    public enum FileType {
        /** Regular file.*/
        NORMAL,
        /** YouTube file. */
        YOUTUBE,
        /** YouTube JSON file. **/
        YOUTUBE_JSON
    }

    /**
     * Reads the auto-play flag, which is false when it has never been stored; the key must match
     * the one written by setVideoAutoPlayEnabled.
     */
    public static boolean isVideoAutoPlayEnabled(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false);
    }
    public static void setVideoAutoPlayEnabled(SharedPreferences sharedPreferences, boolean enabled) {
        // apply() commits the edit asynchronously, so callers don't block on the disk write.
        sharedPreferences.edit().putBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", enabled).apply();
    }

    /**
     * Null until getFileType first runs, so read it through getFileType rather than directly.
     */
    protected FileType _fileType;

    public VideoRssFeed(int id, String title, DisplayType displayType, String icon, List<String> deepLinks, String requiredLevel,
                        int sortValue, DetailDisplayType detailDisplayType, int buttonBarLocation, JsonObject rawSettings) {
        super(id, title, displayType, icon, deepLinks, requiredLevel, sortValue, detailDisplayType, buttonBarLocation, rawSettings);
    }

    @Override
    protected Fragment createContentFragment(boolean isInScroller) {
        return VideoRssFeedFragment.newInstance(this, isInScroller);
    }

    @Override
    public Request<?> getFeedRequest(int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
        Request<?> retval;
        // Only YOUTUBE_JSON needs its own request; NORMAL and YOUTUBE both use the request from
        // RssFeed. The JSON request's listener is wrapped so results are cached before the caller
        // sees them.
        if (getFileType() == FileType.YOUTUBE_JSON) {
            retval = new YouTubeJsonRequest(_feed, limit, new ListenerWrapper(listener), errorListener);
            retval.setRetryPolicy(new QuavaRenRetryPolicy());
        } else {
            retval = super.getFeedRequest(limit, listener, errorListener);
        }
        return retval;
    }

    public FileType getFileType() {
        if (_fileType == null) {
            JsonObject jsonObject = getSettingObject("video_options");
            if (jsonObject != null) {
                // Example: file_type 2 gives YOUTUBE_JSON, while 0 or any unlisted number such as
                // 7 falls to NORMAL.
                switch (getSettingInt("file_type", jsonObject)) {
                    case 1:
                        _fileType = FileType.YOUTUBE;
                        break;
                    case 2:
                        _fileType = FileType.YOUTUBE_JSON;
                        break;

                    case 0:
                    default:
                        _fileType = FileType.NORMAL;
                        break;
                }
            } else {
                _fileType = FileType.NORMAL;
            }
        }
        return _fileType;
    }

    /**
     * Stores each successful response with putCachedList under this feature's _id, then forwards
     * the same list to the original listener.
     */
    private class ListenerWrapper implements Response.Listener<List<FeedItem>> {
        private final Response.Listener<List<FeedItem>> _listener;

        public ListenerWrapper(Response.Listener<List<FeedItem>> listener) {
            _listener = listener;
        }

        @Override
        public void onResponse(List<FeedItem> response) {
            putCachedList(_id, response);
            _listener.onResponse(response);
        }
    }
}
