/*
 * Shows an XML feed feature as a horizontally paged set of panels with a line page indicator, and
 * can advance the panels automatically on a timer. newInstance packs the feature and a fallback
 * height into the arguments, and onAttach unpacks them. onCreateView lays out the pager and
 * indicator from the feature's settings. update(), called from onActivityCreated and onStart,
 * queues the feature's Volley request, and onStop cancels it. Both the success and error callbacks
 * end in onResponse, which refills the adapter. The shared Handler runs _panelSwitcher, which is
 * rescheduled on every page selection and removed in onPause.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.XmlFeed;
import com.viewpagerindicator.LinePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class XmlFeedFragment extends Fragment implements ViewPager.OnPageChangeListener, Response.ErrorListener, Response.Listener<List<FeedPanel>>  {

	private static final String TAG = XmlFeedFragment.class.getSimpleName();
	/**
	 * Posts _panelSwitcher, so every auto-advance runs on the thread that constructed the
	 * fragment.
	 */
	private final Handler _handler = new Handler();
	
	private XmlFeed _feature;
	/**
	 * Pager height in pixels, applied only when the feature size is 3.
	 */
	private int _fullHeight;
	private VolleyProvider _volleyProvider;
	private ViewPager _pager;
	private FeedPanelPagerAdapter _adapter;
	private PageIndicator _pageIndicator;
	/**
	 * Request still in flight or already answered; set to null by onStop so the next update()
	 * builds a new one.
	 */
	private Request<?> _feedRequest;
	
	public static XmlFeedFragment newInstance(XmlFeed feature, int fullHeight) {
		XmlFeedFragment fragment = new XmlFeedFragment();
		Bundle args = new Bundle(2);
    	args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
    	args.putInt("com.quavaren.wallaby.FULL_HEIGHT", fullHeight);
    	fragment.setArguments(args);
    	return fragment;
	}

    @Override
    public void onAttach(Context context) {
    	super.onAttach(context);
        
    	// The host activity must supply the request queue, and a clearer ClassCastException is
    	// rethrown if it does not.
    	try {
            _volleyProvider = (VolleyProvider)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + VolleyProvider.class.getSimpleName());
        }
    	
    	// Gather arguments
    	Bundle args = getArguments();
    	_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
    	_fullHeight = args.getInt("com.quavaren.wallaby.FULL_HEIGHT");

		// Check parent fragment
		Fragment parent = getParentFragment();
		// A container parent's live content height takes precedence over the height passed to
		// newInstance.
		if (parent instanceof FeatureContainerFragment) { // Feature container can update full height dynamically 
			_fullHeight = ((FeatureContainerFragment)parent).getContentAreaHeight();
		}

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_xml_feed, container, false);
        
		// Intercept all touch events in container view
        root.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning true for every action consumes touches that reach the root, so they do
				// not fall through to views behind this fragment; ACTION_UP still reports a click.
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_UP:
					view.performClick();
					break;
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_CANCEL:
				default:
					break;
				}
				return true;
			}
        	
        });

        _pager = (ViewPager) root.findViewById(R.id.xmlFeedPager);
        LinePageIndicator pageIndicator = (LinePageIndicator) root.findViewById(R.id.xmlFeedPageIndicator);
    	_pageIndicator = pageIndicator;
        RelativeLayout.LayoutParams pagerLayoutParams = (RelativeLayout.LayoutParams)_pager.getLayoutParams();
        RelativeLayout.LayoutParams indicatorLayoutParams = (RelativeLayout.LayoutParams)pageIndicator.getLayoutParams();
    	
        // ABOVE and BELOW stack the indicator and pager, while BOTTOM and TOP overlay the
        // indicator on the pager's edge; HIDDEN keeps the indicator in the layout but invisible.
        switch (_feature.getDotLocation()) {
		case ABOVE:
            indicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			pagerLayoutParams.addRule(RelativeLayout.BELOW, R.id.xmlFeedPageIndicator);
			break;
		case BELOW:
			pagerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			indicatorLayoutParams.addRule(RelativeLayout.BELOW, R.id.xmlFeedPager);
			break;
		case BOTTOM:
			pagerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			indicatorLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.xmlFeedPager);
			break;
		case HIDDEN:
			pagerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			pageIndicator.setVisibility(View.INVISIBLE);
			break;
		case TOP:
			pagerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			indicatorLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.xmlFeedPager);
			break;
		default:
			break;
        }
        
        // Update container height
        int size = _feature.getSize();
        int resId;
        // Size 3 fills the available height, 1 and 4 use their own dimensions, and 2 or any other
        // value falls back to the medium dimension.
        if (size == 3) {
        	pagerLayoutParams.height = _fullHeight;
        } else {
        	switch (size) {
        	case 1:
        		resId = R.dimen.feature_xml_feed_size_small;
    			break;
        	case 4:
        		resId = R.dimen.feature_xml_feed_size_between;
    			break;
        	case 2:
        	default:
        		resId = R.dimen.feature_xml_feed_size_medium;
        		break;
        	}
        	pagerLayoutParams.height = getResources().getDimensionPixelSize(resId);
        }
        _pager.setLayoutParams(pagerLayoutParams);
        pageIndicator.setLayoutParams(indicatorLayoutParams);
        
        FeatureColors colors = _feature.getColors();

		root.setBackgroundColor(colors.getBackground());
		
		pageIndicator.setSelectedColor(colors.getButtonSelected());
		pageIndicator.setUnselectedColor(colors.getButtonDisabled());
		
        _adapter = new FeedPanelPagerAdapter(getChildFragmentManager(), _feature.getLimit(), _feature.getName());
        // Keeps two panels on each side of the current one alive, so nearby web views are not
        // rebuilt on every swipe.
        _pager.setOffscreenPageLimit(2);
        _pager.setAdapter(_adapter);
        
        _pageIndicator.setViewPager(_pager);
        // Page changes reach this fragment through the indicator's listener, which the indicator
        // attaches to the pager.
        _pageIndicator.setOnPageChangeListener(this);
        
        return root;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	update();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Starts the auto-advance countdown on every resume, whatever page is showing.
    	onPageSelected(0);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Stops auto-advance while paused, and onResume starts it again.
    	_handler.removeCallbacks(_panelSwitcher);
    }
    
	@Override
	public void onStart() {
		super.onStart();
		// Requests the feed again if onStop cancelled the previous request.
		update();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (_feedRequest!=null) {
			// Dropping the reference is what lets update() in onStart send a fresh request.
			_feedRequest.cancel();
			_feedRequest = null;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	    // A duration of zero or less turns auto-advance off. Otherwise each selection, manual or
	    // automatic, restarts the full countdown.
	    long duration = _feature.getSwitchDuration();
	    if (duration > 0) {
	    	_handler.removeCallbacks(_panelSwitcher);
	    	_handler.postDelayed(_panelSwitcher, duration);
	    }
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// When the failed request still has cached data, that data is shown instead of clearing
		// the pager.
		if (error instanceof VolleyErrorWithCachedResponse) {
			VolleyErrorWithCachedResponse cacheError = (VolleyErrorWithCachedResponse) error;

			// See if we have the requested type
        	try {
        		@SuppressWarnings("unchecked")
				List<FeedPanel> feed = (List<FeedPanel>) cacheError.response;
				onResponse(feed);
				return;
        	} catch (ClassCastException e) { // We don't have the right data type, so fall back to the original error.
        		Log.e(TAG, "Cached data was not of correct type: " + e.getMessage());
            	error = (VolleyError) cacheError.getCause();
			}
		}
		
		Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
		// Just report an empty list to clear the data set
		onResponse(new ArrayList<FeedPanel>(0));
	}

	@Override
	public void onResponse(List<FeedPanel> feed) {
		_adapter.setData(feed);
		// The indicator is notified after the adapter so it redraws for the new page count.
		_pageIndicator.notifyDataSetChanged();
	}
	
	/**
	 * Requests the feed unless a request is still waiting for its response.
	 */
	private void update() {
		// Because onStart follows onActivityCreated, this guard stops the second call from
		// queueing a duplicate while the first request is pending.
		if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
			_feedRequest = _feature.getFeedRequest(this, this);
			_volleyProvider.getRequestQueue().add(_feedRequest);
		}
	}
    
	private Runnable _panelSwitcher = new Runnable() {
		@Override
		public void run() {
			// Walks forward one page and wraps. With 3 pages on page 2, next is 3, which becomes
			// 0. The selection event from setCurrentItem schedules the next run. With a single
			// page, next equals the current item and the cycle pauses until another selection or
			// resume.
			_handler.removeCallbacks(this);
			int pages = _adapter.getCount();
			if (pages > 0) {
				int next = _pager.getCurrentItem()+1;
				if (next >= pages) {
					next = 0;
				}
				_pager.setCurrentItem(next, true);
			}
		}
	};
	
	/**
	 * Turns the loaded panels into one XmlPanelFragment per page, capped at the feature's limit.
	 */
	public static class FeedPanelPagerAdapter extends FragmentStatePagerAdapter {

		private final int _limit;
		private final String _featureTitle;
		private List<FeedPanel> _panels = new ArrayList<FeedPanel>();
		
		public FeedPanelPagerAdapter(FragmentManager fm, int limit, String featureTitle) {
			super(fm);
			_limit = limit;
			_featureTitle = featureTitle;
		}

		/**
		 * Replaces the list in place, and null counts as empty. For example, with limit 5 and 8
		 * items only the first 5 are kept.
		 */
		public void setData(List<FeedPanel> data) {
			_panels.clear();
			if (data != null) {
				// Enforce limit
				if (_limit==0) { // 0 means use all entries
					_panels.addAll(data);
				} else {
					for (int i=0; i<data.size() && i < _limit; i++) {
						_panels.add(data.get(i));
					}
				}
			}
			notifyDataSetChanged();
		}
		
		@Override
		public Fragment getItem(int position) {
			return XmlPanelFragment.newInstance(_panels.get(position), _featureTitle);
		}

		@Override
		public int getCount() {
			return _panels.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager discard and recreate every page after
			// notifyDataSetChanged, so new data never leaves old panel fragments on screen.
			return POSITION_NONE;
		}

	}
	    
}
