/*
 * Shows an RSS feature's items one per page in a ViewPager, taking them either from the feature's
 * favorites or from its cached list. On first creation the arguments from createArguments set the
 * feature, favorites flag and starting page; after recreation the same values come from the saved
 * state. onCreateView loads the list and returns a null view when none is available, and
 * onActivityCreated then attaches the pager adapter and moves to the remembered page. The
 * adapter's setPrimaryItem keeps _currentPosition in step with the shown page, and
 * onSaveInstanceState writes it out.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.RssFeed;

import java.util.List;

public class RssFeedContainerFragment extends Fragment {

    private RssFeed _feature;
    private int _initialPosition;
    /**
     * Follows the page shown in the pager, while _initialPosition keeps the page the fragment was
     * opened at.
     */
    private int _currentPosition;
    private ViewPager _viewPager;
    private List<FeedItem> _feedItems;
    private boolean _isListFromFavorites;


    /**
     * Its keys are the same ones onCreateView reads on first creation.
     */
    public static Bundle createArguments(RssFeed feature,
                                         int currentItem,
                                         boolean isListFromFavorites) {
        Bundle result = new Bundle(3);
        result.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        result.putInt("com.quavaren.wallaby.INITIAL_POSITION", currentItem);
        result.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", isListFromFavorites);

        return result;
    }

    public static RssFeedContainerFragment newInstance(RssFeed feature,
                                                       int currentItem,
                                                       boolean isListFromFavorites) {
        RssFeedContainerFragment fragment = new RssFeedContainerFragment();
        Bundle arguments = createArguments(feature, currentItem, isListFromFavorites);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Ignores positions out of range and calls made before a list was loaded; _viewPager is set
     * whenever _feedItems is non-null, and the move is animated.
     */
    public void showFeedItem(int position) {
        if (_feedItems != null &&
                position >= 0 && position < _feedItems.size()) {
            _viewPager.setCurrentItem(position, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null saved state means first creation, so the arguments are used; otherwise the saved
        // values take precedence.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();
            _feature = arguments.getParcelable("com.quavaren.wallaby.FEATURE");
            _currentPosition = _initialPosition = arguments.getInt("com.quavaren.wallaby.INITIAL_POSITION", 0);
            _isListFromFavorites = arguments.getBoolean("com.quavaren.wallaby.FROM_FAVORITES");
        } else {
            _feature = savedInstanceState.getParcelable("com.quavaren.wallaby.FEATURE");
            _initialPosition = savedInstanceState.getInt("com.quavaren.wallaby.INITIAL_POSITION", 0);
            // Falls back to the initial position when no current page was saved; this key must
            // match the one written in onSaveInstanceState exactly.
            _currentPosition = savedInstanceState.getInt("comm.quavaren.wallaby.CURRENT_POSITION", _initialPosition);
            _isListFromFavorites = savedInstanceState.getBoolean("com.quavaren.wallaby.FROM_FAVORITES");
        }

        if(_isListFromFavorites) {
            FavoriteManager favoriteManager = FavoriteManager.getInstance(getActivity(), _feature.getId());
            _feedItems = favoriteManager.getFavorites();
        } else {
            _feedItems = _feature.getCachedList(false);
        }

        View root;
        // With no list there is no view, and onActivityCreated skips the pager setup because
        // _viewPager stays null.
        if (_feedItems == null) {
            root = null;
        } else {
            _viewPager = (ViewPager) inflater.inflate(R.layout.fragment_rss_feed_container, container, false);
            root = _viewPager;
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (_viewPager != null) {
            _viewPager.setAdapter(new ItemPagerAdapter());
            // Set after the adapter is attached so the requested page exists.
            _viewPager.setCurrentItem(_currentPosition);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
        outState.putInt("com.quavaren.wallaby.INITIAL_POSITION", _initialPosition);
        outState.putInt("comm.quavaren.wallaby.CURRENT_POSITION", _currentPosition);
        outState.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", _isListFromFavorites);
    }

    /**
     * Uses the child fragment manager so pages belong to this fragment; each page gets the
     * feature, its position and the favorites flag, from which it looks up its own item.
     */
    private class ItemPagerAdapter extends FragmentStatePagerAdapter {

        public ItemPagerAdapter() {
            super(RssFeedContainerFragment.this.getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return RssFeedItemFragment.newInstance(_feature, position, _isListFromFavorites);
        }

        @Override
        public int getCount() {
            return _feedItems != null ? _feedItems.size() : 0;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (_currentPosition != position) {
                _currentPosition = position;
            }
        }
    }
}
