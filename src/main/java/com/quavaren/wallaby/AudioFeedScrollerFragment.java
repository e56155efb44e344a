/*
 * Shows a horizontal strip of feed-item thumbnails with previous and next buttons, and reports
 * taps on an item to a linked player fragment through setSelectedItem. Colors come from the
 * fragment arguments, while callers push in the item list and the current selection through
 * onItemsChanged and onSelectedItemChanged. The adapter needs the Volley provider, the bound
 * RecyclerView, the colors and the items all at once, so initializeAdapter is called from
 * onAttach, onCreateView and onItemsChanged, and only the first call that finds everything in
 * place builds it. Views are bound in inject and released in reset, with click wiring in the style
 * of ButterKnife binders.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.FeatureColors;

import java.util.ArrayList;
import java.util.List;

public class AudioFeedScrollerFragment extends Fragment
        implements OnRecyclerAdapterItemClickListener {
    private static final String EXTRA_COLORS = "com.quavaren.wallaby.Colors";

    private FeatureColors _colors;
    private ArrayList<FeedItem> _items;
    /**
     * Remembered so that a selection arriving before the adapter exists is applied when
     * initializeAdapter builds it.
     */
    private int _selectedIndex = 0;
    /**
     * Width given to every item view, computed in onAttach as half of (screen width minus 152)
     * pixels; e.g. 1080 px wide gives 464. It stays 0 if there is no activity.
     */
    private int _viewWidth = 0;
    private int _selectedItemColorOverlay;

    private LinearLayoutManager _layoutManager;
    private AudioFeedRecyclerAdapter _adapter;
    private VolleyProvider _volleyProvider;

    private AudioFeedPlayerFragment _playerFragment;

    RecyclerView _recyclerView;
    ColorableImageButton _previousButton;
    ColorableImageButton _nextButton;

    public static AudioFeedScrollerFragment newInstance(FeatureColors colors) {
        AudioFeedScrollerFragment fragment = new AudioFeedScrollerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(EXTRA_COLORS, colors);
        fragment.setArguments(args);
        return fragment;
    }

    public AudioFeedScrollerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Rethrown with a message that names the required interface.
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + VolleyProvider.class.getSimpleName());
        }

        // Read here because onCreateView uses _colors right after binding.
        _colors = getArguments().getParcelable(EXTRA_COLORS);

        // overlay uses the alpha of the overlay color with the background's RGB
        int selectedColor = ContextCompat.getColor(context, R.color.overlay_color);
        int backgroundColor = FeatureColors.getColorOrDefault(
                _colors.getBackground(), Color.WHITE);
        // For example, if the overlay color has alpha 128 and the background is white, the result
        // is white at alpha 128.
        _selectedItemColorOverlay = Color.argb(Color.alpha(selectedColor), Color.red(backgroundColor),
                Color.green(backgroundColor), Color.blue(backgroundColor));

        Activity activity = getActivity();
        if (activity != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            _viewWidth = (displayMetrics.widthPixels - 152) / 2;
        }

        initializeAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_feed_scroller, container, false);
        // Returning true consumes every touch on the root so none passes through to views behind
        // it; performClick on ACTION_UP keeps click semantics for accessibility.
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        v.performClick();
                }
                return true;
            }
        });
        // Binding has to happen before the buttons and RecyclerView below are used.
        inject(this, view);

        int mainColor = FeatureColors.getColorOrDefault(_colors.getBackground(), Color.WHITE);
        _previousButton.setColors(_colors);
        // MULTIPLY tints each button's background drawable with the feature background color.
        _previousButton.getBackground().setColorFilter(mainColor, PorterDuff.Mode.MULTIPLY);
        _nextButton.setColors(_colors);
        _nextButton.getBackground().setColorFilter(mainColor, PorterDuff.Mode.MULTIPLY);

        _recyclerView.setHasFixedSize(true);

        _layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        _recyclerView.setLayoutManager(_layoutManager);

        // When the view is recreated, the existing adapter is reattached to the new RecyclerView,
        // and the initializeAdapter call after it returns early. On first creation that call
        // builds the adapter if items are already known.
        if (_adapter != null) {
            _recyclerView.setAdapter(_adapter);
        }
        initializeAdapter();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the bound views; the adapter and the item state remain for the next onCreateView.
        reset(this);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        if (_playerFragment != null) {
            _playerFragment.setSelectedItem(position);
        }
    }

    public void onPreviousClick() {
        // Steps back two items from the first fully visible one, e.g. 3 gives 1. If none is fully
        // visible, the position is -1, giving -3, and scrollToItem goes to the start.
        int index = _layoutManager.findFirstCompletelyVisibleItemPosition() - 2;
        scrollToItem(index);
    }

    public void onNextClick() {
        // Required because scrollToItem reads _items.size() for any positive index.
        if (_items == null) {
            return;
        }
        // Steps forward two items, e.g. first fully visible 3 gives 5, which scrollToItem then
        // clamps near the end.
        int index = _layoutManager.findFirstCompletelyVisibleItemPosition() + 2;
        scrollToItem(index);
    }

    public void setPlayerFragment(AudioFeedPlayerFragment playerFragment) {
        _playerFragment = playerFragment;
    }

    public void onItemsChanged(ArrayList<FeedItem> items) {
        _items = items;

        // Once the adapter exists, its list contents are replaced and the whole strip rebinds;
        // before that, the list is only stored for initializeAdapter.
        if (_adapter == null) {
            initializeAdapter();
        } else {
            _adapter.setData(items);
        }
    }

    public void onSelectedItemChanged(int selectedIndex) {
        _selectedIndex = selectedIndex;
        if (_adapter != null) {
            _adapter.selectItem(selectedIndex);
            // Scrolls to one past the selection. With 10 items, selection 4 targets 5, while
            // selection 9 targets 10, which scrollToItem clamps to 8.
            scrollToItem(selectedIndex + 1);
        }
    }

    private void scrollToItem(int index) {
        // Positions at or below 0 go to the start, positions at or past the last index are clamped
        // to size - 2 by recursion, and all others are placed 76 px from the start edge. With 10
        // items, 12 becomes 8; with one or two items the recursion reaches the first branch, so it
        // ends.
        if (index <= 0) {
            // first item
            _layoutManager.scrollToPositionWithOffset(0, 0);

        } else if (index >= _items.size() - 1) {
            // last item
            scrollToItem(_items.size() - 2);

        } else {
            _layoutManager.scrollToPositionWithOffset(index, 76);
        }
    }

    private void initializeAdapter() {
        // Also returns once an adapter exists, so the adapter is built at most once per fragment
        // instance; later item changes go through setData.
        if (_adapter != null || _volleyProvider == null || _recyclerView == null
                || _colors == null || _items == null) {
            return;
        }

        // The adapter holds this same list object, so its setData later clears and refills the
        // list the fragment first received.
        _adapter = new AudioFeedRecyclerAdapter(_items,
                _colors,
                _selectedItemColorOverlay,
                _viewWidth,
                _volleyProvider.getImageLoader());
        _adapter.setOnRecyclerAdapterItemClickListener(this);
        _recyclerView.setAdapter(_adapter);

        // Applies the selection stored before the adapter existed, which also scrolls the strip to
        // it.
        onSelectedItemChanged(_selectedIndex);
    }

    /**
     * Binds the RecyclerView and both buttons from the inflated view and routes button clicks to
     * onPreviousClick and onNextClick; findRequiredView fails if any of the three views is
     * missing.
     */
    public static void inject(final AudioFeedScrollerFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        View view = finder.findRequiredView(source, R.id.audioFullScroller, "field '_recyclerView'");
        target._recyclerView = (RecyclerView) view;
        view = finder.findRequiredView(source, R.id.audioFeedScrollerPreviousButton,
                "field '_previousButton' and method 'onPreviousClick'");
        target._previousButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onPreviousClick();
            }
        });
        view = finder.findRequiredView(source, R.id.audioFeedScrollerNextButton,
                "field '_nextButton' and method 'onNextClick'");
        target._nextButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onNextClick();
            }
        });
    }

    public static void reset(AudioFeedScrollerFragment target) {
        target._recyclerView = null;
        target._previousButton = null;
        target._nextButton = null;
    }

    private static class AudioFeedRecyclerAdapter extends RecyclerView.Adapter<ViewHolder>
            implements OnRecyclerAdapterItemClickListener {
        private final List<FeedItem> _items;
        private final FeatureColors _colors;
        private final int _selectedItemOverlayColor;
        private final int _viewWidth;
        private final ImageLoader _imageLoader;

        private OnRecyclerAdapterItemClickListener _listener;
        /**
         * -1 means nothing is selected yet, so selectItem does not refresh an old row on the first
         * call.
         */
        private int _selectedIndex = -1;

        public AudioFeedRecyclerAdapter(List<FeedItem> items, FeatureColors colors,
                                        int selectedItemOverlayColor, int viewWidth,
                                        ImageLoader imageLoader) {
            _items = items == null ? new ArrayList<FeedItem>() : items;
            _colors = colors;
            _selectedItemOverlayColor = selectedItemOverlayColor;
            _viewWidth = viewWidth;
            _imageLoader = imageLoader;
        }

        public void setOnRecyclerAdapterItemClickListener(OnRecyclerAdapterItemClickListener listener) {
            _listener = listener;
        }

        public void setData(List<FeedItem> data) {
            _items.clear();
            if (data != null) {
                _items.addAll(data);
            }
            notifyDataSetChanged();
        }

        /**
         * Rebinds the old and the new rows so only one shows the overlay, e.g. moving from 2 to 5
         * refreshes 2 and 5.
         */
        public void selectItem(int index) {
            if (_selectedIndex >= 0) {
                notifyItemChanged(_selectedIndex);
            }

            _selectedIndex = index;
            notifyItemChanged(index);
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            FeedItem item = _items.get(position);

            holder.title.setText(item.getTitle());
            holder.image.setImageUrl(item.getImageLink(), _imageLoader);

            // Non-selected rows get a transparent filter because recycled holders may still carry
            // the overlay from an earlier binding.
            if (position == _selectedIndex) {
                holder.image.setColorFilter(_selectedItemOverlayColor);
            } else {
                holder.image.setColorFilter(Color.TRANSPARENT);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.audio_rss_full_item, parent, false);
            // Each item gets the fixed width computed in the fragment's onAttach.
            view.getLayoutParams().width = _viewWidth;
            return new ViewHolder(view, _colors, this);
        }

        /**
         * The adapter passes clicks from its view holders on to the fragment's onItemClick.
         */
        @Override
        public void onItemClick(View view, int position, long id) {
            if (_listener != null) {
                _listener.onItemClick(view, position, id);
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        NetworkImageView image;

        public ViewHolder(final View view, FeatureColors colors,
                          final OnRecyclerAdapterItemClickListener listener) {
            super(view);
            inject(this, view);
            // Set once per holder, since the colors do not change during the adapter's life.
            title.setTextColor(colors.getForeground());
            if (listener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens, so it reflects any moves
                        // since binding.
                        listener.onItemClick(view, getAdapterPosition(), getItemId());
                    }
                });
            }
        }

        public static void inject(ViewHolder target, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            View view = finder.findRequiredView(source, R.id.audioFullItemTitle, "field 'title'");
            target.title = (TextView) view;
            view = finder.findRequiredView(source, R.id.audioFullItemImage, "field 'image'");
            target.image = (NetworkImageView) view;
        }
    }
}
