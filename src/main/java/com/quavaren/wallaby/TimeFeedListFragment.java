/*
 * Shows a time-based feed of items with start and optional stop times as a list. It runs either as
 * a standalone screen with its own list, pull-to-refresh and an All/Favorites toggle, or headless
 * inside a scroller, where it only loads and sorts data and hands the adapter to a ready listener.
 * Data flows from update(), which either queues the feature's Volley request or reads favorites
 * from FavoriteManager, into onResponse(), which feeds TimeFeedAdapter.setData(); Volley errors
 * reach the same path with cached data or an empty list. The selected state of the All and
 * Favorites buttons decides which source update() uses and whether pull-to-refresh is enabled.
 * onAttach reads the arguments set by newInstance and requires the host activity to implement the
 * share, Volley and feature-support interfaces.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TimeFeed;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Acts as its own listener for pull-to-refresh, the row buttons and both Volley callbacks, so
 * every response and click lands in one of the methods below.
 */
public class TimeFeedListFragment extends ListWithProgressFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, Response.ErrorListener, Response.Listener<List<TimeItem>>, ListFeatureInterface {
    private static final String TAG = TimeFeedListFragment.class.getSimpleName();
    /**
     * Used only to post the one-time scroll to the current item after the adapter has been filled.
     */
    private final Handler _handler = new Handler();
    private boolean _isInScroller;
    private TimeFeed _feature;
    /**
     * Becomes true once the scroll to the current item has been scheduled; setData reads it to
     * decide whether to search for and scroll to that item, so the jump happens at most once per
     * fragment instance.
     */
    private boolean _didShowNow;
    private FavoriteManager _favoriteManager;
    private FeatureSupportInterface _featureSupport;
    private VolleyProvider _volleyProvider;
    /**
     * The feed request in flight, or the last one queued; cleared on error, on stop and when
     * switching to favorites. update() only queues a new request when this is null or has already
     * delivered, so repeated refreshes do not stack requests.
     */
    private Request<?> _feedRequest;
    /**
     * Set in onStop when a request was cancelled before any response arrived, so onStart can
     * reissue it without a progress indicator.
     */
    private boolean _reloadOnStart;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private TimeFeedAdapter _adapter;
    private Button _allButton;
    private Button _favoritesButton;
    private ShareProvider _shareProvider;

    private OnListFeatureReadyListener _readyListener;

    public TimeFeedListFragment() {
        super(R.layout.fragment_rss_feed);
    }

