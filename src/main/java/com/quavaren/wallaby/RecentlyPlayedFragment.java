/*
 * Shows a stream's recently played songs as a colored list, loaded from SongManager's playlist for
 * the feature's stream id and cut to the feature's limit. onAttach reads the feature and scroller
 * flag from the arguments and takes sharing and image loading from the host context.
 * onActivityCreated builds the adapter, and a receiver registered from onResume to onPause reloads
 * or redraws rows when playlist or favorite broadcasts arrive. Each row's Holder colors or hides
 * its widgets according to the feature's flags and sends button clicks to onClick, which reads the
 * Song from the clicked view's tag.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.Song;
import com.quavaren.media.SongManager;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RecentlyPlayed;
import com.talvetix.app.ListWithProgressFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * In scroller mode the fragment returns no view of its own and instead hands its adapter to the
 * ready listener, so the host shows the rows.
 */
public class RecentlyPlayedFragment extends ListWithProgressFragment implements View.OnClickListener, ListFeatureInterface {
    private static final String TAG = RecentlyPlayedFragment.class.getSimpleName();
    /**
     * Read once when the class loads, so a later locale change is not seen by the formatters below
     * or by the share text.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * Day and short month name; getAgeString adds the two-digit YEAR_FORMAT only when the played
     * year differs from the current one.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", DEFAULT_LOCALE);
    private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", DEFAULT_LOCALE);

    private boolean _isInScroller;
    private RecentlyPlayed _feature;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private SongManager _songManager;
    private SongAdapter _adapter;
    /**
     * Only read in onActivityCreated, so setOnListFeatureReadyListener must be called before that
     * point to have any effect.
     */
    private OnListFeatureReadyListener _readyListener;

    /**
     * The two argument keys written here are the ones onAttach reads back.
     */
    public static RecentlyPlayedFragment newInstance(RecentlyPlayed feature, boolean isInScroller) {
        RecentlyPlayedFragment fragment = new RecentlyPlayedFragment();
        Bundle arguments = new Bundle(2);
        arguments.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        arguments.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(arguments);
        return fragment;
    }

