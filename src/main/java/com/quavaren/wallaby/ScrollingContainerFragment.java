/*
 * Lays out a container feature's content features as one scrolling column: banners get their own
 * frames above and below the scroller, and everything else goes into the scroll contents. After
 * the first layout pass the content list is split by display type, sorted, and committed as child
 * fragments in one transaction. List fragments add no view of their own; they report their adapter
 * to onListFeatureReady, which places the rows at an offset found by adding the row counts of
 * earlier features, and a ListFeatureObserver keeps those rows in step. Date features wait until
 * all have reported, then their rows are merged newest first between top and main content.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.ButterKnife;

import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.ScrollingContainer;
import com.talvetix.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ScrollingContainerFragment extends FeatureContainerFragment implements ListFeatureInterface.OnListFeatureReadyListener {
	/**
	 * Bound by inject and cleared by reset, so they are null outside the view's lifetime;
	 * getContentAreaHeight and the layout callback check _scroller for that reason.
	 */
	ScrollView _scroller;
	LinearLayout _scrollContents;

	private ScrollingContainer _feature;
	/**
	 * _scrollingFeatures holds top, main and bottom content in that order; _dateFeatures holds the
	 * features whose rows loadFromDateAdapters merges by date.
	 */
	private List<FeatureWrapper> _scrollingFeatures, _dateFeatures;
	private List<ListFeatureObserver> _dateObservers;
	/**
	 * Kept across view recreation, in insertion order, so onCreateView can rebuild each banner
	 * frame with its old id and put top banners back in their old order.
	 */
	private LinkedHashMap<Integer, BannerViewTracker> _bannerContainerViews;
	/**
	 * Index in _mainContents where the next top banner frame goes; it rises by one per top banner,
	 * so top banners stack in order above the scroller.
	 */
	private int _bannerIndex = 0;
	/**
	 * Index in _scrollingFeatures where main content starts, which is also where the merged date
	 * rows sit in the scroll contents.
	 */
	private int _mainScrollWrapperIndex = 0;
	/**
	 * Number of merged date rows now in the scroll contents; every offset calculation adds it on
	 * reaching _mainScrollWrapperIndex.
	 */
	private int _dateItemSize = 0;

	private LinearLayout _mainContents;

	/**
	 * The container feature and its content list travel in the arguments, so both survive the
	 * fragment being recreated.
	 */
	public static ScrollingContainerFragment newInstance(ScrollingContainer feature, ArrayList<Feature> contents) {
		ScrollingContainerFragment fragment = new ScrollingContainerFragment();
		Bundle arguments = new Bundle(2);
		arguments.putParcelable("com.quavaren.wallaby.FEATURE", feature);
		arguments.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", contents);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// _feature is read from the arguments only once and is kept when the view is rebuilt.
		if (_feature == null)
			_feature = (ScrollingContainer)getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
		Log.d(ScrollingContainerFragment.class.getSimpleName(), "onCreateView " + (savedInstanceState == null ? "no state" : "yes state") + (" - " + _feature.getName()));
		View view = inflater.inflate(R.layout.fragment_scrolling_container, container, false);
		FeatureColors colors = _feature.getColors();
		view.setBackgroundColor(colors.getBackground());

		_mainContents = (LinearLayout)view.findViewById(R.id.scrollingContainerItems);
		_mainContents.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int motionEvent = event.getActionMasked();
				switch (motionEvent) {
					case MotionEvent.ACTION_UP:
						v.performClick();
					break;
				}
				// Returning true consumes touches that reach the layout itself, and a lift counts
				// as a click.
				return true;
			}
		});

		inject(this, view);

		// Content features are added once the scroller has been laid out
		_scroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The view may be destroyed before the first layout. The listener removes itself
				// so it runs once, and posting defers the fragment work until after this layout
				// pass.
				if (_scroller != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						_scroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					else
						_scroller.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					_scroller.post(new Runnable() {
						@Override
						public void run() {
							addContentFeatures();
						}
					});
				}
			}
		});


		// On a rebuilt view the trackers survive but the frames don't. Each frame is recreated
		// with its old id, top banners inserted from index 0 in their kept order and bottom
		// banners appended, so addContentFeatures can reuse these ids.
		if (_bannerContainerViews != null) {
			_bannerIndex = 0;
			for (BannerViewTracker bannerViewTracker : _bannerContainerViews.values()) {
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				FrameLayout bannerContainer = new FrameLayout(getActivity());
				bannerContainer.setId(bannerViewTracker.viewId);
				if (bannerViewTracker.isTopBanner)
					_mainContents.addView(bannerContainer, _bannerIndex++, layoutParams);
				else
					_mainContents.addView(bannerContainer, layoutParams);
			}
		}


		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(ScrollingContainerFragment.class.getSimpleName(), "onSaveInstanceState");
	}

	@Override
	public void onDestroyView() {
		Log.d(ScrollingContainerFragment.class.getSimpleName(), "onDestroyView " + (_feature != null ? _feature.getName() : "no name"));
		super.onDestroyView();
		// Clears the bound views so later callbacks see null.
		reset(this);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// When nested, the request goes through the parent fragment so the result comes back
		// through it; onActivityResult then hands the result to every child fragment.
		Fragment parent = getParentFragment();
		if (parent != null)
			parent.startActivityForResult(intent, requestCode);
		else
			super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		List<Fragment> childFragments = getChildFragmentManager().getFragments();
		// getFragments may return null or hold null slots, hence both checks.
		if (childFragments != null) {
			for (Fragment fragment : childFragments) {
				if (fragment != null)
					fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType displayType) {
		Feature.DetailDisplayType lastDisplayType = peekDisplayType();
		int containerViewId;
		// Once a fullscreen detail is showing, every nested detail also goes fullscreen; otherwise
		// the main container is used. The chosen type is pushed so that the next call sees it.
		if (lastDisplayType == Feature.DetailDisplayType.FULLSCREEN || displayType == Feature.DetailDisplayType.FULLSCREEN) {
			pushDisplayType(Feature.DetailDisplayType.FULLSCREEN);
			containerViewId = R.id.scrollingContainerFull;
		} else {
			pushDisplayType(Feature.DetailDisplayType.NORMAL);
			containerViewId = R.id.scrollingContainerMain;
		}

		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Added to the back stack so Back pops the detail and returns to the previous content.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.replace(containerViewId, fragment);
		fragmentTransaction.commit();
	}

	@Override
	public int getContentAreaHeight() {
		// 0 while no view exists.
		return _scroller == null ? 0 : _scroller.getHeight();
	}

	@Override
	public void onListFeatureReady(ListFeatureInterface fragment, final Feature feature, final Adapter adapter) {
		// Date features only register an observer here. Rows are built once the last date feature
		// has reported, so the merge sees every adapter at once.
		if (feature.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE && adapter instanceof DateAdapterInterface) {
			FeatureWrapper thisWrapper = null;
			for (FeatureWrapper wrapper : _dateFeatures) {
				if (feature.getId() == wrapper.feature.getId()) {
					thisWrapper = wrapper;
					break;
				}
			}
			if (thisWrapper == null)
				return;

			_dateObservers.add(new ListFeatureObserver(adapter, thisWrapper, fragment));
			if (_dateObservers.size() == _dateFeatures.size())
				loadFromDateAdapters();

			return;
		}
		// The start of this feature's rows is the sum of the rows of the features before it, plus
		// the date rows once main content is reached. Example: top sizes 1 and 3, 5 date rows, and
		// this feature first in main content give 1 + 3 + 5 = 9.
		int viewIndex = 0;
		int size = adapter.getCount();
		FeatureWrapper thisWrapper = null;
		for (int index = 0; index < _scrollingFeatures.size(); index++) {
			if (index == _mainScrollWrapperIndex)
				viewIndex += _dateItemSize;
			FeatureWrapper wrapper = _scrollingFeatures.get(index);
			if (feature.getId() == wrapper.feature.getId()) {
				thisWrapper = wrapper;
				// The recorded size replaces the 0 set when the fragment was added, so later
				// offsets count these rows.
				wrapper.size = size;
				break;
			}
			viewIndex += wrapper.size;
		}

		if (thisWrapper != null) {
			final int backgroundColor = FeatureColors.getColorOrDefault(feature.getColors().getBackground(), Color.WHITE);
			// Each row is built without a recycled view, and a click passes the row's position and
			// id to the list fragment.
			for (int position=0; position<size; position++) {
				final int thisPosition = position;
				View view = adapter.getView(position, null, _scrollContents);
				view.setBackgroundColor(backgroundColor);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fragment.onListItemClick(null, v, thisPosition, adapter.getItemId(thisPosition));
					}
				});
				_scrollContents.addView(view, viewIndex++);
			}
			// The observer registers itself with the adapter in its constructor, so it need not be
			// stored.
			new ListFeatureObserver(adapter, thisWrapper, fragment);
		}
	}

	/**
	 * Runs once per view, posted after the first layout.
	 */
	private void addContentFeatures() {
		List<Feature> contents = getArguments().getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
		if (contents != null) {
			int size = contents.size();
			List<Feature> bannerFeatures = new ArrayList<>(size);
			List<FeatureWrapper> topContent = new ArrayList<>(size);
			List<FeatureWrapper> bottomContent = new ArrayList<>(size);
			_dateFeatures = new ArrayList<>(size);
			List<FeatureWrapper> mainContent = new ArrayList<>(size);
			for (Feature feature : contents) {
				// Each feature goes to one list by display type; any other type is ignored.
				switch (feature.getDisplayType()) {
					case TOP_BANNER:
					case BOTTOM_BANNER:
						bannerFeatures.add(feature);
					break;
					case TOP_CONTENT:
						topContent.add(new FeatureWrapper(feature));
					break;
					case BOTTOM_CONTENT:
						bottomContent.add(new FeatureWrapper(feature));
					break;
					case INLINE_BY_POSITION:
						mainContent.add(new FeatureWrapper(feature));
					break;
					case INLINE_BY_DATE:
						_dateFeatures.add(new FeatureWrapper(feature));
					break;
				}
			}

			// Sorting follows Feature's own order, so banners and top, main and bottom content
			// each appear in that order.
			Collections.sort(bannerFeatures);

			Collections.sort(topContent);
			Collections.sort(bottomContent);
			Collections.sort(mainContent);

			// Top content comes first in _scrollingFeatures, so its count marks where main content
			// and the date rows begin.
			_mainScrollWrapperIndex = topContent.size();

			_scrollingFeatures = new ArrayList<>(_mainScrollWrapperIndex + bottomContent.size() + mainContent.size());
			_scrollingFeatures.addAll(topContent);
			_scrollingFeatures.addAll(mainContent);
			_scrollingFeatures.addAll(bottomContent);

			_dateObservers = new ArrayList<>(_dateFeatures.size());
			_dateItemSize = 0;


			// Banner frames are generated only while _bannerContainerViews is new; later calls
			// reuse the ids kept there.
			boolean createBannerContainerView = false;
			if (_bannerContainerViews == null) {
				_bannerContainerViews = new LinkedHashMap<>(bannerFeatures.size());
				createBannerContainerView = true;
			}

			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			// A recreated view finds the earlier children still held, and the list items they put
			// back: both are removed before the content is added again. Details in the main and
			// full containers stay, and a single feature already in the main container is kept
			// (below).
			_scrollContents.removeAllViews();
			List<Fragment> earlierFragments = fragmentManager.getFragments();
			if (earlierFragments != null) {
				for (Fragment fragment : earlierFragments) {
					if (fragment != null && fragment.getId() != R.id.scrollingContainerMain && fragment.getId() != R.id.scrollingContainerFull)
						fragmentTransaction.remove(fragment);
				}
			}

			for (Feature feature : bannerFeatures)
				addBannerFeature(fragmentTransaction, feature, createBannerContainerView);

			// With a single positioned feature and no date features, that feature fills the main
			// container as a non-inline fragment. It is left alone if a restored fragment already
			// sits there.
			if (_scrollingFeatures.size() == 1 && _dateFeatures.size() == 0) {
				if (fragmentManager.findFragmentById(R.id.scrollingContainerMain) == null)
					addScrollingFeature(fragmentTransaction, _scrollingFeatures.get(0), true);
			} else {
				for (FeatureWrapper featureWrapper : _scrollingFeatures)
					addScrollingFeature(fragmentTransaction, featureWrapper, false);

				for (FeatureWrapper featureWrapper : _dateFeatures)
					addDateFeature(fragmentTransaction, featureWrapper);
			}

			// All removals and additions go in this one commit.
			fragmentTransaction.commit();
		}
	}

	/**
	 * A frame is created when the banner has no tracked one: top banners go in at _bannerIndex,
	 * bottom banners at the end of _mainContents. The cast requires the activity to implement
	 * FeatureSupportInterface.
	 */
	private void addBannerFeature(FragmentTransaction fragmentTransaction, Feature feature, boolean createBannerContainerView) {
		Integer featureId = feature.getId();
		int viewId;
		if (createBannerContainerView || !_bannerContainerViews.containsKey(featureId)) {
			viewId = ViewUtils.generateViewId();
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			FrameLayout container = new FrameLayout(getActivity());
			container.setId(viewId);
			if (feature.getDisplayType() == Feature.DisplayType.TOP_BANNER) {
				_mainContents.addView(container, _bannerIndex++, layoutParams);
				_bannerContainerViews.put(featureId, new BannerViewTracker(viewId, true));
			} else {
				_mainContents.addView(container, layoutParams);
				_bannerContainerViews.put(featureId, new BannerViewTracker(viewId, false));
			}
		} else {
			viewId = _bannerContainerViews.get(featureId).viewId;
		}

		fragmentTransaction.add(viewId, feature.fragmentForContainer(getActivity(), (FeatureSupportInterface)getActivity(), false));
	}

	/**
	 * List fragments are added without a container view, and their size drops to 0 until
	 * onListFeatureReady inserts their rows. Other fragments place their view in the scroll
	 * contents, which the default size of 1 counts.
	 */
	private void addScrollingFeature(FragmentTransaction fragmentTransaction, FeatureWrapper featureWrapper, boolean isOnlyFeature) {
		if (isOnlyFeature) {
			fragmentTransaction.add(R.id.scrollingContainerMain, featureWrapper.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface)getActivity(), false));
		} else {
			Fragment fragment = featureWrapper.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface)getActivity(), true);
			if (fragment instanceof ListFeatureInterface) {
				featureWrapper.size = 0;
				((ListFeatureInterface) fragment).setOnListFeatureReadyListener(this);
				fragmentTransaction.add(fragment, null);
			} else {
				fragmentTransaction.add(R.id.scrollingContainerScrollContainer, fragment);
			}
		}
	}

	/**
	 * Only a list fragment is added, headless, and it reports its adapter through
	 * onListFeatureReady.
	 */
	private void addDateFeature(FragmentTransaction fragmentTransaction, FeatureWrapper featureWrapper) {
		Fragment fragment = featureWrapper.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface)getActivity(), true);
		if (fragment instanceof ListFeatureInterface) {
			featureWrapper.size = 0;
			((ListFeatureInterface) fragment).setOnListFeatureReadyListener(this);
			fragmentTransaction.add(fragment, null);
		}
	}

	// Merges the items of all date adapters into the scroll contents, newest first
	private void loadFromDateAdapters() {
		int newSize = 0, oldSize = _dateItemSize;
		HashMap<ListFeatureObserver, Integer> adapterPositions = new HashMap<>(_dateObservers.size());
		for (ListFeatureObserver observer : _dateObservers) {
			newSize += observer._adapter.getCount();
			adapterPositions.put(observer, 0);
		}
		// Date rows start right after the top content rows. The old date rows are removed first,
		// and the guard skips the removal while the scroll contents have no children.
		int viewIndex = 0;
		for (int index=0; index<_mainScrollWrapperIndex; index++)
			viewIndex += _scrollingFeatures.get(index).size;
		_dateItemSize = newSize;
		if (_scrollContents.getChildCount() > 0)
			_scrollContents.removeViews(viewIndex, oldSize);
		// Each round drops adapters that have run out and takes the latest-dated item among the
		// rest; on equal dates the first one met in the map wins. Example: adapter A with items at
		// times 5 and 1 and B with 3 give A5, B3, A1, then the map empties and the loop ends.
		while (adapterPositions.size() > 0) {
			ListFeatureObserver useObserver = null;
			Date lastDate = null;
			Iterator<ListFeatureObserver> iterator = adapterPositions.keySet().iterator();
			while (iterator.hasNext()) {
				ListFeatureObserver observer = iterator.next();
				int position = adapterPositions.get(observer);
				if (position >= observer._adapter.getCount()) {
					iterator.remove();
					continue;
				}
				if (useObserver == null) {
					useObserver = observer;
					lastDate = ((DateAdapterInterface) observer._adapter).getDateForItem(position);
				} else {
					Date newDate = ((DateAdapterInterface) observer._adapter).getDateForItem(position);
					if (newDate.after(lastDate)) {
						useObserver = observer;
						lastDate = newDate;
					}
				}
			}
			if (useObserver == null)
				break;

			// Position and id are fixed now, so a click reports this row's values as they were
			// when the row was built.
			final int position = adapterPositions.get(useObserver);
			final long id = useObserver._adapter.getItemId(position);
			final ListFeatureInterface fragment = useObserver._fragment;
			adapterPositions.put(useObserver, position + 1);

			final int backgroundColor = FeatureColors.getColorOrDefault(useObserver._wrapper.feature.getColors().getBackground(), Color.WHITE);
			View view = useObserver._adapter.getView(position, null, _scrollContents);
			view.setBackgroundColor(backgroundColor);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.onListItemClick(null, v, position, id);
				}
			});
			_scrollContents.addView(view, viewIndex++);
		}
	}

	/**
	 * Binds the two views by id; must run before anything reads _scroller or _scrollContents.
	 */
	public static void inject(final ScrollingContainerFragment target, Object source) {
		View view;
		view = ButterKnife.Finder.VIEW.findRequiredView(source, R.id.scrollingContainerScroller, "field '_scroller'");
		target._scroller = (ScrollView) view;
		view = ButterKnife.Finder.VIEW.findRequiredView(source, R.id.scrollingContainerScrollContainer, "field '_scrollContents'");
		target._scrollContents = (LinearLayout) view;
	}

	public static void reset(ScrollingContainerFragment target) {
		target._scroller = null;
		target._scrollContents = null;
	}

	/**
	 * Pairs a feature with its number of children in the scroll contents. Size starts at 1, and
	 * list features reset it to 0 until their rows arrive. Ordering follows Feature's comparison.
	 */
	private static class FeatureWrapper implements Comparable<FeatureWrapper> {
		public final Feature feature;
		public int size;

		public FeatureWrapper(Feature feature) {
			this.feature = feature;
			size = 1;
		}

		@Override
		public int compareTo(FeatureWrapper another) {
			return feature.compareTo(another.feature);
		}
	}

	/**
	 * Rebuilds a list feature's rows when its adapter reports a change.
	 */
	private class ListFeatureObserver extends DataSetObserver {
		private FeatureWrapper _wrapper;
		private Adapter _adapter;
		private ListFeatureInterface _fragment;

		public ListFeatureObserver(Adapter adapter, FeatureWrapper wrapper, ListFeatureInterface fragment) {
			_wrapper = wrapper;
			_adapter = adapter;
			_fragment = fragment;
			adapter.registerDataSetObserver(this);
		}

		@Override
		public void onChanged() {
			// Positioned features are refreshed in place: existing rows are offered back to the
			// adapter, new rows are inserted and surplus rows removed. Date features trigger a
			// full merge instead.
			if (_wrapper.feature.getDisplayType() != Feature.DisplayType.INLINE_BY_DATE) {
				int viewIndex = 0;
				int oldSize = _wrapper.size;
				int newSize = _adapter.getCount();
				for (int index = 0; index < _scrollingFeatures.size(); index++) {
					if (index == _mainScrollWrapperIndex)
						viewIndex += _dateItemSize;
					FeatureWrapper wrapper = _scrollingFeatures.get(index);
					if (_wrapper == wrapper) {
						_wrapper.size = newSize;
						break;
					}
					viewIndex += wrapper.size;
				}

				final int backgroundColor = FeatureColors.getColorOrDefault(_wrapper.feature.getColors().getBackground(), Color.WHITE);
				for (int position = 0; position < newSize; position++) {
					final int thisPosition = position;
					View recycleView = null;
					// Each old row is taken out and offered to getView for reuse, and the result
					// goes back at the same index.
					if (position < oldSize) {
						recycleView = _scrollContents.getChildAt(viewIndex);
						_scrollContents.removeViewAt(viewIndex);
					}
					View view = _adapter.getView(position, recycleView, _scrollContents);
					view.setBackgroundColor(backgroundColor);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							_fragment.onListItemClick(null, v, thisPosition, _adapter.getItemId(thisPosition));
						}
					});
					_scrollContents.addView(view, viewIndex++);
				}

				// Example: 3 old rows and 1 new leave viewIndex just past the first row, and the 2
				// rows after it are removed.
				if (newSize < oldSize)
					_scrollContents.removeViews(viewIndex, oldSize - newSize);
			} else {
				loadFromDateAdapters();
			}
		}
	}

	/**
	 * Remembers a banner frame's generated id and whether it sits above the scroller, so
	 * onCreateView can rebuild the frame.
	 */
	private static class BannerViewTracker {
		public final int viewId;
		public final boolean isTopBanner;

		public BannerViewTracker(int viewId, boolean isTopBanner) {
			this.viewId = viewId;
			this.isTopBanner = isTopBanner;
		}
	}
}
