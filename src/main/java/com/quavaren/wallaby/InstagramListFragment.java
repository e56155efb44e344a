/*
 * Lists an Instagram feature's posts as full-width square image cards, each with the user's
 * avatar, name, age of the post and caption. In standalone mode the list is wrapped in a
 * swipe-to-refresh layout tinted with the feature's colors. In scroller mode no view is built, and
 * each finished load hands the adapter to an OnListFeatureReadyListener. update() sends the
 * feature's request through the host's Volley queue. Both success and error land in onResponse,
 * which refills the adapter and clears the loading state. _loading and _request track an in-flight
 * load: onStop cancels it, and onStart reissues it if no response arrived.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.CircleNetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.InstagramItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Instagram;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * {@link ListWithProgressFragment} subclass to show an {@link com.quavaren.wallaby.feature.Instagram}
 * feature
 */
public class InstagramListFragment extends ListWithProgressFragment implements SwipeRefreshLayout.OnRefreshListener,
        Response.ErrorListener, Response.Listener<List<InstagramItem>>, ListFeatureInterface {
    private static final String TAG = InstagramListFragment.class.getSimpleName();
    private static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    /**
     * When true, onCreateView returns no view and results go to the ready listener.
     */
    private static final String ARG_IS_IN_SCROLLER = "com.quavaren.wallaby.IS_IN_SCROLLER";

    // Date formatting
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * Both formatters are captured with the default locale at class load. They are used only
     * through getAgeString, which getView calls.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", DEFAULT_LOCALE);
    private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", DEFAULT_LOCALE);

    private Instagram _feature;
    private OnListFeatureReadyListener _readyListener;
    private boolean _isInScroller;
    private InstagramAdapter _adapter;
    private VolleyProvider _volleyProvider;
    private SwipeRefreshLayout _swipeRefreshLayout;
    /**
     * Created lazily by update and kept after a response, so later refreshes reuse the same
     * request object.
     */
    private Instagram.InstagramRequest _request;
    /**
     * True from update until onResponse; it survives onStop so onStart knows a load is still owed.
     */
    private boolean _loading;

    /**
     * Arguments go through a Bundle so the framework can recreate the fragment with the same
     * feature and mode.
     */
    public static InstagramListFragment newInstance(Instagram feature, boolean isInScroller) {
        InstagramListFragment fragment = new InstagramListFragment();
        Bundle args = new Bundle(2);
        args.putParcelable(ARG_FEATURE, feature);
        args.putBoolean(ARG_IS_IN_SCROLLER, isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    public InstagramListFragment() {
        // Required empty public constructor
        super(R.layout.fragment_instagram_list);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement VolleyProvider; otherwise this cast throws
        // ClassCastException.
        _volleyProvider = (VolleyProvider) context;

        Bundle args = getArguments();
        // Arguments are read here so _isInScroller and _feature are ready before onCreateView.
        _isInScroller = args.getBoolean(ARG_IS_IN_SCROLLER);
        _feature = args.getParcelable(ARG_FEATURE);
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument " + ARG_FEATURE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        // In scroller mode view stays null and the fragment has no UI of its own.
        if (!_isInScroller) {
            view = super.onCreateView(inflater, container, savedInstanceState);

            if (view != null) {
                // Consume touch events so they don't pass through to views underneath
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Every event is consumed. performClick runs on ACTION_UP so click
                        // handling and accessibility still see a click.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            v.performClick();
                        }
                        return true;
                    }
                });

                FeatureColors colors = _feature.getColors();
                int textColor = colors.getForeground();

                // Set the list title
                TextView title = (TextView) view.findViewById(R.id.instagramTitle);
                if (_feature.showTitle()) {
                    title.setText(_feature.getName());
                    title.setTextColor(textColor);
                } else {
                    title.setVisibility(View.GONE);
                }

                // Disable divider since we're not using it
                ((ListView) view.findViewById(android.R.id.list)).setDividerHeight(0);

                // Wrap the ListFragment's view with the SwipeRefreshLayout
                _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
                // The list fragment's view becomes the refresh layout's only child, filling it.
                _swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                _swipeRefreshLayout.setOnRefreshListener(this);

                // Set colors
                _swipeRefreshLayout.setBackgroundColor(colors.getBackground());
                // The spinner cycles through these four feature colors.
                _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(),
                        colors.getButtonPressed(), textColor);

                // Returning the wrapper makes the refresh layout the fragment's root view.
                view = _swipeRefreshLayout;
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onAttach because its constructor reads the activity's window
        // and inflater.
        _adapter = new InstagramAdapter();

        setListAdapter(_adapter);
        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty), _feature.getColors().getForeground()));

        // The first load shows the progress view, unlike swipe refreshes.
        update(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reissue a load that was cancelled by onStop before its response arrived.
        if (_loading && _request == null) {
            update(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling drops the pending callback; nulling the field lets onStart tell a cancelled
        // load from a finished one.
        if (_request != null) {
            _request.cancel();
            _request = null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Uri uri = Uri.parse(_adapter.getItem(position).getLink());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The resolveActivity check avoids ActivityNotFoundException when no app handles the
        // post's link.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), R.string.feature_feed_no_activity, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRefresh() {
        // Passes false because SwipeRefreshLayout already shows its own spinner, so the list stays
        // visible.
        update(false);
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading Instagram items: " + error.getMessage(), error);
        // Errors are treated as an empty result: the adapter is cleared and the empty text shows.
        onResponse(null);
    }

    @Override
    public void onResponse(List<InstagramItem> response) {
        _loading = false;
        _adapter.setData(response);

        if (!_isInScroller) {
            // Stops the spinner and re-enables swiping, which update(true) disables during the
            // first load.
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);

            // Animates the list in only when the fragment is on screen.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        } else if (_readyListener != null) {
            // Called after every load, including failed ones, which pass an empty adapter.
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    private void update(boolean showProgress) {
        // Only the standalone first load swaps the list for the progress view; refreshes and
        // scroller mode skip this.
        if (!_isInScroller && showProgress) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            // Swiping is disabled so a pull can't start a second load while the initial one is
            // showing progress.
            _swipeRefreshLayout.setEnabled(false);
        }

        _loading = true;
        if (_request == null) {
            _request = _feature.getInstagramRequest();
        }

        // This fragment is both the success and the error listener.
        _request.add(_volleyProvider.getRequestQueue(), this, this);
    }

    /**
     * Builds a compact age label. Example: 90 s gives 90000 ms, which is under 3600000, so the
     * label is "1m". After 24 hours it shows "d MMM", adding " yy" only when the year differs from
     * the current one.
     */
    private static String getAgeString(Date time) {
        long ageMillis = System.currentTimeMillis() - time.getTime();

        if (ageMillis < 60000) {
            return String.format(DEFAULT_LOCALE, "%ds", ageMillis / 1000);
        } else if (ageMillis < 3600000) {
            return String.format(DEFAULT_LOCALE, "%dm", ageMillis / 60000);
        } else if (ageMillis < 86400000) {
            return String.format(DEFAULT_LOCALE, "%dh", ageMillis / 3600000);
        } else {
            String year = YEAR_FORMAT.format(time);
            String date = DATE_FORMAT.format(time);
            return year.equals(YEAR_FORMAT.format(new Date())) ? date : (date + ' ' + year);
        }
    }

    /**
     * Caches a row's child views in the row's tag, so colors and image height are applied once per
     * inflated row, not on every bind.
     */
    private static class Holder {
        NetworkImageView image;
        CircleNetworkImageView userImage;
        TextView userName;
        TextView date;
        TextView caption;

        public static Holder get(View view, Instagram feature, int imageHeight) {
            Object tag = view.getTag();
            // Recycled rows already carry their Holder in the tag.
            if (tag instanceof Holder) {
                return (Holder) tag;
            } else {
                return new Holder(view, feature, imageHeight);
            }
        }

        private Holder(View view, Instagram feature, int imageHeight) {
            image = (NetworkImageView) view.findViewById(R.id.instagramImage);
            userImage = (CircleNetworkImageView) view.findViewById(R.id.instagramUserImage);
            userName = (TextView) view.findViewById(R.id.instagramUserName);
            date = (TextView) view.findViewById(R.id.instagramDate);
            caption = (TextView) view.findViewById(R.id.instagramCaption);

            FeatureColors colors = feature.getColors();
            int textColor = colors.getForeground();

            view.findViewById(R.id.instagramOverlay).getBackground().setColorFilter(
                    colors.getBackground(), PorterDuff.Mode.MULTIPLY);

            ViewGroup.LayoutParams params = image.getLayoutParams();
            // imageHeight is the screen width, so each post image is drawn square at full width.
            params.height = imageHeight;
            image.setLayoutParams(params);

            userImage.setBorderColor(textColor);
            userName.setTextColor(textColor);
            date.setTextColor(textColor);
            caption.setTextColor(textColor);

            view.setTag(this);
        }
    }

    private class InstagramAdapter extends ArrayAdapter<InstagramItem> implements DateAdapterInterface {
        private final LayoutInflater _inflater;
        private final int _imageHeight;

        public InstagramAdapter() {
            super(getActivity(), 0);
            _inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Screen width in pixels, reused as the image height for every row.
            _imageHeight = metrics.widthPixels;
        }

        public void setData(List<InstagramItem> data) {
            // Clearing first means a null list, such as after an error, leaves the adapter empty.
            clear();

            if (data != null) {
                // addAll exists only from API 11, so older devices add items one by one.
                if (Build.VERSION.SDK_INT >= 11) {
                    // Much simpler if API >= 11
                    addAll(data);
                } else {
                    for (InstagramItem item : data) {
                        add(item);
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when there is no recycled view; Holder.get then binds to the
            // cached children.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.instagram_list_item, parent, false);
            }

            Holder holder = Holder.get(convertView, _feature, _imageHeight);
            InstagramItem item = getItem(position);

            holder.image.setImageUrl(item.getImageLink(), _volleyProvider.getImageLoader());
            holder.userImage.setImageUrl(item.getUserImageLink(), _volleyProvider.getImageLoader());
            holder.userName.setText(item.getUserName());
            holder.date.setText(getAgeString(item.getDate()));
            holder.caption.setText(item.getCaption());

            return convertView;
        }

        @Override
        public Date getDateForItem(int position) {
            return getItem(position).getDate();
        }
    }

    /**
     * Lets the pull gesture start only when the list can't scroll further up, since the list sits
     * deeper than the refresh layout's direct child.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            ListView listView = getListView();
            // A hidden list, while progress or the empty text shows, counts as not scrollable, so
            // pulling to refresh still works.
            return listView.getVisibility() == View.VISIBLE && canListViewScrollUp(listView);
        }
    }

    private static boolean canListViewScrollUp(ListView listView) {
        // Pre-ICS there's no canScrollVertically. The list can scroll up if its first child isn't
        // item 0 or that child's top sits above the top padding.
        if (Build.VERSION.SDK_INT >= 14) {
            // For ICS and above we can call canScrollVertically() to determine this
            return ViewCompat.canScrollVertically(listView, -1);
        } else {
            // Pre-ICS we need to manually check the first visible item and the top position
            return listView.getChildCount() > 0 &&
                    (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0)
                            .getTop() < listView.getPaddingTop());
        }
    }
}
