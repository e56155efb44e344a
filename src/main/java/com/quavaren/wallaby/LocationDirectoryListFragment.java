/*
 * Shows a swipe-to-refresh list of location items inside a parent fragment that implements
 * LocationDirectoryParent. onAttach takes the parent, its feature and the distance format, and
 * requires the Context to be a VolleyProvider. onCreateView sets up the list, and onStart builds
 * the adapter once from the parent's locations. Refresh swipes and row taps go up to the parent,
 * which pushes new data back through onLocationsUpdated; that call also stops the refresh
 * indicator. The adapter copies the items into its own list and shows one placeholder row when
 * that list is empty.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.DividerItemDecoration;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.feature.XmlTagSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationDirectoryListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnRecyclerAdapterItemClickListener {
	/**
	 * Contract the enclosing fragment must meet. It supplies the feature and the first set of
	 * locations, and it handles refresh requests and item selection.
	 */
	public interface LocationDirectoryParent {
		public LocationDirectory getFeature();
		public List<LocationItem> getLocations();
		public void refresh();
		public void onLocationItemSelected(LocationItem item);
	}

	/**
	 * Read once when the class loads, so a later change of the default locale does not affect
	 * distance formatting.
	 */
	private static final Locale LOCALE = Locale.getDefault();

	private VolleyProvider _volleyProvider;
	private SwipeRefreshLayout _swipeRefreshLayout;
	private RecyclerView _recyclerView;
	private LocationItemRecyclerAdapter _adapter;
	private String _distanceStringFormat;
	private LocationDirectory _feature;
	private LocationDirectoryParent _parent;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Throws ClassCastException if the host Context is not a VolleyProvider.
		_volleyProvider = (VolleyProvider) context;

		Fragment parent = getParentFragment();

		if (parent instanceof LocationDirectoryParent) {
			_parent = (LocationDirectoryParent) parent;
			_feature = _parent.getFeature();
		}

		else {
			// Only a parent fragment counts; a host activity that implements the interface is not
			// enough.
			throw new RuntimeException("Parent fragment must implement " + LocationDirectoryParent.class.getName());
		}

		// The format is read once per attach and reused for every row.
		_distanceStringFormat = getString(_feature.isMiles() ? R.string.feature_location_directory_distance_miles_format : R.string.feature_location_directory_distance_kilometers_format);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_location_directory_list, container, false);
		// The cast depends on the layout's root being the SwipeRefreshLayout itself.
		_swipeRefreshLayout = (SwipeRefreshLayout) view;
		_swipeRefreshLayout.setOnRefreshListener(this);
		// Pull-to-refresh is enabled only when the feature requires location.
		_swipeRefreshLayout.setEnabled(_feature.requiresLocation());

		_recyclerView = (RecyclerView) view.findViewById(R.id.locationDirectoryList);
		_recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

		int dividerColor = FeatureColors.createBorderColor(_feature.getColors().getForeground());
		int margin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), dividerColor, margin, margin, LinearLayoutManager.VERTICAL);
		_recyclerView.addItemDecoration(dividerItemDecoration);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The adapter is created once and kept across stop and start. It therefore keeps data
		// received through onLocationsUpdated instead of rereading the parent.
		if (_adapter == null) {
			_adapter = new LocationItemRecyclerAdapter(_parent.getLocations(), _distanceStringFormat, _feature, _volleyProvider.getImageLoader(), this);
		}

		// A recreated view has a fresh RecyclerView with no adapter, so the kept adapter is
		// attached again. The identity check avoids resetting an adapter that is already set.
		if (_recyclerView.getAdapter() != _adapter) {
			_recyclerView.setAdapter(_adapter);
		}
	}

	@Override
	public void onRefresh() {
		_parent.refresh();
	}

	@Override
	public void onItemClick(View view, int position, long id) {
		// Only real rows register a click listener, so placeholder rows never reach here.
		_parent.onLocationItemSelected(_adapter.getItem(position));
	}

	/**
	 * Called by the parent with new data. The spinner always stops, but if onStart has not built
	 * the adapter yet, the items are not kept; onStart then reads getLocations from the parent
	 * instead.
	 */
	public void onLocationsUpdated(List<LocationItem> items) {
		_swipeRefreshLayout.setRefreshing(false);

		if (_adapter != null) {
			_adapter.setData(items);
		}
	}

	/**
	 * Visibility and text color are fixed once per holder from the feature, so binding only sets
	 * text and the image.
	 */
	private static class ViewHolder extends RecyclerView.ViewHolder {
		NetworkImageView image;
		TextView name;
		TextView subtitle;
		TextView address;
		TextView phone;
		TextView distance;

		public ViewHolder(View view, final LocationDirectory feature, final OnRecyclerAdapterItemClickListener listener) {
			super(view);

			final int textColor = feature.getColors().getForeground();

			image = (NetworkImageView) view.findViewById(R.id.locationListItemImage);
			if (!feature.useImage(true)) {
				image.setVisibility(View.GONE);
			}

			name = (TextView) view.findViewById(R.id.locationListItemName);
			if (XmlTagSettings.useTag(feature.getNameTag(), true)) {
				name.setTextColor(textColor);
			}
			else {
				name.setVisibility(View.GONE);
			}

			subtitle = (TextView) view.findViewById(R.id.locationListItemSubtitle);
			if (XmlTagSettings.useTag(feature.getSubtitleTag(), true)) {
				subtitle.setTextColor(textColor);
			}
			else {
				subtitle.setVisibility(View.GONE);
			}

			address = (TextView) view.findViewById(R.id.locationListItemAddress);
			if (XmlTagSettings.useTag(feature.getAddressTag(), true)) {
				address.setTextColor(textColor);
			}
			else {
				address.setVisibility(View.GONE);
			}

			phone = (TextView) view.findViewById(R.id.locationListItemPhone);
			if (XmlTagSettings.useTag(feature.getPhoneTag(), true)) {
				phone.setTextColor(textColor);
			}
			else {
				// INVISIBLE rather than GONE keeps the phone's space in the row layout.
				phone.setVisibility(View.INVISIBLE);
			}

			distance = (TextView) view.findViewById(R.id.locationListItemDistance);
			distance.setTextColor(textColor);

			if (listener != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// getAdapterPosition gives the row's position at tap time, not at bind
						// time.
						listener.onItemClick(view, getAdapterPosition(), getItemId());
					}
				});
			}
		}
	}

	/**
	 * Placeholder row shown for an empty list; its layout root must be a TextView.
	 */
	private static class EmptyViewHolder extends RecyclerView.ViewHolder {
		public EmptyViewHolder(View view, int textColor) {
			super(view);

			((TextView) view).setTextColor(textColor);
		}
	}

	private static class LocationItemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final List<LocationItem> _items;
		private final String _distanceStringFormat;
		private final LocationDirectory _feature;
		private final int _textColor;
		private final boolean _isMiles;
		private final ImageLoader _imageLoader;
		private final boolean _showImage;
		private final OnRecyclerAdapterItemClickListener _listener;

		public LocationItemRecyclerAdapter(List<LocationItem> items, String distanceStringFormat, LocationDirectory feature, ImageLoader imageLoader, OnRecyclerAdapterItemClickListener listener) {
			// Copies the list, so later changes to the caller's list reach the adapter only
			// through setData.
			_items = items != null ? new ArrayList<>(items) : new ArrayList<LocationItem>();
			_distanceStringFormat = distanceStringFormat;
			_feature = feature;
			_textColor = feature.getColors().getForeground();
			_isMiles = feature.isMiles();
			_imageLoader = imageLoader;
			_showImage = feature.useImage(true);
			_listener = listener;
		}

		public void setData(List<LocationItem> items) {
			_items.clear();

			if (items != null) {
				_items.addAll(items);
			}

			notifyDataSetChanged();
		}

		public LocationItem getItem(int position) {
			if (position < 0 || position >= _items.size()) {
				throw new IllegalArgumentException("Invalid item position.");
			}

			return _items.get(position);
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 (the placeholder) applies only when the list is empty, and getItemCount then
			// reports 1. For example, 0 items gives count 1 and type 1, while 3 items gives count
			// 3, all of type 0.
			return _items.size() == 0 ? 1 : 0;
		}

		@Override
		public int getItemCount() {
			return _items.size() > 0 ? _items.size() : 1;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Placeholder holders carry no data, so binding skips them.
			if (holder instanceof ViewHolder) {
				ViewHolder viewHolder = (ViewHolder) holder;

				LocationItem item = _items.get(position);
				// The URL is set only when images are shown; otherwise the holder has already
				// hidden the image view.
				if (_showImage) {
					viewHolder.image.setImageUrl(item.getImageLink(), _imageLoader);
				}
				viewHolder.name.setText(XmlTagSettings.textValue(_feature.getNameTag(), item.getName()));
				viewHolder.subtitle.setText(XmlTagSettings.textValue(_feature.getSubtitleTag(), item.getSubtitle()));
				viewHolder.address.setText(XmlTagSettings.textValue(_feature.getAddressTag(), item.getAddress()));
				viewHolder.phone.setText(XmlTagSettings.textValue(_feature.getPhoneTag(), item.getPhone()));

				// Same conversion as the detail screen: 2500 with kilometres passes 2.5 to the
				// format.
				viewHolder.distance.setText(String.format(LOCALE, _distanceStringFormat, item.getDistance() / (_isMiles ? 1609.34F : 1000F)));
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder;

			if (viewType == 0) {
				View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_list_item, parent, false);
				holder = new ViewHolder(view, _feature, _listener);
			}

			else {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_empty_list_item, parent, false);
				holder = new EmptyViewHolder(view, _textColor);
			}

			return holder;
		}
	}
}
