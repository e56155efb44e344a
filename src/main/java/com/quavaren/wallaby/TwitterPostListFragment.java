/*
 * Shows one feature's tweets in a list that a TweetLoader fills through the LoaderManager, and
 * lets the user post, reply, retweet and favorite. onAttach reads the fragment arguments and the
 * Twitter API from the host context. onCreateView builds the header and wraps the list in a
 * pull-to-refresh layout, or builds nothing at all in scroller mode. onActivityCreated installs
 * the adapter and starts the loader, and onLoadFinished either reveals the list or hands the
 * adapter to a ready listener. Actions that need a login open TwitterShareActivity with request
 * codes 7333 to 7336, and onActivityResult resumes a pending retweet or favorite once the user has
 * logged in. The session's own retweet and favorite results are kept in _retweets and _favorites,
 * which override the loaded status flags until the next load clears them.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.loader.TweetLoader;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api.ApiType;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature.DetailDisplayType;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureColors.ImagePosition;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface.OnListFeatureReadyListener;
import com.quavaren.wallaby.feature.TwitterPosts;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;
import com.talvetix.util.RichTextUtils.CustomUrlSpan;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.AlertDialogFragment.AlertDialogFragmentListener;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.ListDialogFragment.ListDialogFragmentListener;
import com.talvetix.view.TwitterShareActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;
import twitter4j.auth.AccessToken;

/**
 * Runs in one of two modes chosen by the IS_IN_SCROLLER argument: standalone, with its own header,
 * list and swipe refresh, or headless, where it creates no view and only passes its filled adapter
 * to the ready listener.
 */