    /**
     * The argument keys here must match those read in onAttach, which throws if the feature is
     * missing.
     */
    public static TimeFeedListFragment newInstance(TimeFeed feature, boolean isInScroller) {
        TimeFeedListFragment fragment = new TimeFeedListFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException unless the host activity implements ShareProvider,
        // VolleyProvider and FeatureSupportInterface.
        _shareProvider = (ShareProvider) activity;
        _volleyProvider = (VolleyProvider) activity;
        _featureSupport = (FeatureSupportInterface) activity;
        Bundle args = getArguments();
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
        _favoriteManager = FavoriteManager.getInstance(activity, _feature.getId(), true);
        // Only display type 2 auto-scrolls to the current item, so every other type (and a list in
        // a scroller, which has no list view of its own) starts as if that scroll had already happened.
        _didShowNow = _isInScroller || _feature.getScheduleDisplayType() != 2; // display type 2 scrolls the list to the current item once loaded
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A scroller-hosted instance has no UI; it still reaches onActivityCreated, builds the
        // adapter and loads data, delivering it through the ready listener.
        if (_isInScroller) {
            return null;
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }
        TextView title = (TextView)view.findViewById(R.id.rssFeedTitle);
        View buttonContainer = view.findViewById(R.id.rssFeedButtonContainer);
        _allButton = (Button)view.findViewById(R.id.rssFeedAllButton);
        Button temp = (Button)view.findViewById(R.id.rssFeedButton2);
        Button favorites = (Button)view.findViewById(R.id.rssFeedButton3);
        FeatureColors colors = _feature.getColors();
        int nf = colors.getForeground();
        int nb = colors.getBackground();
        if (_feature.showTitle()) {
            title.setText(_feature.getName());
            title.setTextColor(nf);
        } else {
            title.setVisibility(View.GONE);
        }
        // All starts selected, so the first update() loads the network feed rather than favorites.
        _allButton.setSelected(true);
        if (_feature.hasFavorite()) {
            ColorStateList color = FeatureColors.createColorStateList(nf, nf, nb, nb);
            _allButton.setTextColor(color);
            //noinspection deprecation
            _allButton.getBackground().setColorFilter(nf, PorterDuff.Mode.MULTIPLY);
            _allButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShowAllClick();
                }
            });

            // With favorites enabled only two buttons are used: the first is All and the third is
            // relabelled as Favorites, while the middle one is hidden.
            temp.setVisibility(View.GONE);

            _favoritesButton = favorites;
            favorites.setTextColor(color);
            //noinspection deprecation
            favorites.getBackground().setColorFilter(nf, PorterDuff.Mode.MULTIPLY);
            favorites.setText(R.string.feature_feed_favorites);
            favorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking an already selected Favorites button does nothing, avoiding a
                    // redundant reload.
                    if (!v.isSelected()) {
                        showFavorites();
                    }
                }
            });
        } else {
            buttonContainer.setVisibility(View.GONE);
        }

        int imageType = _feature.getImageType();
        ListView listView = (ListView)view.findViewById(android.R.id.list);
        // Image type 2 gets no dividers; otherwise the divider is tinted with the foreground
        // colour and built with the LEFT image position when list rows show images.
        if (imageType == 2) {
            listView.setDividerHeight(0);
        } else {
            FeatureColors.ImagePosition position;
            if (imageType != 0 && _feature.getImageTag() != null && _feature.getImageTag().isInList) {
                position = FeatureColors.ImagePosition.LEFT;
            } else {
                position = FeatureColors.ImagePosition.NONE;
            }

            Resources res = getResources();
            Drawable d = FeatureColors.createDividerDrawable(res, nf, position);
            listView.setDivider(d);
            listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
        }

        // The whole fragment view is wrapped in a refresh layout whose scroll check is redirected
        // to the list, so a pull only triggers a refresh when the list is at its top.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(nb);
        _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(), colors.getButtonPressed(), nf);

        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter needs getActivity() and the parsed feature, so it is created here;
        // update(true) then hides the list behind the progress indicator until the first response.
        _adapter = new TimeFeedAdapter();
        setListAdapter(_adapter);
        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty), _feature.getColors().getForeground()));
        update(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Favorite changes made elsewhere for this feature id arrive as local broadcasts and
        // trigger a redraw of the visible rows.
        if (_feature.hasFavorite()) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_favoritesChangedReceiver,
                    new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }
        // Resumes a load that onStop cut short; the current list stays visible while it runs.
        if (_reloadOnStart) {
            _reloadOnStart = false;
            update(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_feedRequest != null) {
            // hasHadResponseDelivered is false when the request was still pending, so only an
            // interrupted load is retried on the next start.
            _reloadOnStart = !_feedRequest.hasHadResponseDelivered();
            _feedRequest.cancel();
            _feedRequest = null;
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_favoritesChangedReceiver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        TimeItem item = _adapter.getItem(position);
        // Rows without a link do nothing; an EXTERNAL feature opens the link in another app, and
        // any other display type asks the host to show it in a WebLinkFragment coloured like the
        // feature.
        if (!TextUtils.isEmpty(item.getLink())) {
            Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
            if (displayType == Feature.DetailDisplayType.EXTERNAL) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
                // resolveActivity returns null when no installed app handles the URI, in which
                // case an alert is shown instead of calling startActivity.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false).show(getChildFragmentManager(), "alert");
                }
            } else {
                FeatureColors colors = _feature.getColors();
                _featureSupport.showFeatureContentFragment(_feature, displayType,
                        WebLinkFragment.newInstance(item.getLink(), colors.getBackground(), colors.getForeground()));
            }
        }
    }

    @Override
    public void onRefresh() {
        update(false);
    }

    @Override
    public void onClick(View view) {
        // Only the row favorite and share buttons are routed here; Holder attaches this fragment
        // as their listener and getView stores the row's TimeItem in each button's tag.
        switch (view.getId()) {
            case R.id.timeItemFavoriteButton:
                toggleFavorite(view);
                break;
            case R.id.timeItemShareButton:
                doShare((TimeItem)view.getTag());
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Cleared first so the next update() may queue a fresh request.
        _feedRequest = null;
        // When the network fails but a cached copy exists, the cached list is shown as if it were
        // a normal response.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse errorWithCache = (VolleyErrorWithCachedResponse)error;
            try {
                @SuppressWarnings("unchecked")
                List<TimeItem> items = (List<TimeItem>)errorWithCache.response;
                onResponse(items);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of the correct type: " + e.getMessage(), e);
                error = (VolleyError)errorWithCache.getCause();
            }
        }
        Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        // Falling back to an empty list still runs onResponse, which stops the refresh spinner and
        // shows the now empty list.
        onResponse(new ArrayList<TimeItem>(0));
    }

    @Override
    public void onResponse(List<TimeItem> response) {
        // Scroller consumers get the items in the reverse of TimeItem's natural ordering; the
        // standalone list keeps the order received.
        if (_isInScroller) {
            Collections.sort(response, Collections.<TimeItem>reverseOrder());
        }
        _adapter.setData(response);
        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            // Pull-to-refresh is only enabled on the All tab, since the favorites list is read
            // locally.
            _swipeRefreshLayout.setEnabled(_allButton.isSelected());

            // The list should now be shown.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        } else if (_readyListener != null) {
            // In a scroller the adapter itself, which also answers date lookups, is handed over
            // when data is ready; each later response calls the listener again.
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    public void onShowAllClick() {
        // An already selected All does nothing. Otherwise update(true) queues a new request, since
        // showFavorites cleared any earlier one.
        if (!_allButton.isSelected()) {
            _allButton.setSelected(true);
            _favoritesButton.setSelected(false);
            update(true);
        }
    }

    private void toggleFavorite(View favoriteButton) {
        // The button's selected state mirrors whether the tagged item is a favorite, as set in
        // getView.
        if (favoriteButton.isSelected()) {
            _favoriteManager.removeFavorite((TimeItem) favoriteButton.getTag());
            favoriteButton.setSelected(false);
            // On the Favorites tab a removed item must leave the list, so favorites are re-read;
            // adding needs no reload here.
            if (!_isInScroller && _favoritesButton.isSelected()) {
                update(false);
            }
        } else {
            _favoriteManager.addFavorite((TimeItem) favoriteButton.getTag());
            favoriteButton.setSelected(true);
        }
    }

    private void doShare(TimeItem rssItem) {
        _shareProvider.shareItem(rssItem);
    }

    private void showFavorites() {
        // Cancelling the pending feed request keeps a late network response from replacing the
        // favorites list.
        if (_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
        }
        _favoritesButton.setSelected(true);
        _allButton.setSelected(false);
        update(true);
    }

    /**
     * showProgress hides the list behind the progress indicator and disables pull-to-refresh until
     * onResponse re-enables them; refreshes from a pull or from onStart pass false to keep the
     * list visible.
     */
    private void update(boolean showProgress) {
        // In a scroller there is no list view or refresh layout to show progress on.
        if (!_isInScroller && showProgress) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }
        // The selected tab picks the source: the network feed for All (and always in a scroller),
        // or the stored favorites, which are delivered synchronously through onResponse.
        if (_isInScroller || _allButton.isSelected()) {
            if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
                _feedRequest = _feature.getFeedRequest(this, this);
                _volleyProvider.getRequestQueue().add(_feedRequest);
            }
        } else if (_favoritesButton.isSelected()) {
            onResponse(_favoriteManager.getTimeFavorites());
        }
    }

    /**
     * Returns whether the list is scrolled away from its top. Before API 14 it checks whether the
     * first visible row is past position 0 or the first child sits above the top padding; an empty
     * list counts as at the top.
     */
    private static boolean canListViewScrollUp(ListView list) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return ViewCompat.canScrollVertically(list, -1);
        } else {
            return list.getChildCount() > 0 &&
                    (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < list.getPaddingTop());
        }
    }

    /**
     * Only notifies the adapter so getView re-reads favorite state; it is ignored before the
     * adapter exists.
     */
    private BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Holds the displayed rows, with optional day header rows inserted into the same list, and
     * formats each row using formats chosen once in the constructor.
     */
    private class TimeFeedAdapter extends ArrayAdapter<TimeItem> implements DateAdapterInterface {
        /**
         * Adapter positions of day header rows. Each header is the first TimeItem of its day added
         * a second time, so header and item share the same object and getItemViewType tells them
         * apart.
         */
        private final TreeSet<Integer> _headers = new TreeSet<>();

        private final LayoutInflater _inflater =
                (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private final int _layoutResourceId;
        private final boolean _loadImages;
        private final int _rectImageWidth;
        private final String _defaultImageLink;

        private final SimpleDateFormat _startTimeFormat;
        private final boolean _showDayHeaders;
        private final SimpleDateFormat _dayHeaderFormat;
        private final SimpleDateFormat _dayFormat;
        private final SimpleDateFormat _stopTimeFormat;
        private final String _dateStringFormat;
        private final boolean _isTitleHtml;
        private final boolean _isSubtitleHtml;

        public TimeFeedAdapter() {
            super(getActivity(), 0);

            // Images load only when the feature has an image type and its image tag is marked for
            // the list; type 1 uses the left-image layout and any other non-zero type the
            // full-image layout.
            if (_feature.getImageType() != 0 &&
                    _feature.getImageTag() != null && _feature.getImageTag().isInList) {
                _layoutResourceId = _feature.getImageType() == 1
                        ? R.layout.time_left_image_list_item : R.layout.time_full_image_list_item;
                _loadImages = true;
                _rectImageWidth = getResources().getDimensionPixelSize(
                        R.dimen.feature_time_feed_image_rect_width);
            } else {
                _layoutResourceId = R.layout.time_no_image_list_item;
                _loadImages = false;
                _rectImageWidth = 0;
            }

            _defaultImageLink = _feature.getDefaultImage();

            // The start format is always needed. With day headers on, the day tag formats only the
            // header; with them off, it is prefixed to each row's date text.
            _startTimeFormat = new SimpleDateFormat(_feature.getStartTag().outputFormat, Locale.getDefault());
            _showDayHeaders = _feature.showDays();
            if (_showDayHeaders && _feature.getDayTag() != null) {
                _dayHeaderFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());
            } else {
                _dayHeaderFormat = null;
            }
            // The branches pick _dateStringFormat to match the argument count used in getView:
            // day, start and stop; day and start; start and stop; or no format string when only
            // the start time is shown.
            if (!_showDayHeaders && _feature.getDayTag() != null) {
                _dayFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());
                if (_feature.getStopTag() != null) {
                    _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
                    _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_format);
                } else {
                    _stopTimeFormat = null;
                    _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_no_stop_format);
                }
            } else {
                _dayFormat = null;
                if (_feature.getStopTag() != null) {
                    _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
                    _dateStringFormat = getString(R.string.feature_time_feed_date_no_day_format);
                } else {
                    _stopTimeFormat = null;
                    _dateStringFormat = null;
                }
            }
            _isTitleHtml = _feature.getTitleTag().isHtml;
            _isSubtitleHtml = _feature.getSubtitleTag().isHtml;
        }

        /**
         * Replaces all rows and header positions. For day headers or a pending first scroll it
         * also finds closestIndex, the last item in list order that has started by now or whose
         * predecessor has already stopped, as an adapter position.
         */
        public void setData(List<TimeItem> data) {
            clear();
            _headers.clear();
            if (data != null) {
                // find the event running now
                int closestIndex = 0;
                Date lastStop = null;
                Date now = new Date();
                // With two items on day A and one on day B, headers land at positions 0 and 3 and
                // items at 1, 2 and 4, because each header shifts all later items by one.
                if (_showDayHeaders) {
                    // Adjust position index to account for headers
                    int headers = 0;
                    String headerTitle = "";
                    int s = data.size();
                    for (int i = 0; i < s; i++) {
                        TimeItem item = data.get(i);
                        String itemDay = _dayHeaderFormat.format(item.getStartTime());
                        if (!headerTitle.equals(itemDay)) {
                            headerTitle = itemDay;
                            _headers.add(i + headers);
                            add(item); // add header
                            headers++;
                        }
                        // Using i + headers after the increment points at the item row, never its
                        // header. For starts 9:00, 10:00 and 11:00, with the second ending at
                        // 11:00 and now 10:30, items 0 and 1 qualify, so the target is item 1.
                        if (!now.before(item.getStartTime()) || (lastStop != null && !now.before(lastStop))) {
                            closestIndex = i + headers;
                        }
                        lastStop = item.getStopTime();
                        add(item);
                    }
                } else if (!_didShowNow) {
                    int s = data.size();
                    for (int i = 0; i < s; i++) {
                        TimeItem item = data.get(i);
                        if (!now.before(item.getStartTime()) || (lastStop != null && !now.before(lastStop))) {
                            closestIndex = i;
                        }
                        lastStop = item.getStopTime();
                        add(item);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    addAll(data);
                } else {
                    for (TimeItem item : data) {
                        add(item);
                    }
                }

                // The scroll is posted rather than run directly, so it happens after setData
                // returns and the list has been notified of the new rows.
                if (!_didShowNow) {
                    _didShowNow = true;
                    final int position = closestIndex;
                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                getListView().smoothScrollToPositionFromTop(position, 0);
                            } else {
                                getListView().smoothScrollToPosition(position);
                            }
                        }
                    }, 10);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // 1 marks a header row and 0 a normal item row.
            return _headers.contains(position) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycled header views from being reused as item rows, and the
            // reverse.
            return _showDayHeaders ? 2 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Header views are plain TextViews; their colour is set only when inflated because
            // recycled headers keep it.
            if (_showDayHeaders && getItemViewType(position) == 1) {
                if (convertView == null) {
                    view = _inflater.inflate(R.layout.time_header_list_item, parent, false);
                    ((TextView)view).setTextColor(_feature.getColors().getForeground());
                } else {
                    view = convertView;
                }
                TimeItem item = getItem(position);
                ((TextView) view).setText(_dayHeaderFormat.format(item.getStartTime()));
            } else {
                if (convertView == null) {
                    view = _inflater.inflate(_layoutResourceId, parent, false);
                } else {
                    view = convertView;
                }
                // The holder is built and cached in the view's tag on first use, so colours,
                // listeners and button visibility are set once per inflated row.
                Holder holder = Holder.get(view, _feature, _rectImageWidth, TimeFeedListFragment.this);
                TimeItem item = getItem(position);
                if (_loadImages && holder.image != null) {
                    // Items without their own image fall back to the feature's default image.
                    holder.image.setImageUrl(TextUtils.isEmpty(item.getImageLink()) ?
                            _defaultImageLink : item.getImageLink(), _volleyProvider.getImageLoader());
                }
                if (holder.title != null) {
                    holder.title.setText(_isTitleHtml ? Html.fromHtml(item.getTitle()) : item.getTitle());
                }
                if (holder.subtitle != null) {
                    holder.subtitle.setText(_isSubtitleHtml ? Html.fromHtml(item.getSubtitle()) : item.getSubtitle());
                }
                // Follows the four cases prepared in the constructor; String.format uses Locale.US
                // while each time is formatted with the default locale.
                if (holder.date != null) {
                    Date startTime = item.getStartTime();
                    if (_dayFormat != null) {
                        if (_stopTimeFormat != null) {
                            holder.date.setText(String.format(Locale.US, _dateStringFormat,
                                    _dayFormat.format(startTime),
                                    _startTimeFormat.format(startTime), _stopTimeFormat.format(item.getStopTime())));
                        } else {
                            holder.date.setText(String.format(Locale.US, _dateStringFormat,
                                    _dayFormat.format(startTime),
                                    _startTimeFormat.format(startTime)));
                        }
                    } else {
                        if (_stopTimeFormat != null) {
                            holder.date.setText(String.format(Locale.US, _dateStringFormat,
                                    _startTimeFormat.format(startTime),
                                    _stopTimeFormat.format(item.getStopTime())));
                        } else {
                            holder.date.setText(_startTimeFormat.format(startTime));
                        }
                    }
                }
                // Hidden buttons get no tag; visible ones get the current item so onClick acts on
                // this row even after the view is recycled.
                if (holder.favoriteButton.getVisibility() == View.VISIBLE) {
                    holder.favoriteButton.setTag(item);
                    holder.favoriteButton.setSelected(_favoriteManager.isFavorite(item));
                }
                if (holder.shareButton.getVisibility() == View.VISIBLE) {
                    holder.shareButton.setTag(item);
                }
            }
            return view;
        }

        @Override
        public Date getDateForItem(int position) {
            // Headers and items both map to the start time of their TimeItem.
            return getItem(position).getStartTime();
        }
    }

    /**
     * Row view cache; image, title, subtitle and date may be null when a layout lacks them.
     */
    private static class Holder {
        NetworkImageView image;
        TextView title;
        TextView subtitle;
        TextView date;
        ColorableImageButton favoriteButton;
        ColorableImageButton shareButton;

        /**
         * Returns the cached holder when the view was already set up, otherwise builds one, which
         * tags the view.
         */
        public static Holder get(View view, TimeFeed feature, int rectImageWidth, View.OnClickListener listener) {
            if (view.getTag() instanceof Holder) {
                return (Holder) view.getTag();
            } else {
                return new Holder(view, feature, rectImageWidth, listener);
            }
        }

        private Holder(View view, TimeFeed feature, int rectImageWidth, View.OnClickListener listener) {
            inject(this, view);

            FeatureColors colors = feature.getColors();
            int textColor = colors.getForeground();
            if (title != null) {
                title.setTextColor(textColor);
            }
            if (subtitle != null) {
                subtitle.setTextColor(textColor);
            }
            if (date != null) {
                date.setTextColor(textColor);
            }
            if (image != null) {
                image.setScaleType(feature.isImageScaleFill() ?
                        ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                // Non-square images are forced to the rectangular width read in the adapter
                // constructor.
                if (!feature.isImageSquare()) {
                    ViewGroup.LayoutParams params = image.getLayoutParams();
                    params.width = rectImageWidth;
                    image.setLayoutParams(params);
                }
            }

            if (feature.hasFavorite()) {
                favoriteButton.setColors(colors);
                favoriteButton.setOnClickListener(listener);
            } else {
                // INVISIBLE keeps the button's space in the row, so the layout is the same whether
                // or not the feature allows favorites.
                favoriteButton.setVisibility(View.INVISIBLE);
            }
            // Focusable children inside a ListView row stop the row itself from receiving item
            // clicks, so the buttons are made non-focusable to keep onListItemClick working.
            favoriteButton.setFocusable(false);
            favoriteButton.setFocusableInTouchMode(false);

            if (feature.hasShare()) {
                shareButton.setColors(colors);
                shareButton.setOnClickListener(listener);
            } else {
                shareButton.setVisibility(View.INVISIBLE);
            }
            shareButton.setFocusable(false);
            shareButton.setFocusableInTouchMode(false);

            // Tagging last means no holder is cached if inject throws for a missing required
            // button.
            view.setTag(this);
        }

        // image, title, subtitle and date are optional in the item layouts; the buttons are required
        public static void inject(Holder target, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            target.image = (NetworkImageView) finder.findOptionalView(source, R.id.timeItemImage);
            target.title = (TextView) finder.findOptionalView(source, R.id.timeItemTitle);
            target.subtitle = (TextView) finder.findOptionalView(source, R.id.timeItemSubtitle);
            target.date = (TextView) finder.findOptionalView(source, R.id.timeItemDate);
            target.favoriteButton = (ColorableImageButton) finder.findRequiredView(source,
                    R.id.timeItemFavoriteButton, "field 'favoriteButton'");
            target.shareButton = (ColorableImageButton) finder.findRequiredView(source,
                    R.id.timeItemShareButton, "field 'shareButton'");
        }
    }

    /**
     * Swipe layout that asks the fragment's list, not its direct child, whether it can scroll up.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            final ListView list = getListView();
            // When the list is not visible this returns false, leaving the pull gesture to the
            // refresh layout.
            return list.getVisibility() == View.VISIBLE && canListViewScrollUp(list);
        }
    }
}