    public RecentlyPlayedFragment() {
        super(R.layout.fragment_recently_played);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement both interfaces; the rethrown exception names the context so the
        // failing host is easy to identify.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + ShareProvider.class.getSimpleName() + " and "
                    + VolleyProvider.class.getSimpleName());
        }

        // Expects arguments written by newInstance; getArguments is used without a null check.
        Bundle arguments = getArguments();
        _isInScroller = arguments.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = arguments.getParcelable("com.quavaren.wallaby.FEATURE");
        _songManager = SongManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        // In scroller mode no view is created at all, and the colors, divider and title below are
        // skipped.
        if (_isInScroller) {
            root = null;
        } else {
            root = super.onCreateView(inflater, container, savedInstanceState);
            if (root == null) {
                root = null;
            } else {
                // Returning true consumes every touch so it cannot reach views underneath the
                // list; ACTION_UP still calls performClick so the view reports a click.
                root.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                    v.performClick();
                                }
                                return true;
                            }
                        }
                );
                FeatureColors colors = _feature.getColors();
                final int foreColor = colors.getForeground();
                root.setBackgroundColor(colors.getBackground());

                final Resources res = getResources();
                ListView list = (ListView) root.findViewById(android.R.id.list);
                // The divider is drawn in the foreground color, and its shape depends on whether
                // rows start with an image (LEFT) or not (NONE).
                Drawable divider = FeatureColors.createDividerDrawable(
                        res,
                        foreColor,
                        _feature.hasImage() ?
                                FeatureColors.ImagePosition.LEFT :
                                FeatureColors.ImagePosition.NONE);

                list.setDivider(divider);
                list.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));

                TextView title = (TextView) root.findViewById(R.id.recentlyPlayedTitle);
                if (_feature.showTitle()) {
                    title.setTextColor(foreColor);
                    title.setText(_feature.getName());
                } else {
                    title.setVisibility(View.GONE);
                }
            }
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onAttach because SongAdapter's field initializers call
        // getActivity() and read _feature.
        _adapter = new SongAdapter();
        _adapter.setData(_songManager.getPlaylist(_feature.getStreamId()));
        setListAdapter(_adapter);
        // The ready callback fires only in scroller mode, where the host displays the adapter's
        // rows itself.
        if(_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(getActivity());

        IntentFilter filter = new IntentFilter("com.quavaren.media.ACTION_PLAYLIST_CHANGED");
        filter.addDataScheme("quavaren-playlist");

        // From KITKAT on, the filter also matches the stream id literally, so only this stream's
        // broadcasts arrive; on older versions, or when the id is 0, every playlist broadcast
        // arrives and the receiver sorts them out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                _feature.getStreamId() != 0) {
            filter.addDataSchemeSpecificPart(
                    String.valueOf(_feature.getStreamId()),
                    PatternMatcher.PATTERN_LITERAL);
        }
        localBroadcastManager.registerReceiver(_songsChangedReceiver, filter);

        // The same receiver is registered a second time for favorite changes, so favorite state in
        // the rows stays current.
        if (_feature.hasFavorite()) {
            filter = new IntentFilter("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED");
            localBroadcastManager.registerReceiver(_songsChangedReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(getActivity());
        // A single unregister removes every filter registered for this receiver, including the
        // favorites one.
        localBroadcastManager.unregisterReceiver(_songsChangedReceiver);
    }

    @Override
    public void onClick(View v) {
        // Each button's tag holds the Song it was bound to in getView.
        switch (v.getId()) {
            case R.id.recentlyPlayedItemInfoButton:
                showInfo((Song) v.getTag());
                break;
            case R.id.recentlyPlayedItemShareButton:
                doShare((Song) v.getTag());
                break;
            case R.id.recentlyPlayedItemFavoriteButton:
                toggleFavorite(v,(Song) v.getTag());
        }

    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    /**
     * The button's selected state decides the direction of the toggle; getView sets that state
     * from isFavorite each time a row is bound.
     */
    private void toggleFavorite(View v, Song song) {
        if(v.isSelected()) {
            _songManager.removeFavorite(song);
            v.setSelected(false);
        } else {
            _songManager.addFavorite(song);
            v.setSelected(true);
        }
    }

    private void doShare(Song song) {
        // When the feature has no alternate link (null or empty), the store URL from the host is
        // used instead.
        String link = _feature.getAlternateShareLink();
        if (TextUtils.isEmpty(link)) {
            link = _shareProvider.getStoreUrl();
        }

        // The message combines the song's by-line, built with the song-name format, and the stream
        // name, and is shared together with the chosen link.
        _shareProvider.shareItem(new SimpleShareable(
                        getString(R.string.feature_audio_player_share_song_format,
                                song.getByLine(DEFAULT_LOCALE,
                                        getString(R.string.feature_audio_player_song_name_format)),
                                song.getStreamName()),
                        link,
                        false
                )
        );
    }

    private void showInfo(Song song) {
        // Without an info link the tap does nothing; otherwise the link opens in a WebLinkFragment
        // inside a container activity, using the feature's colors.
        if (!TextUtils.isEmpty(song.getInfoLink())) {
            FeatureColors colors = _feature.getColors();
            Bundle link = WebLinkFragment.createArguments(
                    song.getInfoLink(),
                    colors.getBackground(),
                    colors.getForeground()
            );
            startActivity(FragmentContainerActivity.createIntent(
                    getActivity(),
                    WebLinkFragment.class.getName(),
                    link
            ));
        }
    }

    /**
     * _adapter stays null until onActivityCreated, so broadcasts that arrive earlier are only
     * logged.
     */
    private BroadcastReceiver _songsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"SONG CHANGE RECEIVER - adapter is " + ((_adapter != null) ? "not null" : "null" ) +
                ", action is " + intent.getAction() + ", and data is " + intent.getData());
            if (_adapter != null) {
                String action = intent.getAction();
                if ("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED".equals(action)) {
                    // Favorite state is read in getView, so redrawing the rows is enough and the
                    // list itself is not reloaded.
                    _adapter.notifyDataSetChanged();
                } else if ("com.quavaren.media.ACTION_PLAYLIST_CHANGED".equals(action)) {
                    int feature = _feature.getStreamId();
                    try {
                        // On KITKAT the filter has already matched the stream, and an id of 0
                        // accepts any stream. Otherwise the data URI is parsed:
                        // "quavaren-playlist:42" gives "42", and the list reloads only if the
                        // stream id is 42. A part that is not numeric throws, and the broadcast is
                        // ignored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || feature == 0 ||
                                feature == Integer.parseInt(intent.getData().getSchemeSpecificPart())) {
                            _adapter.setData(_songManager.getPlaylist(feature));
                        }
                    } catch (NumberFormatException e) {

                    }
                }

            }
        }
    };

    /**
     * The field initializers run at construction, so the adapter needs an attached activity, and
     * the image choice is fixed for the adapter's lifetime.
     */
    private class SongAdapter extends ArrayAdapter<Song> implements DateAdapterInterface {
        private final LayoutInflater _inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private final boolean _loadImages = _feature.hasImage();

        public SongAdapter() {
            super(getActivity(), 0);
        }

        /**
         * Clears the rows and then refills them. A null list leaves the adapter empty, and a limit
         * of 0 means no limit. Otherwise the first min(size, limit) songs are kept: 10 songs with
         * a limit of 3 keep the first 3.
         */
        public void setData(List<Song> song) {
            clear();
            if (song != null) {
                int limit = _feature.getLimit();
                if (limit == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        addAll(song);
                    } else {
                        for (Song s : song) {
                            add(s);
                        }
                    }
                } else {
                    for (int i = 0; i < song.size() && i < limit; i++) {
                        add(song.get(i));
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; only new rows are inflated.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.recently_played_list_item, parent, false);
            }
            // A recycled row already carries its Holder in its tag, so coloring and hiding run
            // once per inflated row, not on every bind.
            Holder holder = Holder.get(convertView, _feature, RecentlyPlayedFragment.this);
            Song song = getItem(position);

            if (_loadImages) {
                holder.image.setImageUrl(song.getImageLink(), _volleyProvider.getImageLoader());
            }

            holder.artist.setText(song.getArtistName());
            holder.title.setText(song.getTitle());
            holder.streamName.setText(song.getStreamName());
            holder.lastPlayed.setText(getAgeString(song.getPlayedAt()));

            // Only visible buttons get the song; hidden ones have no click listener.
            if (holder.infoButton.getVisibility() == View.VISIBLE) {
                holder.infoButton.setTag(song);
            }
            if (holder.buyButton.getVisibility() == View.VISIBLE) {
                holder.buyButton.setTag(song);
            }
            if (holder.shareButton.getVisibility() == View.VISIBLE) {
                holder.shareButton.setTag(song);
            }
            if (holder.favoriteButton.getVisibility() == View.VISIBLE) {
                holder.favoriteButton.setTag(song);
                // Refreshed on every bind, which is why notifyDataSetChanged after a favorites
                // broadcast is enough to update the buttons.
                holder.favoriteButton.setSelected(_songManager.isFavorite(song));
            }

            return convertView;
        }

        /**
         * Rows are dated by when the song was played.
         */
        @Override
        public Date getDateForItem(int position) {
            return getItem(position).getPlayedAt();
        }
    }

    /**
     * Caches a row's views and applies the feature's colors and visibility flags to them once,
     * when the row is first created.
     */
    static class Holder {
        TextView artist;
        TextView streamName;
        TextView streamNameLabel;
        TextView title;
        TextView lastPlayed;
        TextView lastPlayedLabel;
        NetworkImageView image;
        ColorableImageButton infoButton;
        ColorableImageButton shareButton;
        ColorableImageButton buyButton;
        ColorableImageButton favoriteButton;

        /**
         * Reuses the holder stored on the view if there is one; otherwise the constructor runs the
         * full setup.
         */
        public static Holder get(View view, RecentlyPlayed feature, View.OnClickListener listener) {
            if (view.getTag() instanceof Holder) {
                return (Holder) view.getTag();
            } else {
                return new Holder(view, feature, listener);
            }
        }

        /**
         * Hidden widgets are set INVISIBLE rather than GONE, so they keep their space in the
         * layout.
         */
        private Holder(View view, RecentlyPlayed feature, View.OnClickListener listener) {
            inject(this, view);
            FeatureColors colors = feature.getColors();
            final int foreColor = colors.getForeground();

            if (!feature.hasImage()) {
                // Fix missing image -- set view to occupy 0 width and adjust left margin of artist.
                RelativeLayout.LayoutParams imageParams =
                        (RelativeLayout.LayoutParams) image.getLayoutParams();
                imageParams.width = 0;
                image.setLayoutParams(imageParams);

                Resources resources = view.getContext().getResources();
                RelativeLayout.LayoutParams artistParams =
                        (RelativeLayout.LayoutParams) artist.getLayoutParams();
                artistParams.leftMargin =
                        resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                artist.setLayoutParams(artistParams);
            }

            artist.setTextColor(foreColor);
            title.setTextColor(foreColor);
            lastPlayedLabel.setTextColor(foreColor);
            lastPlayed.setTextColor(foreColor);

            if (feature.hasName()) {
                streamNameLabel.setTextColor(foreColor);
                streamName.setTextColor(foreColor);
            } else {
                streamNameLabel.setVisibility(View.INVISIBLE);
                streamName.setVisibility(View.INVISIBLE);
            }

            if (feature.hasInfo()) {
                infoButton.setColors(colors);
                infoButton.setOnClickListener(listener);
            } else {
                infoButton.setVisibility(View.INVISIBLE);
            }

            if (feature.hasBuy()) {
                buyButton.setColors(colors);
                buyButton.setOnClickListener(listener);
            } else {
                buyButton.setVisibility(View.INVISIBLE);
            }

            if(feature.hasFavorite()) {
                favoriteButton.setColors(colors);
                favoriteButton.setOnClickListener(listener);
            } else {
                favoriteButton.setVisibility(View.INVISIBLE);
            }

            if (feature.hasShare()) {
                shareButton.setColors(colors);
                shareButton.setOnClickListener(listener);
            } else {
                shareButton.setVisibility(View.INVISIBLE);
            }

            // Stored on the row so that later Holder.get calls for this recycled view skip the
            // setup above.
            view.setTag(this);
        }

        // Binds the holder's fields to the views of a list item.
        public static void inject(Holder target, Object source) {
            // findRequiredView fails with the given field description when the item layout has no
            // view with that id.
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            target.streamName = (TextView) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemStreamName, "field 'streamName'");
            target.streamNameLabel = (TextView) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemStreamNameLabel, "field 'streamNameLabel'");
            target.artist = (TextView) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemArtist, "field 'artist'");
            target.lastPlayedLabel = (TextView) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemLastPlayedLabel, "field 'lastPlayedLabel'");
            target.title = (TextView) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemTitle, "field 'title'");
            target.infoButton = (ColorableImageButton) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemInfoButton, "field 'infoButton'");
            target.buyButton = (ColorableImageButton) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemBuyButton, "field 'buyButton'");
            target.image = (NetworkImageView) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemImage, "field 'image'");
            target.favoriteButton = (ColorableImageButton) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemFavoriteButton, "field 'favoriteButton'");
            target.lastPlayed = (TextView) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemLastPlayed, "field 'lastPlayed'");
            target.shareButton = (ColorableImageButton) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemShareButton, "field 'shareButton'");
        }
    }

    /**
     * Picks a unit by age, using integer division. For example, 90 000 ms is under an hour and
     * gives "1m ago", and 3 h 59 min gives "3h ago". A day or more shows the day and month. A
     * future time makes ms negative and falls into the seconds case: -5000 gives "-5s ago".
     */
    private static String getAgeString(Date date) {
        String result;
        long ms = System.currentTimeMillis() - date.getTime();
        if (ms < DateUtils.MINUTE_IN_MILLIS) {
            result = String.format(DEFAULT_LOCALE, "%ds ago", ms / DateUtils.SECOND_IN_MILLIS);
        } else if (ms < DateUtils.HOUR_IN_MILLIS) {
            result = String.format(DEFAULT_LOCALE, "%dm ago", ms / DateUtils.MINUTE_IN_MILLIS);
        } else if (ms < DateUtils.DAY_IN_MILLIS) {
            result = String.format(DEFAULT_LOCALE, "%dh ago", ms / DateUtils.HOUR_IN_MILLIS);
        } else {
            // Both years are compared as two-digit strings, so the year is added only when it
            // differs from the current year.
            String year = YEAR_FORMAT.format(date);
            result = DATE_FORMAT.format(date);
            if (!year.equals(YEAR_FORMAT.format(new Date()))) {
                result += " " + year;
            }
        }

        return result;
    }
}