public class TwitterPostListFragment extends ListWithProgressFragment
		implements
			LoaderManager.LoaderCallbacks<List<Status>>,
			OnRefreshListener,
			OnClickListener,
			ListFeatureInterface,
			RichTextUtils.CustomUrlSpan.OnCustomUrlSpanClickListener {

	private static final String TAG = TwitterPostListFragment.class.getSimpleName();

	/**
	 * Captured once when the class loads, so the date formats below keep this locale even if the
	 * device locale changes later.
	 */
	private static final Locale DEFAULT_LOCALE = Locale.getDefault();

	/**
	 * SimpleDateFormat is not thread-safe, but both static formats are used only in getAgeString,
	 * which getView calls on the UI thread.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", DEFAULT_LOCALE);
	private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", DEFAULT_LOCALE);

	private SharedPreferences _preferences;

	/**
	 * Ids of statuses retweeted through RetweetTask during this load; getView treats a status as
	 * retweeted if it is in here or its own flag says so.
	 */
	private HashSet<Long> _retweets = new HashSet<Long>();
	/**
	 * Favorite overrides: true after a successful add, false after a successful remove. When an id
	 * has no entry, getView falls back to the status's own isFavorited flag.
	 */
	private HashMap<Long, Boolean> _favorites = new HashMap<Long, Boolean>();

	/**
	 * Bound by inject and cleared by reset; both stay null in scroller mode because onCreateView
	 * returns before inject runs.
	 */
	TextView _postButton;
	TextView _title;

	private FeatureSupportInterface _featureSupport;
	private VolleyProvider _volleyProvider;

	private TweetAdapter _adapter;
	/**
	 * Stays null if the host returns no Twitter API; onActivityCreated then never starts the
	 * loader.
	 */
	private Twitter _twitter;

	private TwitterPosts _feature;

	/**
	 * Set from the loader on each load and from the "isLoggedIn" extra of returned activity
	 * results; it decides whether a retweet or favorite runs at once or goes through a login
	 * first.
	 */
	private boolean _isLoggedIn;

	/**
	 * Null in scroller mode; every use in this class is guarded by a check of !_isInScroller.
	 */
	private SwipeRefreshLayout _swipeRefreshLayout;

	private OnListFeatureReadyListener _readyListener;
	private boolean _isInScroller;

	/**
	 * The mention URL format filled with an empty screen name; the bird button in each row opens
	 * it.
	 */
	private String _twitterLink;

	private String[] _handleChoices;

	/**
	 * Fragments should be built here, because onAttach reads both argument keys back and cannot
	 * run without them.
	 */
	public static TwitterPostListFragment newIntance(TwitterPosts feature, boolean isInScroller) {

		TwitterPostListFragment fragment = new TwitterPostListFragment();

		Bundle args = new Bundle(2);

		args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
		args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
		fragment.setArguments(args);

		return fragment;
	}

	public TwitterPostListFragment() {

		super(R.layout.fragment_twitter_post_list);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.content.Context)
	 */
	@Override
	public void onAttach(Context context) {

		super.onAttach(context);

		try {
			_featureSupport = (FeatureSupportInterface) context;
			_volleyProvider = (VolleyProvider) context;
		} catch (ClassCastException e) {
			// Rethrows with a message that names both interfaces the host must implement, so a
			// wrong host fails at attach time instead of at first use.
			throw new ClassCastException(context.toString() + " must implement " + FeatureSupportInterface.class.getSimpleName() + " and " + VolleyProvider.class.getSimpleName());
		}

		// The cast lets a null result through unchanged; that null is what onActivityCreated
		// checks.
		_twitter = (Twitter) _featureSupport.getApiOfType(ApiType.TWITTER);

		Bundle args = getArguments();

		_isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");

		_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");

		_twitterLink = getString(R.string.twitter_mention_url_format, "");

		List<String> handles = _feature.getHandles();

		// Built here, before any view exists, because onPostButtonClick needs these labels.
		_handleChoices = new String[handles.size()];

		for (int i = 0; i < _handleChoices.length; i++) {

			String handle = handles.get(i);

			if (handle.startsWith("#")) {

				_handleChoices[i] = handle;
			} else {
				_handleChoices[i] = "@" + handle;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// In scroller mode no view is created, so the title, the post button and the swipe layout
		// never exist, and the parent shows the rows through the adapter passed to the ready
		// listener.
		if (_isInScroller) {

			return null;
		}

		View v = super.onCreateView(inflater, container, savedInstanceState);

		if (v == null) {

			return null;
		}

		// Consume every touch that reaches the container, clicking on release
		v.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_UP:
						// Falls through on purpose: after performClick on release, this case
						// returns true like every other action. Returning true keeps every touch
						// from reaching views beneath the container.
						v.performClick();
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_DOWN:
					default:
						return true;
				}
			}
		});

		// Must run before _title and _postButton are used below; it also wires the post button to
		// onPostButtonClick.
		inject(this, v);

		FeatureColors colors = _feature.getColors();

		int color = colors.getForeground();

		if (_feature.showTitle()) {

			_title.setText(_feature.getName());
			_title.setTextColor(color);
		} else {

			_title.setVisibility(View.GONE);
		}

		if (_feature.hasPosting()) {

			_postButton.setTextColor(color);

			// Index 0 of getCompoundDrawables is the left drawable; when it is present, it is
			// tinted with the bird color by multiplying.
			Drawable icon = _postButton.getCompoundDrawables()[0];

			if (icon != null) {

				icon.setColorFilter(_feature.getBirdColor(), PorterDuff.Mode.MULTIPLY);
			}
		} else {
			_postButton.setVisibility(View.GONE);
		}

		Resources resources = getResources();

		ListView list = (ListView) v.findViewById(android.R.id.list);
		// The dividers take the feature's foreground color, the same color used for the title and
		// the post button text.
		Drawable divider = FeatureColors.createDividerDrawable(resources, color, ImagePosition.NONE);
		list.setDivider(divider);
		list.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));

		// The base view goes inside a swipe layout whose canChildScrollUp checks the inner
		// ListView, so a pull only starts a refresh when the list is at its top. The wrapper, not
		// the base view, becomes the fragment's root.
		_swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
		_swipeRefreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		_swipeRefreshLayout.setOnRefreshListener(this);
		_swipeRefreshLayout.setBackgroundColor(colors.getBackground());
		// Sets the colors the refresh spinner cycles through, taken from the feature palette.
		_swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(), colors.getButtonPressed(), color);

		return _swipeRefreshLayout;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		_adapter = new TweetAdapter();
		setListAdapter(_adapter);

		if (_twitter != null) {

			if (!_isInScroller) {

				// Hides the list behind the progress view and blocks pulls until onLoadFinished
				// shows the list and enables refresh again.
				setListShown(false);
				_swipeRefreshLayout.setEnabled(false);
			}

			// initLoader with id 0 reuses a running loader, for example after a configuration
			// change, and delivers its last result; update restarts the same id.
			getLoaderManager().initLoader(0, null, this);
		} else if (!_isInScroller) {

			_swipeRefreshLayout.setEnabled(false);
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// Drops the references to the header views once the view hierarchy is gone.
		reset(this);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// 7333 returns from posting, 7334 from replying, 7335 from a login made for a retweet and
		// 7336 from a login made for a favorite. Each one first syncs the login state, which may
		// reload the list.
		switch (requestCode) {

			case 7333:
			case 7334:

				updateLoggedInState(data);

				break;

			case 7335:

				updateLoggedInState(data);

				// The status id was passed through the login activity as an extra. Once logged in,
				// doRetweet shows its confirmation dialog for that status.
				if (_isLoggedIn && data != null && data.hasExtra("com.quavaren.wallaby.TwitterPostListFragment.STATUS_ID")) {

					doRetweet(data.getLongExtra("com.quavaren.wallaby.TwitterPostListFragment.STATUS_ID", 0));
				}

				break;

			case 7336:

				updateLoggedInState(data);

				if (_isLoggedIn && data != null && data.hasExtra("com.quavaren.wallaby.TwitterPostListFragment.STATUS_ID") && data.hasExtra("com.quavaren.wallaby.TwitterPostListFragment.ADD_FAVORITE")) {

					// Both the status id and the add or remove flag must come back before the
					// favorite is retried.
					doFavorite(data.getLongExtra("com.quavaren.wallaby.TwitterPostListFragment.STATUS_ID", 0), data.getBooleanExtra("com.quavaren.wallaby.TwitterPostListFragment.ADD_FAVORITE", false));
				}

				break;
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<List<Status>> onCreateLoader(int id, Bundle args) {

		// The loader gets the handles, the consumer credentials, the replies flag and the item
		// limit; the same limit is applied again in TweetAdapter.setData.
		return new TweetLoader(getActivity(), _feature.getHandles(), _twitter.getConsumerKey(), _twitter.getConsumerSecret(), _feature.showReplies(), _feature.getLimit());
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<List<Status>> loader, List<Status> data) {

		// The loader's login state replaces any value set earlier by activity results.
		_isLoggedIn = ((TweetLoader) loader).isLoggedIn();

		// The overrides are cleared on every load, so the fresh statuses' own retweeted and
		// favorited flags apply again.
		_retweets.clear();
		_favorites.clear();

		_adapter.setData(data);

		if (!_isInScroller) {

			_swipeRefreshLayout.setRefreshing(false);
			_swipeRefreshLayout.setEnabled(true);

			// The list is shown with animation only while the fragment is resumed, and without
			// animation otherwise.
			if (isResumed()) {

				setListShown(true);
			} else {

				setListShownNoAnimation(true);
			}
		} else {

			if (_readyListener != null) {

				// Called on every finished load, including reloads, so the listener may receive
				// the same adapter more than once.
				_readyListener.onListFeatureReady(this, _feature, _adapter);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<List<Status>> loader) {

		// nothing to do
	}

	/* (non-Javadoc)
	 * @see android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener#onRefresh()
	 */
	@Override
	public void onRefresh() {

		// A soft reload: the list stays visible, and the spinner started by the pull keeps running
		// until onLoadFinished stops it.
		update(false);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		// getView tags the reply, retweet and favorite buttons with their Status and tags the
		// avatar, name and date with URL strings, which the last branch opens.
		int id = v.getId();

		if (id == R.id.twitterItemTwitterButton) {

			showWebsite(_twitterLink);
		} else if (id == R.id.twitterItemReplyButton) {

			doReply((Status) v.getTag());
		} else if (id == R.id.twitterItemRetweetButton) {

			doRetweet(((Status) v.getTag()).getId());
		} else if (id == R.id.twitterItemFavoriteButton) {

			// A selected favorite button means the status is already a favorite, so a click asks
			// for the opposite state.
			doFavorite(((Status) v.getTag()).getId(), !v.isSelected());
		} else if ((v.getTag() instanceof String)) {

			showWebsite((String) v.getTag());
		}
	}

	/* (non-Javadoc)
	 * @see com.talvetix.util.RichTextUtils.CustomUrlSpan.OnCustomUrlSpanClickListener#onClick(android.view.View, java.lang.String)
	 */
	@Override
	public void onClick(View widget, String url) {

		// Called by the link spans that getView puts over mentions, hashtags, media and URLs in
		// the tweet text.
		showWebsite(url);
	}

	/* (non-Javadoc)
	 * @see com.quavaren.wallaby.feature.ListFeatureInterface#setOnListFeatureReadyListener(com.quavaren.wallaby.feature.ListFeatureInterface.OnListFeatureReadyListener)
	 */
	@Override
	public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {

		_readyListener = listener;
	}

	/**
	 * Wired to the post button by inject. With more than one handle the user picks one, and the
	 * picked position indexes the raw handle list, not the "@"-prefixed label.
	 */
	public void onPostButtonClick() {

		if (_handleChoices.length > 1) {

			ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.twitter_choose_handle, _handleChoices, true);

			dialog.setListDialogFragmentListener(new ListDialogFragmentListener() {

				@Override
				public void onListItemSelected(ListDialogFragment dialogFragment, int position) {

					doPost(_feature.getHandles().get(position));
				}
			});

			dialog.show(getChildFragmentManager(), "list");
		} else {
			// Just post immediately
			doPost(_feature.getHandles().get(0));
		}
	}

	/**
	 * A null result or an unchanged state does nothing. A missing extra counts as logged out. Any
	 * change triggers a soft reload, with the spinner shown in standalone mode.
	 */
	private void updateLoggedInState(Intent data) {

		if (data != null) {

			boolean isLoggedIn = data.getBooleanExtra("isLoggedIn", false);

			if (isLoggedIn != _isLoggedIn) {

				_isLoggedIn = isLoggedIn;

				if (!_isInScroller) {

					_swipeRefreshLayout.setRefreshing(true);
				}

				update(false);
			}
		}
	}

	/**
	 * A hashtag handle is prefilled as the message, for example "#tag " with a trailing space; any
	 * other handle is sent as the screen name to reply to.
	 */
	private void doPost(String handle) {

		Intent intent = new Intent(getActivity(), TwitterShareActivity.class);
		intent.putExtra("_consumerKey", _twitter.getConsumerKey());
		intent.putExtra("_consumerSecret", _twitter.getConsumerSecret());
		intent.putExtra("callbackUrl", _twitter.getCallbackUrl());

		if (handle.startsWith("#")) {

			intent.putExtra("message", handle + " ");
		} else {
			intent.putExtra("inReplyToScreenName", handle);
		}

		Fragment parentFragment = getParentFragment();

		// Fragment.startActivityForResult on the parent sends the result to the parent's
		// onActivityResult, not to this fragment's.
		if (parentFragment != null) {

			parentFragment.startActivityForResult(intent, 7333);
		} else {

			startActivityForResult(intent, 7333);
		}
	}

	/**
	 * A hard update also hides the list behind the progress view and disables pulling. Either kind
	 * restarts loader 0, and onLoadFinished later restores both.
	 */
	private void update(boolean hard) {

		if (!_isInScroller && hard) {

			if (isResumed()) {

				setListShown(false);
			} else {

				setListShownNoAnimation(false);
			}

			_swipeRefreshLayout.setEnabled(false);
		}

		getLoaderManager().restartLoader(0, null, this);
	}

	private void showWebsite(String link) {

		DetailDisplayType displayType = _feature.getContentDisplayType();

		// For EXTERNAL links, an ACTION_VIEW intent opens the link if some app can handle it, and
		// an alert is shown otherwise. For any other display type, the host shows a
		// WebLinkFragment drawn in the feature's colors.
		if (displayType == DetailDisplayType.EXTERNAL) {

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

			if (intent.resolveActivity(getActivity().getPackageManager()) != null) {

				startActivity(intent);
			} else {

				AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false).show(getChildFragmentManager(), "alert");
			}
		} else {

			FeatureColors colors = _feature.getColors();
			_featureSupport.showFeatureContentFragment(_feature, displayType, WebLinkFragment.newInstance(link, colors.getBackground(), colors.getForeground()));
		}
	}

	/**
	 * The reply carries both the status id and its author's screen name, and returns with code
	 * 7334.
	 */
	private void doReply(Status status) {

		Intent intent = new Intent(getActivity(), TwitterShareActivity.class);
		intent.putExtra("_consumerKey", _twitter.getConsumerKey());
		intent.putExtra("_consumerSecret", _twitter.getConsumerSecret());
		intent.putExtra("callbackUrl", _twitter.getCallbackUrl());
		intent.putExtra("inReplyToStatusId", status.getId());
		intent.putExtra("inReplyToScreenName", status.getUser().getScreenName());

		Fragment parentFragment = getParentFragment();

		if (parentFragment != null) {

			parentFragment.startActivityForResult(intent, 7334);
		} else {

			startActivityForResult(intent, 7334);
		}
	}

	/**
	 * When logged out, the share activity opens in login-only mode carrying the status id, and
	 * code 7335 brings the flow back here. When logged in, the user confirms first; a successful
	 * RetweetTask records the id so the button is drawn selected, and a failure shows a
	 * no-connection alert.
	 */
	private void doRetweet(final long statusId) {

		if (!_isLoggedIn) {

			Intent intent = new Intent(getActivity(), TwitterShareActivity.class);
			intent.putExtra("_consumerKey", _twitter.getConsumerKey());
			intent.putExtra("_consumerSecret", _twitter.getConsumerSecret());
			intent.putExtra("callbackUrl", _twitter.getCallbackUrl());
			intent.putExtra("loginOnly", true);
			intent.putExtra("com.quavaren.wallaby.TwitterPostListFragment.STATUS_ID", statusId);

			Fragment parentFragment = getParentFragment();

			if (parentFragment != null) {

				parentFragment.startActivityForResult(intent, 7335);
			} else {
				startActivityForResult(intent, 7335);
			}
		} else {

			AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.twitter_retweet_confirmation, true);

			dialog.setAlertDialogFragmentListener(new AlertDialogFragmentListener() {

				@Override
				public void onAlertDialogPositiveButton(AlertDialogFragment dialogFragment) {

					new RetweetTask() {

						@Override
						protected void onPostExecute(Boolean result) {

							if (result) {

								_retweets.add(statusId);
								_adapter.notifyDataSetChanged();
							} else {
								AlertDialogFragment.newInstance(R.string.share_twitter_no_connection, false).show(getChildFragmentManager(), "alert");
							}
						}
					}.execute(statusId);
				}

				@Override
				public void onAlertDialogNegativeButton(AlertDialogFragment dialogFragment) {

				}
			});

			dialog.show(getChildFragmentManager(), "alert");
		}
	}

	/**
	 * AsyncTask params are typed Long, so the flag is sent as 1 or 0: add=true becomes execute(id,
	 * 1L), which FavoriteTask reads back as params[1] != 0. On success the override map stores the
	 * requested state and the rows redraw.
	 */
	private void doFavorite(final long statusId, final boolean add) {

		if (!_isLoggedIn) {

			Intent intent = new Intent(getActivity(), TwitterShareActivity.class);
			intent.putExtra("_consumerKey", _twitter.getConsumerKey());
			intent.putExtra("_consumerSecret", _twitter.getConsumerSecret());
			intent.putExtra("callbackUrl", _twitter.getCallbackUrl());
			intent.putExtra("loginOnly", true);
			intent.putExtra("com.quavaren.wallaby.TwitterPostListFragment.STATUS_ID", statusId);
			intent.putExtra("com.quavaren.wallaby.TwitterPostListFragment.ADD_FAVORITE", add);

			Fragment parentFragment = getParentFragment();

			if (parentFragment != null) {

				parentFragment.startActivityForResult(intent, 7336);
			} else {

				startActivityForResult(intent, 7336);
			}
		} else {

			new FavoriteTask() {

				@Override
				protected void onPostExecute(Boolean result) {

					if (result) {

						_favorites.put(statusId, add);
						_adapter.notifyDataSetChanged();
					} else {

						AlertDialogFragment.newInstance(R.string.share_twitter_no_connection, false).show(getChildFragmentManager(), "alert");
					}
				}
			}.execute(statusId, add ? 1L : 0L);
		}
	}

	/**
	 * Base for the single-call Twitter actions. The result is false when the API, the token or the
	 * secret is missing, or when the call throws TwitterException, and true otherwise; callers
	 * show an alert on false.
	 */
	private abstract class TwitterTask extends AsyncTask<Long, Void, Boolean> {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {

			// Reads the preferences lazily on the UI thread, so doInBackground only reads the
			// cached field.
			if (_preferences == null) {

				_preferences = getActivity().getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE);
			}
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Long... params) {

			String token = _preferences.getString("token", null);
			String secret = _preferences.getString("secret", null);

			if (_twitter == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {

				return false;
			}

			// Builds a new twitter4j client for each run from the consumer credentials and the
			// stored access token.
			twitter4j.Twitter twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(_twitter.getConsumerKey(), _twitter.getConsumerSecret());
			twitter.setOAuthAccessToken(new AccessToken(token, secret));

			try {

				doTwitterAction(twitter, params);
			} catch (TwitterException e) {
				Log.e(TAG, "TwitterException while retweeting: " + e.getMessage(), e);
				return false;
			}

			return true;
		}

		/**
		 * @param params first parameter is the Status ID
		 */
		protected abstract void doTwitterAction(twitter4j.Twitter twitter, Long... params) throws TwitterException;
	}

	/**
	 * Retweets the status whose id is params[0].
	 */
	private class RetweetTask extends TwitterTask {

		@Override
		protected void doTwitterAction(twitter4j.Twitter twitter, Long... params) throws TwitterException {

			twitter.retweetStatus(params[0]);
		}
	}

	private class FavoriteTask extends TwitterTask {

		/* (non-Javadoc)
		 * @see com.quavaren.wallaby.TwitterPostListFragment.TwitterTask#doTwitterAction(twitter4j.Twitter, java.lang.Long[])
		 */
		@Override
		protected void doTwitterAction(twitter4j.Twitter twitter, Long... params) throws TwitterException {

			// params[1] is the 1 or 0 flag that doFavorite encodes.
			boolean add = params[1] != 0;

			if (add) {

				twitter.createFavorite(params[0]);
			} else {
				twitter.destroyFavorite(params[0]);
			}
		}
	}

	/**
	 * View holder kept in the row's tag. The first get for a new row binds, colors and wires the
	 * views once; recycled rows reuse it, so getView only changes their content and tags.
	 */
	static class Holder {

		ColorableImageButton twitterButton;
		TextView fullName;
		TextView date;
		TextView screenName;
		ColorableImageButton replyButton;
		NetworkImageView image;
		ColorableImageButton retweetButton;
		ColorableImageButton favoriteButton;
		TextView status;

		public static Holder get(View v, TwitterPosts feature, OnClickListener onClickListener) {

			Holder holder;

			if (v.getTag() instanceof Holder) {

				holder = (Holder) v.getTag();

			} else {

				holder = new Holder(v, feature, onClickListener);
			}

			return holder;
		}

		private Holder(View v, TwitterPosts feature, OnClickListener onClickListener) {

			inject(this, v);

			FeatureColors colors = feature.getColors();

			int color = colors.getForeground();

			// The bird button is tinted by multiplying, like the post button icon in onCreateView.
			twitterButton.setColorFilter(feature.getBirdColor(), PorterDuff.Mode.MULTIPLY);
			twitterButton.setOnClickListener(onClickListener);

			image.setOnClickListener(onClickListener);

			fullName.setTextColor(color);
			fullName.setOnClickListener(onClickListener);

			screenName.setTextColor(color);
			screenName.setOnClickListener(onClickListener);

			date.setTextColor(color);
			date.setOnClickListener(onClickListener);

			status.setTextColor(color);
			status.setLinkTextColor(feature.getLinkColor());
			// LinkMovementMethod is what makes the CustomUrlSpan links in the tweet text
			// clickable.
			status.setMovementMethod(LinkMovementMethod.getInstance());

			replyButton.setColors(colors);
			replyButton.setOnClickListener(onClickListener);

			retweetButton.setColors(colors);
			retweetButton.setOnClickListener(onClickListener);

			favoriteButton.setColors(colors);
			favoriteButton.setOnClickListener(onClickListener);

			// Stored last; this tag is what get checks to reuse the holder.
			v.setTag(this);
		}

		/**
		 * Binds each field by view id; findRequiredView fails if an id is missing from the row
		 * layout, and the string argument names the field in that error.
		 */
		public static void inject(Holder target, Object source) {

			ButterKnife.Finder finder = ButterKnife.Finder.VIEW;

			target.twitterButton = (ColorableImageButton) finder.findRequiredView(source, R.id.twitterItemTwitterButton, "field 'twitterButton'");
			target.fullName = (TextView) finder.findRequiredView(source, R.id.twitterItemFullName, "field 'fullName'");
			target.date = (TextView) finder.findRequiredView(source, R.id.twitterItemDate, "field 'date'");
			target.screenName = (TextView) finder.findRequiredView(source, R.id.twitterItemScreenName, "field 'screenName'");
			target.replyButton = (ColorableImageButton) finder.findRequiredView(source, R.id.twitterItemReplyButton, "field 'replyButton'");
			target.image = (NetworkImageView) finder.findRequiredView(source, R.id.twitterItemImage, "field 'image'");
			target.retweetButton = (ColorableImageButton) finder.findRequiredView(source, R.id.twitterItemRetweetButton, "field 'retweetButton'");
			target.favoriteButton = (ColorableImageButton) finder.findRequiredView(source, R.id.twitterItemFavoriteButton, "field 'favoriteButton'");
			target.status = (TextView) finder.findRequiredView(source, R.id.twitterItemStatus, "field 'status'");
		}
	}

	private class TweetAdapter extends ArrayAdapter<Status> implements DateAdapterInterface {

		private final LayoutInflater _inflater;
		/**
		 * Mention and hashtag formats take one encoded argument; the tweet format takes the screen
		 * name and the status id.
		 */
		private final String _mentionUrlFormat;
		private final String _hashtagUrlFormat;
		private final String _tweetUrlFormat;

		public TweetAdapter() {

			super(TwitterPostListFragment.this.getActivity(), 0);
			_inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			_mentionUrlFormat = getString(R.string.twitter_mention_url_format);
			_hashtagUrlFormat = getString(R.string.twitter_hashtag_url_format);
			_tweetUrlFormat = getString(R.string.twitter_tweet_url_format);
		}

		/**
		 * The adapter is always cleared first, so null data leaves it empty. A limit of 0 means
		 * every status is added; otherwise at most the first limit are added, so a limit of 5 with
		 * 12 statuses shows 5. addAll on a collection exists only from Honeycomb, so older
		 * versions add one status at a time.
		 */
		public void setData(List<Status> data) {

			clear();

			if (data != null) {

				int limit = _feature.getLimit();

				if (limit == 0) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

						addAll(data);
					} else {

						for (Status update : data) {

							add(update);
						}
					}
				} else {

					for (int i = 0; i < data.size() && i < limit; i++) {

						add(data.get(i));
					}
				}
			}
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@SuppressLint("SetTextI18n")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v;

			if (convertView == null) {

				v = _inflater.inflate(R.layout.twitter_status_list_item, parent, false);
			} else {
				v = convertView;
			}

			Status status = getItem(position);

			Holder holder = Holder.get(v, _feature, TwitterPostListFragment.this);

			// For a retweet the original tweet is shown, so its author, text, id and flags are
			// used, and reply, retweet and favorite act on the original.
			if (status.isRetweet()) {

				status = status.getRetweetedStatus();
			}

			User user = status.getUser();

			// Screen names are URL-encoded; Locale.US keeps any number formatting independent of
			// the device locale.
			String userUrl = String.format(Locale.US, _mentionUrlFormat, Uri.encode(user.getScreenName()));
			String tweetUrl = String.format(Locale.US, _tweetUrlFormat, Uri.encode(user.getScreenName()), status.getId());

			String imageUrl = user.getMiniProfileImageURL();

			// The avatar loads through the host's shared Volley ImageLoader; the tag gives the
			// click handler the profile URL.
			holder.image.setImageUrl(imageUrl, _volleyProvider.getImageLoader());
			holder.image.setTag(userUrl);

			holder.fullName.setText(user.getName());
			holder.fullName.setTag(userUrl);

			holder.screenName.setText("@" + user.getScreenName());
			holder.screenName.setTag(userUrl);

			holder.date.setText(getAgeString(status.getCreatedAt()));
			holder.date.setTag(tweetUrl);

			// Spans are placed using the entity offsets, which refer to the unchanged tweet text.
			SpannableStringBuilder ssb = new SpannableStringBuilder(status.getText());

			for (UserMentionEntity mention : status.getUserMentionEntities()) {

				CustomUrlSpan urlSpan = new CustomUrlSpan(String.format(Locale.US, _mentionUrlFormat, Uri.encode(mention.getScreenName())), TwitterPostListFragment.this);
				ssb.setSpan(urlSpan, mention.getStart(), mention.getEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}

			for (HashtagEntity hashtag : status.getHashtagEntities()) {

				CustomUrlSpan urlSpan = new CustomUrlSpan(String.format(Locale.US, _hashtagUrlFormat, Uri.encode(hashtag.getText())), TwitterPostListFragment.this);
				ssb.setSpan(urlSpan, hashtag.getStart(), hashtag.getEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}

			for (MediaEntity media : status.getMediaEntities()) {

				CustomUrlSpan urlSpan = new CustomUrlSpan(media.getMediaURL(), TwitterPostListFragment.this);
				ssb.setSpan(urlSpan, media.getStart(), media.getEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}

			URLEntity[] urls = status.getURLEntities();

			// URLs are replaced from last to first, so each replacement only changes text after
			// the offsets still to be used. For example, shortening a 23-character link to 15
			// display characters moves only the text after it. SpannableStringBuilder moves the
			// spans set earlier along with their text. The click still opens url.getURL(), not the
			// display text.
			for (int i = urls.length - 1; i >= 0; i--) {

				URLEntity url = urls[i];

				CustomUrlSpan urlSpan = new CustomUrlSpan(url.getURL(), TwitterPostListFragment.this);
				ssb.setSpan(urlSpan, url.getStart(), url.getEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				ssb.replace(url.getStart(), url.getEnd(), url.getDisplayURL());
			}

			holder.status.setText(ssb);

			long statusId = status.getId();

			holder.replyButton.setTag(status);

			// Selected if the server reports a retweet or this session retweeted it.
			holder.retweetButton.setSelected(status.isRetweeted() || _retweets.contains(statusId));
			holder.retweetButton.setTag(status);

			// An override wins when present: a status the server marks as a favorite but that the
			// user removed has false stored, so it is drawn unselected. Without an override the
			// server flag decides.
			boolean isFavorite = (!_favorites.containsKey(statusId) && status.isFavorited()) || Boolean.TRUE.equals(_favorites.get(statusId));
			holder.favoriteButton.setSelected(isFavorite);
			holder.favoriteButton.setTag(status);

			return v;
		}

		/*
		 * (non-Javadoc)
		 * @see com.quavaren.wallaby.feature.DateAdapterInterface#getDateForItem(int)
		 */
		@Override
		public Date getDateForItem(int position) {

			// Uses the listed status's own date, which for a retweet is the retweet's time, not
			// the original tweet's date shown by getView.
			return getItem(position).getCreatedAt();
		}
	}

	/**
	 * Under a minute gives seconds, under an hour minutes, and under a day hours, each truncated:
	 * 90,000 ms gives 90000/60/1000 = 1, so "1m". Older dates use "d MMM", plus the two-digit year
	 * when it differs from the current year. A date in the future gives a negative diff and lands
	 * in the seconds branch.
	 */
	private static String getAgeString(Date date) {

		long diff = System.currentTimeMillis() - date.getTime();

		String age;

		if (diff < 60 * 1000) {

			age = String.format(DEFAULT_LOCALE, "%ds", diff / 1000);
		} else if (diff < 60 * 60 * 1000) {

			age = String.format(DEFAULT_LOCALE, "%dm", diff / 60 / 1000);
		} else if (diff < 24 * 60 * 60 * 1000) {

			age = String.format(DEFAULT_LOCALE, "%dh", diff / 60 / 60 / 1000);
		} else {

			String year = YEAR_FORMAT.format(date);
			age = DATE_FORMAT.format(date);

			// If it's not this year, mark the year of the date
			if (!year.equals(YEAR_FORMAT.format(new Date()))) {

				age += " " + year;
			}
		}

		return age;
	}

	/**
	 * From Ice Cream Sandwich on, ViewCompat answers directly. On older versions the list can
	 * scroll up if its first visible position is past 0 or its first child sits above the top
	 * padding. An empty list never counts as scrollable on that path.
	 */
	private static boolean canListViewScrollUp(ListView list) {

		boolean canScrollUp = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			canScrollUp = ViewCompat.canScrollVertically(list, -1);
		} else if (list.getChildCount() > 0 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < list.getPaddingTop())) {

			canScrollUp = true;
		}

		return canScrollUp;
	}

	/**
	 * The swipe layout's child is the whole base view, so this override checks the inner ListView
	 * instead; a hidden list, as while the progress view shows, counts as not scrollable.
	 */
	private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

		public ListFragmentSwipeRefreshLayout(Context context) {

			super(context);
		}

		/* (non-Javadoc)
		 * @see android.support.v4.widget.SwipeRefreshLayout#canChildScrollUp()
		 */
		@Override
		public boolean canChildScrollUp() {

			ListView list = getListView();

			return list.getVisibility() == VISIBLE && canListViewScrollUp(list);
		}
	}

	/**
	 * Clears the references bound by inject; onDestroyView calls it.
	 */
	public static void reset(TwitterPostListFragment target) {
		target._postButton = null;
		target._title = null;
	}

	/**
	 * Binds the post button and the title from the fragment's view and sends post button clicks to
	 * onPostButtonClick.
	 */
	public static void inject(final TwitterPostListFragment target, Object source) {
		ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
		View view = finder.findRequiredView(source, R.id.twitterPostsButton, "field '_postButton' and method 'onPostButtonClick'");
		target._postButton = (TextView) view;
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				target.onPostButtonClick();
			}
		});
		target._title = (TextView) finder.findRequiredView(source, R.id.twitterPostsTitle, "field '_title'");
	}
}
