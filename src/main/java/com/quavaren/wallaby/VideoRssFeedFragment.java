/*
 * Creates a list fragment for a video RSS feed, with its arguments carrying the feature and a flag
 * for whether it sits inside a scroller. When a row is tapped, it either falls back to the
 * parent's handling or opens the video screen with the whole item list and the tapped position.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.VideoRssFeed;

import java.util.ArrayList;

/**
 * Fragment for video items from an RSS feed.
 */
public class VideoRssFeedFragment extends RssFeedFragment {
    public static VideoRssFeedFragment newInstance(VideoRssFeed feature,
                                                   boolean isInScroller) {
        VideoRssFeedFragment fragment = new VideoRssFeedFragment();

        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // In single-view mode the parent class decides what a tap does, and only otherwise is the
        // whole list handed to the video screen.
        if (_isSingleViewMode) {
            super.onListItemClick(l, v, position, id);
        } else {
            // A fresh ArrayList of the current items; position is passed unchanged, so a tap on
            // row 3 opens the video screen at item 3 of this same list.
            ArrayList<FeedItem> items = new ArrayList<>(getItems());
            Intent intent = VideoActivity.createIntent(getActivity(), (VideoRssFeed) getFeature(),
                    items, position);
            startActivity(intent);
        }
    }
}
