/*
 * Shows one RSS feed as a list, in one of two modes. Standalone, it has swipe-to-refresh and
 * All/Favorites/Downloads filter buttons. Inside a scroller, it builds no view of its own and
 * hands its adapter to a ready listener. Loading starts in onActivityCreated, from the feature's
 * cached list or through update. That either queues a Volley request on the activity's queue or,
 * when a filter is selected, passes favorites or downloads straight to onResponse, which fills the
 * adapter. The pending request is kept in _feedRequest; onStop cancels it and onStart reissues it
 * if no response had arrived. Row views keep a Holder in their tag, so each row's visibility and
 * colours are set up only once.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own swipe, row-button, Volley response and error, and progress-ring listener, so
 * network results and clicks inside rows all come back to methods of this fragment.
 */
public class RssFeedFragment extends ListWithProgressFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, Response.ErrorListener,
        Response.Listener<List<FeedItem>>, ProgressRingController.OnClickListener, ListFeatureInterface
{
    private static final String TAG = RssFeedFragment.class.getSimpleName();

    /**
     * onAttach reads both arguments back under these same keys and throws if the feature is
     * missing. isInScroller selects the mode with no view of its own.
     */
    public static RssFeedFragment newInstance(RssFeed feature, boolean isInScroller)
    {
        final RssFeedFragment fragment = new RssFeedFragment();
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    protected ShareProvider _shareProvider;
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;
    private FeatureSupportInterface _featureSupport;
    private VolleyProvider _volleyProvider;
    protected FavoriteManager _favoriteManager;
    /**
     * The feed request waiting on the queue, or null. It is cleared on error, in onStop, and when
     * a filter replaces the network load; onResponse leaves it set, so update checks
     * hasHadResponseDelivered before reusing it.
     */
    private Request<?> _feedRequest;
    /**
     * Set by onStop only when it cancelled a request whose response had not been delivered yet.
     */
    private boolean _reloadOnStart;

    /**
     * Bound by inject. onCreateView decides from the feature's favorite and download flags which
     * of these two buttons acts as Favorites and which as Downloads.
     */
    Button _button2;
    Button _button3;
    Button _allButton;
    TextView _title;
    View _buttonContainer;

    private RssFeed _feature;
    private boolean _isInScroller;
    private SwipeRefreshLayout _swipeRefreshLayout;
    /**
     * Whichever button shows favorites. When the feature has no favorites it still points at the
     * hidden _button2, so isSelected calls in update and toggleFavorite never hit null. In
     * scroller mode it stays null, which is why onListItemClick checks it.
     */
    private Button _favoritesButton;
    private FeedAdapter _adapter;
    /**
     * True only inside a scroller with a negative limit. The adapter then keeps just the first
     * item, rows hide their buttons, and a click selects the whole feature. For example, a limit
     * of -1 in a scroller gives single-view mode, and the request asks for abs(-1) = 1 item.
     */
    protected boolean _isSingleViewMode;
    private int _gradientMargin;
    /**
     * A copy of the last response, exposed to subclasses through getItems. It starts empty and is
     * replaced, not mutated, on every response.
     */
    private ArrayList<FeedItem> _items = new ArrayList<>(0);

    public RssFeedFragment()
    {
        super(R.layout.fragment_rss_feed);
    }

    /**
     * Runs before any view or adapter code. It fixes the mode flags and the feature that
     * onCreateView, createAdapter and Holder all read.
     */
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        try
        {
            _shareProvider = (ShareProvider) activity;
            _volleyProvider = (VolleyProvider) activity;
            _featureSupport = (FeatureSupportInterface) activity;
        }
        catch (ClassCastException e)
        {
            // Rethrows with a message naming all three interfaces, whichever cast actually failed.
            throw new ClassCastException(activity.toString() + " must implement "
                    + ShareProvider.class.getSimpleName() + ", " + VolleyProvider.class.getSimpleName()
                    + ", and " + FeatureSupportInterface.class.getSimpleName());
        }
        final Bundle args = getArguments();
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null)
        {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
        _favoriteManager = FavoriteManager.getInstance(activity, _feature.getId());
        // Derived here so the flag is ready before createAdapter and Holder read it. For example,
        // isInScroller true with limit -3 gives true; with limit 10 it gives false.
        _isSingleViewMode = _isInScroller && _feature.getLimit() < 0;
        // Cached once and passed to every Holder as the top margin of a gradient overlay.
        _gradientMargin = getResources().getDimensionPixelSize(R.dimen.feature_rss_feed_item_gradient_margin);
    }

    /**
     * In scroller mode this returns null, so the fields bound by inject, the buttons and
     * _swipeRefreshLayout stay null, and every later use of them is guarded by _isInScroller.
     * Otherwise it builds the list view, binds and styles the header buttons, and wraps the whole
     * view in a swipe-to-refresh layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState)
    {
        View view;
        if (_isInScroller)
        {
            view = null;    //No view of its own inside a scroller.
        }
        else
        {
            view = super.onCreateView(inflater, container, savedInstanceState);
            if (view == null)
            {
                return null;
            }

            final View listFragmentView = view;
            // Every touch that reaches the root view itself is consumed, and ACTION_UP is turned
            // into a click.
            listFragmentView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP)
                    {
                        v.performClick();
                    }
                    return true;
                }
            });

            // Must come before the header fields below are touched, because they are null until
            // inject fills them.
            inject(this, view);

            final int foregroundColor = _feature.getForegroundColor();
            final int backgroundColor = _feature.getBackgroundColor();
            if (_feature.showTitle())
            {
                _title.setText(_feature.getName());
                _title.setTextColor(foregroundColor);
            }
            else
            {
                _title.setVisibility(View.GONE);
            }

            // All starts selected, so the first load in onActivityCreated and update goes to the
            // network or cache and not to a filter.
            _allButton.setSelected(true);

            // Button roles: with favorites and downloads, button2 is Favorites and button3 is
            // Downloads. With favorites only, button2 is hidden and button3 is Favorites. With
            // downloads only, button2 is hidden and button3 is Downloads. With neither, the whole
            // button container is hidden.
            if (_feature.hasFavorite())
            {
                _allButton.setTextColor(_feature.getInverseColorStateList());
                _allButton.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
                if (_feature.hasDownload())
                {
                    _favoritesButton = _button2;
                    _button2.setTextColor(_feature.getInverseColorStateList());
                    _button2.getBackground().setColorFilter(foregroundColor,
                            PorterDuff.Mode.MULTIPLY);
                    _button2.setText(R.string.feature_feed_favorites);
                    _button2.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The selected check keeps a second tap on the active filter from
                            // reloading it.
                            if (!v.isSelected()) showFavorites(_button2, _button3);
                        }
                    });

                    _button3.setTextColor(_feature.getInverseColorStateList());
                    _button3.getBackground().setColorFilter(foregroundColor,
                            PorterDuff.Mode.MULTIPLY);
                    _button3.setText(R.string.feature_feed_downloads);
                    _button3.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (!v.isSelected()) showDownloads(_button2, _button3);
                        }
                    });
                }
                else
                {

                    _button2.setVisibility(View.GONE);
                    _favoritesButton = _button3;
                    _button3.setTextColor(_feature.getInverseColorStateList());
                    _button3.getBackground().setColorFilter(foregroundColor,
                            PorterDuff.Mode.MULTIPLY);
                    _button3.setText(R.string.feature_feed_favorites);
                    _button3.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The arguments are swapped compared with the branch above, because
                            // here button3 is the Favorites button and button2 the one that gets
                            // deselected.
                            if (!v.isSelected()) showFavorites(_button3, _button2);
                        }
                    });
                }

            }
            else if (_feature.hasDownload())
            {
                _allButton.setTextColor(_feature.getInverseColorStateList());
                _allButton.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
                // The hidden button2 is never selected, so when All is deselected update always
                // takes the downloads path.
                _favoritesButton = _button2;
                _button2.setVisibility(View.GONE);

                _button3.setTextColor(_feature.getInverseColorStateList());
                _button3.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
                _button3.setText(R.string.feature_feed_downloads);
                _button3.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (!v.isSelected()) showDownloads(_button2, _button3);
                    }
                });
            }
            else
            {
                // The header is hidden, but _favoritesButton still gets a non-null button for the
                // isSelected checks elsewhere.
                _favoritesButton = _button2;
                _buttonContainer.setVisibility(View.GONE);
            }

            // Only logs the list's height five seconds after the view is created; it has no effect
            // on layout.
            _buttonContainer.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d("Scroll", "List view is " + listFragmentView.getHeight() + "px high");
                }
            }, 5000);


            final int imageType = _feature.getImageType();
            final ListView listView = (ListView) view.findViewById(android.R.id.list);
            // Image type 2 removes dividers. In FeedAdapter, any non-zero image type other than 1
            // picks the full-image row layout.
            if (imageType == 2)
            {
                listView.setDividerHeight(0);
            }
            else
            {
                final FeatureColors.ImagePosition dividerImagePosition;
                // Uses the same test FeedAdapter uses to decide whether rows carry images, so the
                // divider is offset to the left only when an image sits there.
                if (imageType == 0 || _feature.getImageTag() == null || !_feature.getImageTag().isInList)
                {
                    dividerImagePosition = FeatureColors.ImagePosition.NONE;
                }
                else
                {
                    dividerImagePosition = FeatureColors.ImagePosition.LEFT;
                }
                final Resources resources = getResources();
                Drawable divider = FeatureColors.createDividerDrawable(resources, foregroundColor, dividerImagePosition);
                listView.setDivider(divider);
                listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));
            }

            // The swipe layout becomes the fragment's root view. Its canChildScrollUp override
            // asks the ListView, so a pull starts a refresh only when the list is at its top.
            _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
            _swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            _swipeRefreshLayout.setOnRefreshListener(this);
            _swipeRefreshLayout.setBackgroundColor(backgroundColor);
            _swipeRefreshLayout.setColorSchemeColors(_feature.getHeaderColor(),
                    _feature.getSelectedButtonBackgroundColor(),
                    _feature.getPressedButtonBackgroundColor(),
                    foregroundColor);
            view = _swipeRefreshLayout;
        }
        return view;
    }

    /**
     * The adapter is made here, not in onAttach, because FeedAdapter's inflater and its
     * constructor call getActivity().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        _adapter = createAdapter();
        setListAdapter(_adapter);
        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty), _feature.getForegroundColor()));

        final List<FeedItem> cachedItems = _feature.getCachedList(true);
        // In scroller mode the _isInScroller test comes first, so the null _allButton is never
        // read. Standalone, All was just selected in onCreateView. A cached list is shown straight
        // away with no network request; otherwise update(true) shows progress and loads.
        if (cachedItems != null && (_isInScroller || _allButton.isSelected()))
        {
            onResponse(cachedItems);
        }
        else
        {
            update(true);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (_feature.hasFavorite())
        {
            // The receiver is registered only for features with favorites, under the action
            // FavoriteManager gives for this feature's id.
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(_favoritesChangedReceiver, new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }
        // A load that onStop cancelled before its response arrived is issued again.
        if (_reloadOnStart)
        {
            _reloadOnStart = false;
            update(false);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (_feedRequest != null)
        {
            // Example: if the request was still waiting, hasHadResponseDelivered is false, so
            // _reloadOnStart becomes true and onStart calls update(false). If it had already
            // delivered, nothing is reloaded.
            _reloadOnStart = !_feedRequest.hasHadResponseDelivered();
            _feedRequest.cancel();
            _feedRequest = null;
        }
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(_favoritesChangedReceiver);
    }

    /**
     * Any favorites change for this feature refreshes the rows, so getView reads each star's state
     * again from isFavorite.
     */
    private BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (_adapter != null) _adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops the views inject bound, because the view hierarchy they belong to is being
        // destroyed.
        reset(this);
    }

    /**
     * In single-view mode the row stands for the whole feature. Otherwise the clicked item opens
     * according to the feature's detail display type.
     */
    @Override
    public void onListItemClick(ListView l, View view, int position, long id)
    {
        if (_isSingleViewMode)
        {
            _feature.onSelected(getActivity(), _featureSupport);
        }
        else
        {
            final FeedItem item = _adapter.getItem(position);
            final Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
            if (displayType == Feature.DetailDisplayType.EXTERNAL)
            {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
                // Starts the intent only if some activity can handle it; otherwise an alert is
                // shown.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                {
                    startActivity(intent);
                }
                else
                {
                    AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false).show(getChildFragmentManager(), "alert");
                }
            }
            else
            {
                /*
                 * If the content tag is set and shown in content, display the
                 * item's content in an RssFeedContainerFragment.
                 *
                 * Otherwise, load the link in a WebView.
                 */
                final XmlTagSettings contentTag = _feature.getContentTag();
                if (contentTag != null && contentTag.isInContent)
                {
                    // Passes the row position and whether the Favorites filter is currently
                    // selected. In scroller mode _favoritesButton is null, so the flag is false.
                    _featureSupport.showFeatureContentFragment(_feature, displayType,
                            RssFeedContainerFragment.newInstance(_feature, position,
                            _favoritesButton != null && _favoritesButton.isSelected()));
                }
                else
                {
                    _featureSupport.showFeatureContentFragment(_feature, displayType,
                            WebLinkFragment.newInstance(item.getLink(),
                            _feature.getBackgroundColor(), _feature.getForegroundColor()));
                }
            }
        }
    }

    /**
     * The swipe layout shows its own spinner, so update is told not to hide the list behind the
     * progress view.
     */
    @Override
    public void onRefresh()
    {
        Log.d(TAG, "onRefresh");
        update(false);
    }

    /**
     * Buttons are routed by id. getView sets the tags: favorite and share buttons hold the
     * FeedItem, and the download button holds the row position as an Integer.
     */
    @Override
    public void onClick(View view)
    {
        final int id = view.getId();
        if (id == R.id.feedItemFavoriteButton)
        {
            toggleFavorite(view);
        }
        else if (id == R.id.feedItemDownloadButton)
        {
            onDownloadClick((Integer) view.getTag(), view.isSelected());
        }
        else if (id == R.id.feedItemShareButton)
        {
            doShare((FeedItem) view.getTag());
        }
    }

    @Override
    public void onClick(ProgressRingController controller)
    {
    }

    /**
     * Every error path ends in onResponse, so the progress view and refresh spinner are always
     * cleared. A stale cached copy is preferred; otherwise the list shows as empty.
     */
    @Override
    public void onErrorResponse(VolleyError error)
    {
        _feedRequest = null;
        if (error instanceof VolleyErrorWithCachedResponse)
        {
            final VolleyErrorWithCachedResponse errorWithCache = (VolleyErrorWithCachedResponse) error;
            try
            {
                // The cast is unchecked; it fails here only if the cached object is not a List at
                // all, and its elements are not checked.
                onResponse((List<FeedItem>) errorWithCache.response);
                return;
            }
            catch (ClassCastException e)
            {
                Log.e(TAG, "Cached data was not of correct type: " + e.getMessage(), e);
                // When the cached data is unusable, the wrapped cause is what gets logged below.
                error = (VolleyError) errorWithCache.getCause();
            }
        }
        Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        onResponse(new ArrayList<FeedItem>(0));
    }

    /**
     * Shared end point for cached data, network results, favorites, downloads and errors.
     * _feedRequest is deliberately left set here.
     */
    @Override
    public void onResponse(List<FeedItem> response)
    {
        _items = new ArrayList<>(response);
        _adapter.setData(response);
        if (!_isInScroller)
        {
            _swipeRefreshLayout.setRefreshing(false);
            // Pull-to-refresh is allowed only under All, because favorites and downloads come from
            // local data, not the network.
            _swipeRefreshLayout.setEnabled(_allButton.isSelected());
            if (isResumed())
            {
                // Animates the list in only when the fragment is resumed; during startup it
                // appears without animation.
                setListShown(true);
            }
            else
            {
                setListShownNoAnimation(true);
            }
        }
        else if (_readyListener != null)
        {
            // In a scroller, the host receives the filled adapter rather than this fragment
            // showing a list.
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener)
    {
        _readyListener = listener;
    }

    protected boolean isInScroller()
    {
        return _isInScroller;
    }

    /**
     * Download hooks for subclasses. Here rows draw no download state, clicks do nothing, and
     * getDownloads returns an empty list, so the Downloads filter shows the empty text.
     */
    protected void updateAdapterViewForDownload(int position, Holder holder)
    {
        // Intentional no-op
    }

    protected void onDownloadClick(int position, boolean selected)
    {
        // Intentional no-op
    }

    protected List<FeedItem> getDownloads()
    {
        return new ArrayList<>(0);
    }

    /**
     * Called once from onActivityCreated; a subclass may return its own FeedAdapter subclass.
     */
    protected FeedAdapter createAdapter()
    {
        return new FeedAdapter();
    }

    protected FeedAdapter getAdapter()
    {
        return _adapter;
    }

    protected ArrayList<FeedItem> getItems()
    {
        return _items;
    }

    protected RssFeed getFeature()
    {
        return _feature;
    }

    /**
     * The button's tag is the FeedItem set in getView. Removing a favorite while the Favorites
     * filter is showing also removes the row at once; adding one changes only the star. The
     * _isInScroller test comes first because _favoritesButton is null in scroller mode.
     */
    private void toggleFavorite(View v)
    {
        if (v.isSelected())
        {
            _favoriteManager.removeFavorite((FeedItem) v.getTag());
            v.setSelected(false);
            if (!_isInScroller && _favoritesButton.isSelected()) _adapter.remove((FeedItem) v.getTag());
        }
        else
        {
            _favoriteManager.addFavorite((FeedItem) v.getTag());
            v.setSelected(true);
        }
    }

    private void doShare(FeedItem item)
    {
        _shareProvider.shareItem(item);
    }

    /**
     * Bound to the All button in inject. It only reloads when All was not already selected, and
     * then loads from the network or reuses the pending request.
     */
    public void onShowAllClick()
    {
        if (!_allButton.isSelected())
        {
            _allButton.setSelected(true);
            _button2.setSelected(false);
            _button3.setSelected(false);
            update(true);
        }
    }

    private void showDownloads(Button favoritesButton, Button downloadsButton)
    {
        //Should only be called if the Downloads button is not already selected.
        downloadsButton.setSelected(true);
        // Deselecting All is what sends update down the local path instead of the network path.
        favoritesButton.setSelected(false);
        _allButton.setSelected(false);
        update(true);

    }

    private void showFavorites(Button favoritesButton, Button downloadsButton)
    {
        //Should only be called if the Favorites button is not already selected.
        favoritesButton.setSelected(true);
        downloadsButton.setSelected(false);
        _allButton.setSelected(false);
        update(true);
    }

    /**
     * showProgress hides the list and disables swipe while loading. With a filter selected, any
     * pending network request is cancelled and local data is shown. Otherwise a new request is
     * queued only if none is waiting; a pending one is reused.
     */
    private void update(boolean showProgress)
    {
        if (!_isInScroller && showProgress)
        {
            if (isResumed())
            {
                setListShown(false);
            }
            else
            {
                setListShownNoAnimation(false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }
        // In scroller mode the buttons are null, so the _isInScroller test must short-circuit
        // before _allButton is read.
        if (!_isInScroller && !_allButton.isSelected())
        {
            //No need to update -- just switch favorites and downloads.
            if (_feedRequest != null)
            {
                _feedRequest.cancel();
                _feedRequest = null;
            }
            if (_favoritesButton.isSelected())
            {
                onResponse(_favoriteManager.getFavorites());
            }
            else
            {
                onResponse(getDownloads());
            }
        }
        else if (_feedRequest == null || _feedRequest.hasHadResponseDelivered())
        {
            // abs turns the negative limit used for single-view mode into a count. For example, a
            // limit of -5 requests 5 items. This fragment is passed as both the response and the
            // error listener.
            _feedRequest = _feature.getFeedRequest(Math.abs(_feature.getLimit()), this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
        }
    }

    /**
     * The swipe layout's own child is the whole fragment view, so the scroll position is taken
     * from the ListView instead. It reports false while the list is hidden.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout
    {
        public ListFragmentSwipeRefreshLayout(Context context)
        {
            super(context);
        }

        @Override
        public boolean canChildScrollUp()
        {
            final ListView listView = getListView();
            return listView.getVisibility() == View.VISIBLE && canListViewScrollUp(listView);
        }
    }

    /**
     * Returns false for an empty list on older platforms, which lets a pull start a refresh.
     */
    private static boolean canListViewScrollUp(ListView listView)
    {
        boolean canScroll = false;

        // Check if the first item is already at the top
        if (Build.VERSION.SDK_INT >= 14)
        {
            // A negative direction asks whether the list can scroll toward its top.
            canScroll = ViewCompat.canScrollVertically(listView, -1);
        }
        else if (listView.getChildCount() > 0)
        {
            // True when the first adapter position has scrolled out of view. For example, first
            // visible position 3 gives true; position 0 with the first child's top at -12 and
            // padding 0 also gives true.
            final boolean firstItemVisible = listView.getFirstVisiblePosition() > 0;
            final boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() < listView.getPaddingTop();
            canScroll = firstItemVisible || topOfFirstItemVisible;
        }
        return canScroll;
    }

    /**
     * findRequiredView fails with a message naming the field when an id is missing from the
     * layout. The All button's click is wired to onShowAllClick here, not in onCreateView.
     */
    public static void inject(final RssFeedFragment target, Object source)
    {
        final ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        target._button2 = (Button) finder.findRequiredView(source, R.id.rssFeedButton2, "field '_button2'");
        target._button3 = (Button) finder.findRequiredView(source, R.id.rssFeedButton3, "field '_button3'");
        final View allButton = finder.findRequiredView(source, R.id.rssFeedAllButton,
                "field '_allButton' and method 'onShowAllClick'");
        target._allButton = (Button) allButton;
        allButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                target.onShowAllClick();
            }
        });
        target._title = (TextView) finder.findRequiredView(source, R.id.rssFeedTitle, "field '_title'");
        target._buttonContainer = finder.findRequiredView(source, R.id.rssFeedButtonContainer,
                "field '_buttonContainer'");
    }

    public static void reset(RssFeedFragment target)
    {
        target._button2 = null;
        target._button3 = null;
        target._allButton = null;
        target._title = null;
        target._buttonContainer = null;
    }

    /**
     * Row layout and text handling are fixed in the constructor from the feature's settings and
     * then reused for every row. DateAdapterInterface exposes each item's date by position.
     */
    protected class FeedAdapter extends ArrayAdapter<FeedItem> implements DateAdapterInterface
    {
        /**
         * The field initializer calls getActivity(), so the adapter can only be built while the
         * fragment is attached.
         */
        final protected LayoutInflater _inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final protected int _layoutResourceId;
        final protected boolean _loadImages;
        final protected int _rectImageWidth;
        final protected String _defaultImageLink;
        final protected SimpleDateFormat _dateFormat;
        final protected boolean _isTitleHtml;
        final protected boolean _isSubtitleHtml;
        final protected boolean _isAuthorHtml;

        public FeedAdapter()
        {
            super(getActivity(), 0);
            // Images load only when the image type is non-zero and the image tag is shown in the
            // list. For example, type 1 gives the small-image layout with a rectangle width taken
            // from resources, and type 2 gives the full-image layout.
            if (_feature.getImageType() == 0 || _feature.getImageTag() == null
                    || !_feature.getImageTag().isInList)
            {
                _layoutResourceId = R.layout.feed_list_item;
                _loadImages = false;
                _rectImageWidth = 0;
            }
            else
            {
                _layoutResourceId = _feature.getImageType() == 1 ? R.layout.feed_image_small_list_item
                        : R.layout.feed_image_full_list_item;
                _loadImages = true;
                _rectImageWidth = getResources().getDimensionPixelSize(R.dimen.feed_small_image_rect_width);
            }
            _defaultImageLink = _feature.getDefaultImage();
            final XmlTagSettings dateTag = _feature.getDateTag();
            if (dateTag != null && dateTag.isInList)
            {
                // Uses the date tag's outputFormat in the device locale. A null format means
                // getView leaves the date text untouched.
                _dateFormat = new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault());
            }
            else
            {
                _dateFormat = null;
            }
            // The title and subtitle tags are read without a null check here, so the feature must
            // provide them; the author tag may be absent.
            _isTitleHtml = _feature.getTitleTag().isHtml;
            _isSubtitleHtml = _feature.getSubtitleTag().isHtml;
            final XmlTagSettings authorTag = _feature.getAuthorTag();
            _isAuthorHtml = authorTag != null && authorTag.isHtml;
        }

        /**
         * Replaces the whole contents, and null leaves the adapter empty. In single-view mode only
         * the first item is kept; for example, 8 items become 1, and 0 items stay empty.
         */
        public void setData(List<FeedItem> data)
        {
            clear();
            if (data != null)
            {
                if (_isSingleViewMode)
                {
                    if (data.size() > 0) add(data.get(0));
                }
                else if (Build.VERSION.SDK_INT >= 11)
                {
                    // addAll exists from API 11; older platforms fall back to adding items one by
                    // one.
                    addAll(data);
                }
                else
                {
                    for (FeedItem item : data)
                    {
                        add(item);
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = _inflater.inflate(_layoutResourceId, parent, false);
            }
            // Holder.get reuses the Holder kept in a recycled view's tag, so per-feature setup
            // runs once per inflated view.
            final Holder holder = Holder.get(convertView, _feature, _rectImageWidth, _gradientMargin,
                    _isSingleViewMode, RssFeedFragment.this, RssFeedFragment.this);

            final FeedItem item = getItem(position);

            if (_loadImages && holder.image != null)
            {
                // An empty or null item link falls back to the feature's default image.
                holder.image.setImageUrl(
                        TextUtils.isEmpty(item.getImageLink()) ? _defaultImageLink : item.getImageLink(),
                        _volleyProvider.getImageLoader());
            }
            holder.title.setText(_isTitleHtml ? Html.fromHtml(item.getTitle()) : item.getTitle());
            holder.subtitle.setText(_isSubtitleHtml ? Html.fromHtml(item.getSubtitle()) : item.getSubtitle());
            if (_dateFormat != null)
            {
                holder.date.setText(item.getDateString(_dateFormat));
            }
            holder.author.setText(_isAuthorHtml ? Html.fromHtml(item.getAuthor()) : item.getAuthor());
            // The Holder set visibility once from the feature flags, so only visible buttons get a
            // tag and a state.
            if (holder.favoriteButton.getVisibility() == View.VISIBLE)
            {
                holder.favoriteButton.setTag(item);
                holder.favoriteButton.setSelected(_favoriteManager.isFavorite(item));
            }
            if (holder.hasDownloads)
            {
                // The download button's tag is the boxed position that onClick unboxes; the
                // subclass hook then draws that row's download state.
                holder.downloadButton.setTag(Integer.valueOf(position));
                holder.downloadProgressController.setTag(position);
                updateAdapterViewForDownload(position, holder);
            }
            if (holder.shareButton.getVisibility() == View.VISIBLE)
            {
                holder.shareButton.setTag(item);
            }
            return convertView;
        }

        @Override
        public Date getDateForItem(int position)
        {
            return getItem(position).getDate();
        }
    }

    /**
     * hasDownloads and downloadProgressController are final and assigned in both branches of the
     * constructor. The controller is null exactly when hasDownloads is false.
     */
    static class Holder
    {
        public final ProgressRingController downloadProgressController;
        public final boolean hasDownloads;
        NetworkImageView image;
        ColorableImageButton downloadButton;
        ColorableImageButton shareButton;
        ImageView overlay;
        TextView author;
        TextView date;
        ColorableImageButton favoriteButton;
        TextView subtitle;
        TextView title;
        View downloadProgressContainer;
        TextView featureTitle;

        /**
         * Returns the Holder already in the view's tag, or builds one, which then stores itself in
         * that tag.
         */
        public static Holder get(View view,
                RssFeed feature, int rectImageWidth, int gradientMargin, boolean isSingleViewMode,
                View.OnClickListener onClickListener, ProgressRingController.OnClickListener onProgressClickListener)
        {
            return view.getTag() instanceof Holder ? (Holder) view.getTag() : new Holder(
                    view, feature, rectImageWidth, gradientMargin, isSingleViewMode, onClickListener, onProgressClickListener);
        }

        /**
         * Styles one inflated row from the feature. Hidden title and subtitle use GONE and free
         * their space, while date and author use INVISIBLE and keep theirs. Row buttons are made
         * non-focusable so the row itself can still receive list clicks.
         */
        private Holder(View view,
                RssFeed feature, int rectImageWidth, int gradientMargin, boolean isSingleViewMode,
                View.OnClickListener onClickListener, ProgressRingController.OnClickListener onProgressClickListener)
        {
            inject(this, view);

            final FeatureColors colors = feature.getColors();
            final int backgroundColor = colors.getBackground();
            final int foregroundColor = colors.getForeground();

            if (overlay != null)
            {
                if (feature.isOverlayGradient())
                {
                    overlay.setImageResource(R.drawable.background_overlay_gradient);
                    final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) overlay
                            .getLayoutParams();
                    // Moves a gradient overlay down by the margin cached in onAttach.
                    layoutParams.topMargin = gradientMargin;
                    overlay.setLayoutParams(layoutParams);
                }
                // Multiplies the overlay with the feature background so the shading matches the
                // feature colour.
                overlay.getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
            }

            if (isSingleViewMode)
            {
                final Drawable titleBackground = featureTitle.getBackground();
                if (titleBackground != null)
                {
                    titleBackground.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
                }
                featureTitle.setTextColor(foregroundColor);
                featureTitle.setText(feature.getName());
            }
            else
            {
                featureTitle.setVisibility(View.GONE);
            }
            XmlTagSettings tag = feature.getTitleTag();
            if (tag == null || !tag.isInList)
            {
                title.setVisibility(View.GONE);
            }
            else
            {
                title.setTextColor(foregroundColor);
            }

            tag = feature.getSubtitleTag();
            if (tag == null || !tag.isInList)
            {
                subtitle.setVisibility(View.GONE);
            }
            else
            {
                subtitle.setTextColor(foregroundColor);
            }

            tag = feature.getDateTag();
            if (tag == null || !tag.isInList)
            {
                date.setVisibility(View.INVISIBLE);
            }
            else
            {
                date.setTextColor(foregroundColor);
            }

            tag = feature.getAuthorTag();
            if (tag == null || !tag.isInList)
            {
                author.setVisibility(View.INVISIBLE);
            }
            else
            {
                author.setTextColor(foregroundColor);
            }

            if (image != null)
            {
                image.setScaleType(feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP
                        : ImageView.ScaleType.FIT_CENTER);
                // Only rows without an overlay and with a non-square image get the fixed rectangle
                // width. For example, a small-image row with a rectangular image takes the width
                // read in FeedAdapter.
                if (overlay == null && !feature.isImageSquare())
                {
                    final ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                    layoutParams.width = rectImageWidth;
                    image.setLayoutParams(layoutParams);
                }
            }

            if (!isSingleViewMode && feature.hasFavorite())
            {
                favoriteButton.setColors(colors);
                favoriteButton.setOnClickListener(onClickListener);
            }
            else
            {
                favoriteButton.setVisibility(View.INVISIBLE);
            }
            favoriteButton.setFocusable(false);
            favoriteButton.setFocusableInTouchMode(false);

            if (!isSingleViewMode && feature.hasDownload())
            {
                hasDownloads = true;
                downloadButton.setColors(colors);
                downloadButton.setOnClickListener(onClickListener);
                downloadProgressController = new ProgressRingController(downloadProgressContainer,
                        R.id.feedItemDownloadProgress, R.id.feedItemDownloadProgressLabel, true);
                // Progress is on a 0 to 100 scale.
                downloadProgressController.setMax(100);
                downloadProgressController.setTextColor(foregroundColor);
                downloadProgressController.setProgressColors(colors.getButtonNormal(),
                        colors.getButtonDisabled());
                downloadProgressController.setOnClickListener(onProgressClickListener);
            }
            else
            {
                hasDownloads = false;
                downloadButton.setVisibility(View.INVISIBLE);
                downloadProgressController = null;
            }
            downloadButton.setFocusable(false);
            downloadButton.setFocusableInTouchMode(false);

            if (!isSingleViewMode && feature.hasShare())
            {
                shareButton.setColors(colors);
                shareButton.setOnClickListener(onClickListener);
            }
            else
            {
                shareButton.setVisibility(View.INVISIBLE);
            }
            shareButton.setFocusable(false);
            shareButton.setFocusableInTouchMode(false);
            // Stored last, so Holder.get returns this fully set-up instance for every later
            // binding of the view.
            view.setTag(this);
        }

        /**
         * The image and overlay are optional, because only the image layouts have them; every
         * other view is required and fails with a message naming its field.
         */
        public static void inject(Holder target, Object source)
        {
            final ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            target.image = (NetworkImageView) finder.findOptionalView(source, R.id.feedItemImage);
            target.downloadButton = (ColorableImageButton) finder.findRequiredView(source,
                    R.id.feedItemDownloadButton, "field 'downloadButton'");
            target.shareButton = (ColorableImageButton) finder.findRequiredView(source,
                    R.id.feedItemShareButton, "field 'shareButton'");
            target.overlay = (ImageView) finder.findOptionalView(source, R.id.feedItemOverlay);
            target.author = (TextView) finder.findRequiredView(source, R.id.feedItemAuthor, "field 'author'");
            target.date = (TextView) finder.findRequiredView(source, R.id.feedItemDate, "field 'date'");
            target.favoriteButton = (ColorableImageButton) finder.findRequiredView(source,
                    R.id.feedItemFavoriteButton, "field 'favoriteButton'");
            target.subtitle = (TextView) finder.findRequiredView(source, R.id.feedItemSubtitle, "field 'subtitle'");
            target.title = (TextView) finder.findRequiredView(source, R.id.feedItemTitle, "field 'title'");
            target.downloadProgressContainer = finder.findRequiredView(source,
                    R.id.feedItemDownloadProgressContainer, "field 'downloadProgressContainer'");
            target.featureTitle = (TextView) finder.findRequiredView(source, R.id.feedItemFeatureTitle,
                    "field 'featureTitle'");
        }
    }
}
