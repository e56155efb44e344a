/*
 * Shows a feature's Facebook posts in a list filled by a FacebookPostLoader, and lets the user
 * post a message to one of the feature's handles. When the activity is created it first settles on
 * an access token: the current user token if still valid, otherwise an app token. That app token
 * is built from the SDK's client token, or fetched over Volley with a client-credentials grant.
 * Only once a token exists does loadPosts start loader 0, and onLoadFinished then fills the
 * adapter, builds the handle chooser and either reveals the list or, when embedded in a scroller,
 * hands the adapter to the ready listener. Posting needs a token with publish_actions; without one
 * a login is started, and a successful login reloads the posts and resumes the post flow.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quavaren.loader.FacebookPostLoader;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.TextDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostListFragment extends ListWithProgressFragment implements LoaderManager.LoaderCallbacks<ArrayList<FacebookPost>>,
		SwipeRefreshLayout.OnRefreshListener, FacebookCallback<LoginResult>, ListFeatureInterface {
	private static final String TAG = FacebookPostListFragment.class.getSimpleName();

	private static final Locale DEFAULT_LOCALE = Locale.getDefault();
	/**
	 * Day and abbreviated month, used by getAgeString for posts at least a day old.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", DEFAULT_LOCALE);
	/**
	 * Two-digit year, appended by getAgeString only when it differs from the current year.
	 */
	private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", DEFAULT_LOCALE);

	private FeatureSupportInterface _featureSupport;
	private VolleyProvider _volleyProvider;
	private FacebookPosts _feature;
	/**
	 * Set by onSuccess so that the next onLoadFinished reopens the post flow once, then cleared
	 * there.
	 */
	private boolean _doPostOnLoad = false;
	/**
	 * When true no view is created and loaded posts go to the ready listener; every use of
	 * _swipeRefreshLayout or setListShown is guarded by it.
	 */
	private boolean _isInScroller;
	private FacebookPostAdapter _adapter;
	private SwipeRefreshLayout _swipeRefreshLayout;
	/**
	 * Token string put into user image URLs by the adapter: the user token, "appId|clientToken",
	 * or the fetched app token.
	 */
	private String _accessToken;
	private OnListFeatureReadyListener _readyListener;
	/**
	 * Display names in the same order as _feature.getHandles(), so an index chosen in the dialog
	 * maps straight back to a handle.
	 */
	private String[] _handleChoices;
	/**
	 * Supplied by the loader and keyed by handle; doPost reads its name and canPost.
	 */
	private HashMap<String, FacebookPostLoader.FacebookHandleInfo> _handleInfoMap;
	/**
	 * Set only when onPostButtonClick starts a login, and cleared by each login outcome, so
	 * unrelated logins don't trigger a refresh.
	 */
	private boolean _refreshOnFacebookLogin;
	/**
	 * Created in onCreate and fed in onActivityResult so that login results reach this fragment's
	 * callbacks.
	 */
	private CallbackManager _facebookCallbackManager;

	TextView _postButton;
	TextView _title;

	/**
	 * Both values are read back from the arguments in onAttach.
	 */
	public static FacebookPostListFragment newInstance(FacebookPosts feature, boolean isInScroller) {
		FacebookPostListFragment fragment = new FacebookPostListFragment();
		Bundle args = new Bundle(2);
		args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
		args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressWarnings("WeakerAccess")
	public FacebookPostListFragment() {
		super(R.layout.fragment_facebook_post_list);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement both interfaces; a failed cast is rethrown with a message naming
		// them.
		try {
			_featureSupport = (FeatureSupportInterface) context;
			_volleyProvider = (VolleyProvider) context;
		}
		catch (final ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement " + FeatureSupportInterface.class.getSimpleName()
					+ " and " + VolleyProvider.class.getSimpleName());
		}

		// Arguments are read here because onCreateView and onActivityCreated depend on _feature
		// and _isInScroller.
		Bundle args = getArguments();
		_isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
		_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_facebookCallbackManager = CallbackManager.Factory.create();
		// Registered at creation so a login started later from the post button reports back here.
		LoginManager.getInstance().registerCallback(_facebookCallbackManager, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// In scroller mode there is no view at all; the list and swipe layout are then never used.
		if (_isInScroller) {
			return null;
		}
		View result = super.onCreateView(inflater, container, savedInstanceState);
		if (result == null) {
			return null;
		}

		// Consume all touches so they don't fall through to the views below
		result.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every event; calling performClick on release keeps the
				// view's click handling working.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return true;
			}
		});

		_postButton = (TextView)result.findViewById(R.id.facebookPostsButton);
		_postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPostButtonClick();
			}
		});
		_title = (TextView)result.findViewById(R.id.facebookPostsTitle);

		FeatureColors colors = _feature.getColors();
		final int foregroundColor = colors.getForeground();
		final int backgroundColor = colors.getBackground();

		if (_feature.showTitle()) {
			_title.setText(_feature.getName());
			_title.setTextColor(foregroundColor);
		}
		else {
			_title.setVisibility(View.GONE);
		}

		if (!_feature.hasPosting()) {
			_postButton.setVisibility(View.GONE);
		}
		else {
			_postButton.setTextColor(foregroundColor);
			// Index 0 is the start compound drawable, tinted by multiplying with the logo color;
			// it is null if the layout sets none.
			Drawable logo = _postButton.getCompoundDrawables()[0];
			if (logo != null) {
				logo.setColorFilter(_feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
			}
		}

		Resources resources = getResources();
		ListView listView = (ListView)result.findViewById(android.R.id.list);
		Drawable divider = FeatureColors.createDividerDrawable(resources, foregroundColor,
				FeatureColors.ImagePosition.NONE);
		listView.setDivider(divider);
		listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));

		// The inflated layout is wrapped in a swipe layout whose canChildScrollUp asks the list,
		// and the wrapper becomes the fragment's root view.
		_swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
		_swipeRefreshLayout.addView(result,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		_swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		_swipeRefreshLayout.setOnRefreshListener(this);
		_swipeRefreshLayout.setBackgroundColor(backgroundColor);
		// The refresh spinner cycles through these four colors.
		_swipeRefreshLayout.setColorSchemeColors(colors.getHeader(),
				colors.getButtonSelected(),
				colors.getButtonPressed(),
				foregroundColor);

		return _swipeRefreshLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created here rather than in onCreateView so it also exists in scroller mode, where no
		// view is made.
		_adapter = new FacebookPostAdapter();
		setListAdapter(_adapter);

		Facebook facebook = (Facebook)_featureSupport.getApiOfType(Api.ApiType.FACEBOOK);
		// Without a configured Facebook API nothing is loaded.
		if (facebook != null) {
			if (!_isInScroller) {
				// List hidden and refresh disabled until the first load finishes; onLoadFinished
				// turns both back on.
				setListShown(false);
				_swipeRefreshLayout.setEnabled(false);
			}
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if (accessToken != null && !accessToken.isExpired()) {
				_accessToken = accessToken.getToken();
				loadPosts();
			}
			else {
				// A missing or expired token is cleared, so onCreateLoader then passes null
				// instead of the expired token.
				AccessToken.setCurrentAccessToken(null);
				String clientToken = FacebookSdk.getClientToken();
				// With no client token yet, an app token is requested from the Graph API's OAuth
				// endpoint using the client-credentials grant.
				if (clientToken == null) {
					StringRequest request = new StringRequest(
							"https://graph.facebook.com/oauth/access_token?client_id=" + facebook.getApplicationId()
									+ "&client_secret=" + facebook.getApplicationSecret()
									+ "&grant_type=client_credentials",
							new Response.Listener<String>() {
								@Override
								public void onResponse(String s) {
									try {
										JSONObject j = new JSONObject(s);
										_accessToken = j.optString("access_token", null);
										if (_accessToken != null) {
											// The token has the form "appId|rest"; the part after
											// the first bar is stored as the client token, so
											// later creations take the else branch and build the
											// token without a request (for example "123|abc"
											// stores "abc").
											String clientToken = _accessToken.split("\\|", 2)[1];
											FacebookSdk.setClientToken(clientToken);
											loadPosts();
										}
										else {
											Log.e(TAG, "Error missing client access token: " + s);
										}
									}
									catch (JSONException e) {
										Log.e(TAG, "Error parsing client access token: " + s);
									}
								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError volleyError) {
									Log.e(TAG, "Error getting client access token: " + volleyError.getMessage(), volleyError);
									// On a network failure the list and refresh come back so the
									// user can retry by pulling down.
									if (!_isInScroller) {
										setListShown(true);
										_swipeRefreshLayout.setEnabled(true);
									}
								}
							}
					);
					// Tagged with this fragment so onStop's cancelAll(this) drops it.
					request.setTag(this);
					_volleyProvider.getRequestQueue().add(request);
				}
				else {
					// App token rebuilt locally in the same "appId|clientToken" form the request
					// returns.
					_accessToken = FacebookSdk.getApplicationId() + "|" + FacebookSdk.getClientToken();
					loadPosts();
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Drops the pending token request so its callbacks don't run after the fragment stops.
		_volleyProvider.getRequestQueue().cancelAll(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so a login result reaches onSuccess, onCancel or onError.
		_facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FacebookPost post = _adapter.getItem(position);
		Log.d(TAG, "onListItemClick: " + post.getId());
		// Opens the detail fragment for the tapped post using the feature's display type.
		_featureSupport.showFeatureContentFragment(_feature,
				_feature.getContentDisplayType(),
				FacebookPostFragment.newInstance(_feature, post));
	}

	@Override
	public Loader<ArrayList<FacebookPost>> onCreateLoader(int id, Bundle args) {
		// The loader takes the current AccessToken object, not _accessToken, plus the feature's
		// handles and limit.
		return new FacebookPostLoader(getActivity(),
				_feature.getHandles(),
				AccessToken.getCurrentAccessToken(),
				_feature.getLimit());
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<FacebookPost>> loader, ArrayList<FacebookPost> data) {
		// A null list just clears the adapter.
		_adapter.setData(data);
		_handleInfoMap = ((FacebookPostLoader)loader).getHandleInfoMap();
		List<String> handles = _feature.getHandles();
		_handleChoices = new String[handles.size()];
		// Falls back to the raw handle when the loader has no info for it: handles ["a","b"] with
		// only "a" named "Alpha" give ["Alpha","b"].
		for (int i=0 ; i<_handleChoices.length ; i++) {
			FacebookPostLoader.FacebookHandleInfo info = _handleInfoMap.get(handles.get(i));
			_handleChoices[i] = (info != null) ? info.name : handles.get(i);
		}
		if (!_isInScroller) {
			_swipeRefreshLayout.setRefreshing(false);
			_swipeRefreshLayout.setEnabled(true);
			// Animates the reveal only when resumed; otherwise the list is shown without
			// animation.
			if (isResumed()) {
				setListShown(true);
			}
			else {
				setListShownNoAnimation(true);
			}
			// Resumes the post flow exactly once after a login-triggered reload.
			if (_doPostOnLoad) {
				_doPostOnLoad = false;
				onPostButtonClick();
			}
		}
		else if (_readyListener != null) {
			_readyListener.onListFeatureReady(this, _feature, _adapter);
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<FacebookPost>> loader) {

	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads without hiding the list, since the swipe spinner already shows
		// progress.
		update(false);
	}

	@Override
	public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
		_readyListener = listener;
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		AccessToken accessToken = loginResult.getAccessToken();
		if (accessToken != null) {
			_accessToken = accessToken.getToken();
		}
		// The spinner is started by hand because this refresh doesn't come from a swipe;
		// _doPostOnLoad reopens posting when the reload finishes.
		if (_refreshOnFacebookLogin) {
			_refreshOnFacebookLogin = false;
			_doPostOnLoad = true;
			_swipeRefreshLayout.setRefreshing(true);
			onRefresh();
		}
	}

	@Override
	public void onCancel() {
		_refreshOnFacebookLogin = false;
	}

	@Override
	public void onError(FacebookException error) {
		_refreshOnFacebookLogin = false;
		Log.e(TAG, "Exception opening Facebook session: " + error.getMessage(), error);
	}

	private void onPostButtonClick() {
		// Before the first load there are no choices, so the button does nothing.
		if (_handleChoices == null || _handleChoices.length == 0) {
			return;
		}
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Posting needs a live token with publish_actions; otherwise a login asking for it is
		// started and onSuccess carries on.
		if (accessToken == null
				|| accessToken.isExpired()
				|| !accessToken.getPermissions().contains("publish_actions")) {
			_refreshOnFacebookLogin = true;
			LoginManager.getInstance().logInWithPublishPermissions(this,
					Collections.singleton("publish_actions"));
			return;
		}
		// With several handles the user picks one; the chosen index is valid for both
		// _handleChoices and the handle list.
		if (_handleChoices.length > 1) {
			ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.facebook_post_to, _handleChoices, true);
			dialog.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {
				@Override
				public void onListItemSelected(ListDialogFragment listDialogFragment, int which) {
					doPost(_feature.getHandles().get(which));
				}
			});
			dialog.show(getChildFragmentManager(), "list");
		}
		else {
			doPost(_feature.getHandles().get(0));
		}
	}

	private void loadPosts() {
		// initLoader reuses loader 0 and its data if it already exists, while update restarts it
		// to fetch fresh posts.
		getLoaderManager().initLoader(0, null, this);
	}

	private void update(boolean showProgress) {
		// Only hides the list when asked to; onRefresh passes false.
		if (!_isInScroller && showProgress) {
			if (isResumed()) {
				setListShown(false);
			}
			else {
				setListShownNoAnimation(false);
			}
		}
		getLoaderManager().restartLoader(0, null, this);
	}

	private void doPost(final String handle) {
		FacebookPostLoader.FacebookHandleInfo info = _handleInfoMap.get(handle);
		// A handle the loader returned no info for is silently ignored.
		if (info == null) {
			return;
		}
		// Pages that don't allow posts get an alert naming them instead of the input dialog.
		if (info.canPost) {
			TextDialogFragment dialog = TextDialogFragment.newInstance(
					getString(R.string.facebook_post_to_format, info.name));
			dialog.setListener(new TextDialogFragment.TextDialogFragmentListener() {
				@Override
				public void onTextDialogComplete(TextDialogFragment textDialogFragment, String text) {
					// Empty or null input is not posted.
					if (!TextUtils.isEmpty(text)) {
						postMessageToFacebook(handle, text);
					}
				}

				@Override
				public void onTextDialogCancelled(TextDialogFragment textDialogFragment) {

				}
			});
			dialog.show(getChildFragmentManager(), "input");
		}
		else {
			AlertDialogFragment.newInstance(getString(R.string.facebook_does_not_allow_posts_format, info.name),
					false).show(getChildFragmentManager(), "alert");
		}
	}

	private void postMessageToFacebook(String id, String message) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("message", message);

			// Posts the message field to the handle's feed, then shows an alert saying whether it
			// succeeded.
			GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "/" + id + "/feed",
					jsonObject, new GraphRequest.Callback() {
								@Override
								public void onCompleted(GraphResponse response) {
									int message;
									FacebookRequestError error = response.getError();
									if (error != null) {
										Log.e(TAG, "Error posting: " + error.getErrorMessage());
										message = R.string.facebook_post_failed;
									}
									else {
										message = R.string.facebook_post_posted;
									}
									AlertDialogFragment.newInstance(message, false)
											.show(getChildFragmentManager(), "alert");
								}
							}
			).executeAsync();
		}
		catch (JSONException e) {
			Log.e(TAG, "Exception creating JSON with Facebook message: " + e.getMessage(), e);
		}
	}

	/**
	 * Holds the shown posts and exposes each post's date through DateAdapterInterface.
	 */
	private class FacebookPostAdapter extends ArrayAdapter<FacebookPost>
			implements DateAdapterInterface {
		private final LayoutInflater _inflater;
		private final String _userImageUrlFormat;

		FacebookPostAdapter() {
			super(getActivity(), 0);
			_inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_userImageUrlFormat = getString(R.string.facebook_user_image_url_format);
		}

		public void setData(List<FacebookPost> data) {
			clear();
			if (data != null) {
				int limit = _feature.getLimit();
				// A limit of 0 means no cap; with a limit of 5 and 8 posts only the first 5 are
				// kept.
				if (limit == 0 || data.size() <= limit) {
					addAll(data);
				}
				else {
					for (int i=0 ; i<limit ; i++) {
						add(data.get(i));
					}
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.facebook_post_list_item, parent, false);
			}

			FacebookPost post = getItem(position);
			// Reuses the holder stored in a recycled row's tag.
			Holder holder = Holder.get(convertView, _feature);

			// The user image URL is built from a format resource with the user id and token; the
			// US locale keeps any formatted digits in plain ASCII.
			holder.userImage.setImageUrl(
					String.format(Locale.US, _userImageUrlFormat, post.getUserId(), _accessToken),
					_volleyProvider.getImageLoader());
			if (!TextUtils.isEmpty(post.getPicture())) {
				holder.postImage.setVisibility(View.VISIBLE);
				holder.postImage.setImageUrl(post.getPicture(),
						_volleyProvider.getImageLoader());
			}
			else {
				holder.postImage.setVisibility(View.GONE);
			}
			holder.userName.setText(post.getUserName());
			holder.date.setText(getAgeString(post.getDate()));
			holder.message.setText(post.getMessage());

			Resources resources = getResources();
			int num = post.getNumLikes();
			if (num == 0) {
				// INVISIBLE rather than GONE keeps the row's layout stable when the count is zero.
				holder.likes.setVisibility(View.INVISIBLE);
			}
			else {
				holder.likes.setVisibility(View.VISIBLE);
				holder.likes.setText(resources.getQuantityString(R.plurals.facebook_likes,
						num, num));
			}
			num = post.getNumComments();
			if (num == 0) {
				holder.comments.setVisibility(View.INVISIBLE);
			}
			else {
				holder.comments.setVisibility(View.VISIBLE);
				holder.comments.setText(resources.getQuantityString(R.plurals.facebook_comments,
						num, num));
			}

			return convertView;
		}

		@Override
		public Date getDateForItem(int position) {
			return getItem(position).getDate();
		}
	}

	/**
	 * Caches a row's subviews and applies the feature colors once per inflated row, storing itself
	 * in the row's tag.
	 */
	private static class Holder {
		ColorableImageButton facebookButton;
		NetworkImageView userImage;
		NetworkImageView postImage;
		TextView userName;
		TextView date;
		TextView message;
		TextView likes;
		TextView comments;

		static Holder get(View v, FacebookPosts feature) {
			// Any tag that is not a Holder causes a new one to be built, which overwrites the tag.
			if (!(v.getTag() instanceof Holder)) {
				return new Holder(v, feature);
			}

			return (Holder)v.getTag();
		}

		private Holder(View v, FacebookPosts feature) {
			facebookButton = (ColorableImageButton)v.findViewById(R.id.facebookPostFacebookButton);
			// Kept unfocusable so that a focusable child does not stop the list row itself from
			// receiving clicks.
			facebookButton.setFocusable(false);
			userImage = (NetworkImageView)v.findViewById(R.id.facebookPostUserImage);
			postImage = (NetworkImageView)v.findViewById(R.id.facebookPostPostImage);
			userName = (TextView)v.findViewById(R.id.facebookPostUserName);
			date = (TextView)v.findViewById(R.id.facebookPostDate);
			message = (TextView)v.findViewById(R.id.facebookPostStory);
			likes = (TextView)v.findViewById(R.id.facebookPostLikes);
			comments = (TextView)v.findViewById(R.id.facebookPostComments);

			FeatureColors colors = feature.getColors();
			final int foregroundColor = colors.getForeground();
			facebookButton.setColorFilter(feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
			userName.setTextColor(foregroundColor);
			date.setTextColor(foregroundColor);
			message.setTextColor(foregroundColor);
			likes.setTextColor(foregroundColor);
			comments.setTextColor(foregroundColor);

			v.setTag(this);
		}
	}

	/**
	 * Lets a swipe start a refresh only when the list can't scroll further up.
	 */
	private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
		public ListFragmentSwipeRefreshLayout(Context context) {
			super(context);
		}

		@Override
		public boolean canChildScrollUp() {
			ListView listView = getListView();

			// A hidden list, such as while progress is shown, counts as unable to scroll, so the
			// swipe is allowed.
			if (listView.getVisibility() == View.VISIBLE) {
				return canListViewScrollUp(listView);
			}

			return false;
		}
	}

	/**
	 * Formats a post's age: under a minute as seconds, under an hour as minutes, under a day as
	 * hours (150000 ms gives "2m", 7200000 ms gives "2h"), otherwise as day and month plus the
	 * two-digit year if it isn't the current one.
	 */
	private static String getAgeString(Date date) {
		String result;
		long ms = System.currentTimeMillis() - date.getTime();
		if (ms < 60000) {
			result = String.format(DEFAULT_LOCALE, "%ds", ms / 1000);
		}
		else if (ms < 60*60000) {
			result = String.format(DEFAULT_LOCALE, "%dm", ms / 60000);
		}
		else if (ms < 24*60*60000) {
			result = String.format(DEFAULT_LOCALE, "%dh", ms / (60*60000));
		}
		else {
			String year = YEAR_FORMAT.format(date);
			result = DATE_FORMAT.format(date);
			if (!year.equals(YEAR_FORMAT.format(new Date()))) {
				result += " " + year;
			}
		}
		return result;
	}

	private static boolean canListViewScrollUp(ListView listView) {
		// A direction of -1 asks whether the list can scroll toward its top.
		return ViewCompat.canScrollVertically(listView, -1);
	}
}
