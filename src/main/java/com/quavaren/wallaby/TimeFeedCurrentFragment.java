/*
 * Shows whichever time-feed item is currently in effect and switches to the next item when its
 * start time arrives. The feed is loaded through Volley, and updateDisplay picks the last item
 * whose start time has passed and renders it into a layout chosen by the feature's image type. It
 * then posts a Handler callback for the next item's start, or for a feed reload once the last item
 * of a daily or weekly feed is reached. On its own the fragment returns its view. In a scroller it
 * wraps that view in a one-row adapter, hands the adapter to the ready listener after the first
 * response and returns no view. The lifecycle runs as follows: onAttach reads the arguments and
 * builds the date formats, onResume loads or refreshes, onPause cancels the timer, and onStop
 * cancels the request and unregisters the favorites receiver.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeFeedCurrentFragment extends Fragment
        implements View.OnClickListener,
        Response.ErrorListener,
        Response.Listener<List<TimeItem>>,
        ListFeatureInterface
{
    private static final String TAG =
            TimeFeedCurrentFragment.class.getSimpleName();

    private NetworkImageView _image;
    private TextView _title;
    private TextView _subtitle;
    private TextView _date;
    private ColorableImageButton _favoriteButton;
    private ColorableImageButton _shareButton;

    private TimeFeed _feature;
    private boolean _isInScroller;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    private Request<?> _feedRequest;
    private List<TimeItem> _items;
    private SimpleDateFormat _startTimeFormat;
    private SimpleDateFormat _dayFormat;
    private SimpleDateFormat _stopTimeFormat;
    private String _dateStringFormat;
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;
    /**
     * Identity of the item on screen; updateDisplay compares against it by reference to skip
     * re-rendering when the chosen item is unchanged.
     */
    private TimeItem _currentItem;
    private FavoriteManager _favoriteManager;
    private TimeFeedSingleAdapter _adapter;
    /**
     * Created with the fragment, so the update runnable is posted to the looper of the thread that
     * constructed it.
     */
    private Handler _handler = new Handler();
    /**
     * Set when the scheduled callback is meant to fetch fresh data instead of only advancing to
     * the next item; loadFeed clears it.
     */
    private boolean _reloadOnNextUpdate = false;

    /**
     * Keeps the favorite button in sync when favorites for this feature change elsewhere; the null
     * checks cover broadcasts arriving before any item is shown.
     */
    private BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (_currentItem != null &&
                    _favoriteButton != null &&
                    _favoriteManager != null)
            {
                _favoriteButton.setSelected(_favoriteManager.isFavorite(_currentItem));
            }
        }
    };

    /**
     * Runs at the next scheduled time, either reloading the feed after a daily or weekly wrap or
     * choosing the newly current item.
     */
    private Runnable _updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (_reloadOnNextUpdate)
            {
                loadFeed();
            }
            else
            {
                updateDisplay();
            }
        }
    };

    public static TimeFeedCurrentFragment newInstance(TimeFeed feature, boolean isInScroller)
    {
        TimeFeedCurrentFragment fragment = new TimeFeedCurrentFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement ShareProvider, VolleyProvider and
        // FeatureSupportInterface, or these casts throw.
        _shareProvider = (ShareProvider) context;
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;

        Bundle args = getArguments();
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");

        if (_feature == null)
        {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }

        // The favorite manager is keyed by the feature id, matching the broadcast action
        // registered in onStart.
        _favoriteManager = FavoriteManager.getInstance(context, _feature.getId(), true);

        // Runs here and not in the constructor because it calls getString, which needs the
        // attached context.
        initializeDateFormats();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;

        // Image type 0 or a missing image tag selects the no-image layout; type 1 selects the
        // left-image layout, and any other value selects the full-image layout.
        if (_feature.getImageType() == 0 || _feature.getImageTag() == null)
        {
            view = inflater.inflate(R.layout.time_no_image_list_item, container, false);
        }
        else
        {
            view = inflater.inflate(_feature.getImageType() == 1 ?
                    R.layout.time_left_image_list_item :
                    R.layout.time_full_image_list_item,
                    container, false);
        }

        // Optional views stay null when the chosen layout lacks them, which is why each one is
        // null-checked below, while both buttons are required.
        TimeFeedCurrentFragment.inject(this, view);
        // A new view starts blank, so the next update must populate it again.
        _currentItem = null;

        FeatureColors colors = _feature.getColors();
        int foreground = colors.getForeground();
        view.setBackgroundColor(colors.getBackground());
        if (_title != null)
        {
            _title.setTextColor(foreground);
        }

        if (_subtitle != null)
        {
            _subtitle.setTextColor(foreground);
        }

        if (_date != null)
        {
            _date.setTextColor(foreground);
        }

        if (_image != null)
        {
            _image.setScaleType(_feature.isImageScaleFill() ?
                    ImageView.ScaleType.CENTER_CROP :
                    ImageView.ScaleType.FIT_CENTER);
        }

        // Hidden buttons use INVISIBLE rather than GONE, so they still take their space in the
        // layout.
        if (_feature.hasFavorite())
        {
            _favoriteButton.setColors(colors);
            _favoriteButton.setOnClickListener(this);
        }
        else
        {
            _favoriteButton.setVisibility(View.INVISIBLE);
        }

        if (_feature.hasShare())
        {
            _shareButton.setColors(colors);
            _shareButton.setOnClickListener(this);
        }
        else
        {
            _shareButton.setVisibility(View.INVISIBLE);
        }

        // In a scroller, the adapter takes ownership of the view and the fragment returns null, so
        // the host list, not the fragment, displays the row.
        if (_isInScroller)
        {
            _adapter = new TimeFeedSingleAdapter(view);
            view = null;
        }

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (_feature.hasFavorite())
        {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    _favoritesChangedReceiver,
                    new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // An empty list, including the one substituted after a load error, triggers a fresh load
        // on every resume.
        if (_items == null || _items.size() == 0)
        {
            loadFeed();
        }
        else
        {
            updateDisplay();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the scheduled update so no display change or reload fires while the fragment is
        // not resumed.
        _handler.removeCallbacks(_updateRunnable);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Cancelling and clearing the request lets the next onResume start a new one through
        // loadFeed.
        if (_feedRequest != null)
        {
            _feedRequest.cancel();
            _feedRequest = null;
        }

        if (_feature.hasFavorite())
        {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_favoritesChangedReceiver);
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Both buttons act on the current item, so clicks before any item is chosen are ignored.
        if (_currentItem == null)
        {
            return;
        }
        if (id == R.id.timeItemFavoriteButton)
        {
            toggleFavorite(v);
        }
        else if (id == R.id.timeItemShareButton)
        {
            doShare();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        _feedRequest = null;
        // When the network fails but a cached copy exists, the cached list is shown as if it were
        // a normal response.
        if (error instanceof VolleyErrorWithCachedResponse)
        {
            VolleyErrorWithCachedResponse errorWithCache =
                    (VolleyErrorWithCachedResponse) error;
            try
            {
                //noinspection unchecked
                onResponse((List<TimeItem>) errorWithCache.response);
                return;
            }
            catch (ClassCastException e)
            {
                Log.e(TAG,
                        "Cached data was not of the correct type: " + e.getMessage(),
                        e);
                // A cached response that is not a list of items is treated as a plain failure,
                // with the wrapped cause logged instead.
                error = (VolleyError) error.getCause();
            }
        }
        Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        // Delivering an empty list still runs onResponse, so a waiting scroller is notified even
        // though nothing can be displayed.
        onResponse(new ArrayList<TimeItem>(0));
    }

    @Override
    public void onResponse(List<TimeItem> response)
    {
        _items = response;
        updateDisplay();

        // The ready listener fires only once, on the first response after it is set, because it is
        // cleared immediately afterwards.
        if (_isInScroller && _readyListener != null)
        {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
            _readyListener = null;
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener readyListener)
    {
        _readyListener = readyListener;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The adapter has at most one row, so the clicked row is always the current item, whatever
        // the position.
        if (!TextUtils.isEmpty(_currentItem.getLink()))
        {
            Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
            if (displayType == Feature.DetailDisplayType.EXTERNAL)
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(_currentItem.getLink()));
                if (i.resolveActivity(getActivity().getPackageManager()) != null)
                {
                    startActivity(i);
                }
                else
                {
                    AlertDialogFragment.newInstance(
                            R.string.feature_feed_no_activity, false).show(
                            getChildFragmentManager(), "alert");
                }
            }
            else
            {
                FeatureColors colors = _feature.getColors();
                _featureSupport.showFeatureContentFragment(
                        _feature,
                        displayType,
                        WebLinkFragment.newInstance(_currentItem.getLink(),
                                colors.getBackground(),
                                colors.getForeground()));
            }
        }
    }

    private void updateDisplay()
    {
        // Any pending callback is removed first so that at most one scheduled update exists at a
        // time.
        _handler.removeCallbacks(_updateRunnable);
        int itemCount = _items != null ? _items.size() : 0;
        if (itemCount != 0)
        {
            // Assumes items are sorted by start time; the loop keeps the last item whose start is
            // not after now. With starts at 9:00, 10:00 and 11:00 and now at 10:30, position ends
            // at 1. If now precedes every start, position stays 0 and the first item is shown.
            int position = 0;

            Date now = new Date();
            for (int i = 0; i < itemCount; i++)
            {
                Date startTime = _items.get(i).getStartTime();
                if (now.before(startTime))
                {
                    break;
                }
                position = i;
            }

            TimeItem newItem = _items.get(position);

            if (_currentItem != newItem)
            {
                _currentItem = newItem;

                if (_image != null)
                {
                    // An item without its own image falls back to the feature's default image.
                    String imageLink = TextUtils.isEmpty(_currentItem.getImageLink()) ?
                            _feature.getDefaultImage() : _currentItem.getImageLink();
                    _image.setImageUrl(imageLink, _volleyProvider.getImageLoader());
                }

                if (_title != null)
                {
                    boolean isHtml = _feature.getTitleTag().isHtml;
                    CharSequence title = isHtml ?
                            Html.fromHtml(_currentItem.getTitle()) :
                            _currentItem.getTitle();
                    _title.setText(title);
                }

                if (_subtitle != null)
                {
                    boolean isHtml = _feature.getSubtitleTag().isHtml;
                    CharSequence subtitle = isHtml ?
                            Html.fromHtml(_currentItem.getSubtitle()) :
                            _currentItem.getSubtitle();
                    _subtitle.setText(subtitle);
                }

                if (_date != null)
                {
                    Date date = _currentItem.getStartTime();
                    // The four branches mirror initializeDateFormats: the format string expects
                    // day, start and stop; day and start; start and stop; or, with no format
                    // string, only the start time.
                    if (_dayFormat != null)
                    {
                        if (_stopTimeFormat != null)
                        {
                            _date.setText(String.format(Locale.US,
                                    _dateStringFormat,
                                    _dayFormat.format(date),
                                    _startTimeFormat.format(date),
                                    _stopTimeFormat.format(_currentItem.getStopTime())));
                        }
                        else
                        {
                            _date.setText(String.format(Locale.US,
                                    _dateStringFormat,
                                    _dayFormat.format(date),
                                    _startTimeFormat.format(date)));
                        }
                    }
                    else
                    {
                        if (_stopTimeFormat != null)
                        {
                            _date.setText(String.format(Locale.US,
                                    _dateStringFormat,
                                    _startTimeFormat.format(date),
                                    _stopTimeFormat.format(_currentItem.getStopTime())));
                        }
                        else
                        {
                            _date.setText(_startTimeFormat.format(date));
                        }
                    }
                }

                if (_feature.hasFavorite())
                {
                    _favoriteButton.setSelected(_favoriteManager.isFavorite(_currentItem));
                }

                // Tells the host list that its single row has new content.
                if (_adapter != null)
                {
                    _adapter.notifyDataSetChanged();
                }
            }

            long delay = 0;
            // The next switch is timed for the following item's start; in the 10:30 example the
            // delay is 30 minutes.
            if (position + 1 < itemCount)
            {
                Date next = _items.get(position + 1).getStartTime();
                delay = next.getTime() - now.getTime();
            }
            else if(_feature.isDaily())
            {
                // No next item, but the data repeats daily, so reload the feed
                // when the first item starts again.
                Calendar runTime = Calendar.getInstance();
                // The repeat time is the first item's start plus one day, not the last item's end.
                // A first item at 06:00 today with now at 23:00 gives a delay of 7 hours, and a
                // reload then.
                runTime.setTime(_items.get(0).getStartTime());
                runTime.add(Calendar.DATE, 1); // move to tomorrow.
                delay = runTime.getTimeInMillis() - now.getTime();
                _reloadOnNextUpdate = true;
            }
            else if (_feature.isWeekly())
            {
                // No next item, but the data repeats weekly, so reload the feed
                // when the first item starts again.
                Calendar runTime = Calendar.getInstance();
                // The same as the daily case, but seven days after the first item's start.
                runTime.setTime(_items.get(0).getStartTime());
                runTime.add(Calendar.DATE, 7); // move to next week.
                delay = runTime.getTimeInMillis() - now.getTime();
                _reloadOnNextUpdate = true;
            }

            // A zero or negative delay schedules nothing, as for the last item of a feed that does
            // not repeat; the display then changes only when updateDisplay runs again, such as on
            // the next resume.
            if (delay > 0)
            {
                // Add a millisecond to ensure we're well past the next event.
                _handler.postDelayed(_updateRunnable, delay + 1);
            }
        }
    }

    private void toggleFavorite(View v)
    {
        // The button's selected state decides whether to add or remove, and the favorites
        // broadcast then syncs the button as well.
        if (v.isSelected())
        {
            _favoriteManager.removeFavorite(_currentItem);
            v.setSelected(false);
        }
        else
        {
            _favoriteManager.addFavorite(_currentItem);
            v.setSelected(true);
        }
    }

    private void doShare()
    {
        _shareProvider.shareItem(_currentItem);
    }

    private void loadFeed()
    {
        _reloadOnNextUpdate = false;
        // A new request is issued only when none is in flight, so repeated resumes or timer
        // reloads do not stack duplicate requests. This fragment is both the success and the error
        // listener.
        if (_feedRequest == null || _feedRequest.hasHadResponseDelivered())
        {
            _feedRequest = _feature.getFeedRequest(this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
        }
    }

    private void initializeDateFormats()
    {
        // The start format always exists, while the day and stop formats exist only when the
        // feature defines those tags. The format string is chosen to match the arguments passed in
        // updateDisplay, and it is null when only the start time is shown.
        _startTimeFormat = new SimpleDateFormat(
                _feature.getStartTag().outputFormat,
                Locale.getDefault());
        if (_feature.getDayTag() != null)
        {
            _dayFormat = new SimpleDateFormat(
                    _feature.getDayTag().outputFormat,
                    Locale.getDefault());
            if (_feature.getStopTag() != null)
            {
                _stopTimeFormat = new SimpleDateFormat(
                        _feature.getStopTag().outputFormat,
                        Locale.getDefault());
                _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_format);
            }
            else
            {
                _stopTimeFormat = null;
                _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_no_stop_format);
            }
        }
        else
        {
            _dayFormat = null;
            if (_feature.getStopTag() != null)
            {
                _stopTimeFormat = new SimpleDateFormat(
                        _feature.getStopTag().outputFormat,
                        Locale.getDefault());
                _dateStringFormat = getString(R.string.feature_time_feed_date_no_day_format);
            }
            else
            {
                _stopTimeFormat = null;
                _dateStringFormat = null;
            }
        }
    }


    /**
     * Binds this fragment's view fields from the inflated layout. Image, title, subtitle and date
     * may be absent, while the favorite and share buttons must exist in every layout used.
     */
    public static void inject(final TimeFeedCurrentFragment target, Object source)
    {
        target._image = (NetworkImageView)
                ButterKnife.Finder.VIEW.findOptionalView(source, R.id.timeItemImage);
        target._title = (TextView)
                ButterKnife.Finder.VIEW.findOptionalView(source, R.id.timeItemTitle);
        target._subtitle = (TextView)
                ButterKnife.Finder.VIEW.findOptionalView(source, R.id.timeItemSubtitle);
        target._date = (TextView)
                ButterKnife.Finder.VIEW.findOptionalView(source, R.id.timeItemDate);
        target._favoriteButton = (ColorableImageButton)
                ButterKnife.Finder.VIEW.findRequiredView(source, R.id.timeItemFavoriteButton, "field '_favoriteButton'");
        target._shareButton = (ColorableImageButton)
                ButterKnife.Finder.VIEW.findRequiredView(source, R.id.timeItemShareButton, "field '_shareButton'");
    }

    /**
     * Presents the fragment's single view as a list row for scroller hosts, reading the outer
     * fragment's items and current item directly.
     */
    private class TimeFeedSingleAdapter extends BaseAdapter implements DateAdapterInterface
    {
        private final View _view;

        public TimeFeedSingleAdapter(View view)
        {
            this._view = view;
        }

        @Override
        public int getCount()
        {
            // Reports one row once any items have loaded and none before, so an empty or failed
            // feed shows no row.
            return _items != null && _items.size() > 0 ? 1 : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return _currentItem;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Always returns the same view and ignores convertView, since there is only ever one
            // row.
            return _view;
        }

        @Override
        public Date getDateForItem(int position)
        {
            // Returns the epoch when no item is current yet, so callers always get a date.
            return _currentItem != null ? _currentItem.getStartTime() : new Date(0);
        }
    }
}
