/*
 * Shows one Facebook post with its author, title, date, message, attached picture, event or
 * caption, like and share counts, and comments. It also lets the user like, comment, share, delete
 * comments and open links. newInstance packs the feature and post into arguments, and onCreateView
 * reads them back, colours and fills the views and picks an access token. onActivityCreated then
 * resolves the user's Facebook id, which drives the like state through setUserFacebookId and
 * refreshes comments through reloadComments and addCommentViews. Write actions pass through
 * verifyPostPermissions, which may start a publish login and park the action in _onLoginRunnable
 * until onSuccess runs it.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays three listener roles: clicks on the content views, the Facebook login result, and clicks
 * on custom link spans in the message text.
 */
public class FacebookPostFragment extends Fragment implements View.OnClickListener, FacebookCallback<LoginResult>,
		RichTextUtils.CustomUrlSpan.OnCustomUrlSpanClickListener {
	private static final String TAG = FacebookPostFragment.class.getSimpleName();
	/**
	 * Shared by post and comment dates and fixed to the default locale when the class loads; in an
	 * English locale, 4 March 15:05 formats as "March 4 at 3:05PM".
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d 'at' h:mma", Locale.getDefault());
	
	private FacebookPosts _feature;
	private FacebookPost _post;
	/**
	 * Starts as the post's own comment list; reloadComments clears and refills this same list
	 * object instead of replacing it.
	 */
	private List<FacebookPost.Comment> _comments;
	/**
	 * Full-size photo URL fetched in onCreateView; onClick uses it when set, so it can skip a
	 * second request.
	 */
	private String _pictureSource;
	/**
	 * The token string is either the user's token or the app id and client token joined by "|".
	 * The user id stays null until it is resolved. The format takes a user id and then a token.
	 */
	private String _accessTokenString, _userFacebookId, _userImageUrlFormat;
	/**
	 * Net likes (+1) and unlikes (-1) made here that the loaded post data does not yet reflect;
	 * setUserFacebookId adds it to the post's like count.
	 */
	private int _userLikeModifier = 0;
	
	private CallbackManager _facebookCallbackManager;
	/**
	 * Action parked by verifyPostPermissions while a publish login runs; it is run and cleared on
	 * success and cleared on cancel or error.
	 */
	private Runnable _onLoginRunnable;
	private VolleyProvider _volleyProvider;
	
	private NetworkImageView _userImage, _contentImage;
	private TextView _title, _date, _message, _caption, _contentText, _contentInfoButton, _likes, _shares;
	private EditText _commentField;
	private Button _likeButton, _commentButton, _shareButton, _postButton;
	private View _contentContainer;
	private ViewGroup _commentContainer;
	
	/**
	 * Both objects are parcelled under the same keys that onCreateView reads back.
	 */
	public static FacebookPostFragment newInstance(FacebookPosts feet, FacebookPost post) {
		FacebookPostFragment frag = new FacebookPostFragment();
		Bundle args = new Bundle(2);
		args.putParcelable("com.quavaren.wallaby.FEATURE", feet);
		args.putParcelable("com.quavaren.wallaby.POST", post);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		try {
			// Casting at attach time fails at once if the host activity cannot supply an image
			// loader, instead of failing at the first image load.
			_volleyProvider = (VolleyProvider) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() +
					" must implement " + VolleyProvider.class.getSimpleName() +
					" and " + FeatureSupportInterface.class.getSimpleName());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView view = (ScrollView) inflater.inflate(R.layout.fragment_facebook_post, container, false);
		// Each ACTION_UP on the scroll content becomes a performClick, and returning true consumes
		// every touch event on that child.
		view.getChildAt(0).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return true;
			}
		});
		initializeViews(view);
		
		Bundle args = getArguments();
		_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
		_post = args.getParcelable("com.quavaren.wallaby.POST");
		// A null post gets an empty list here.
		_comments = _post != null ? _post.getComments() : Collections.<FacebookPost.Comment>emptyList();
		
		FeatureColors colors = _feature.getColors();
		view.setBackgroundColor(colors.getBackground());
		setTextColor(colors.getForeground(), _title, _date, _message, _caption, _contentText, _contentInfoButton,
				_likes, _shares, _commentField);
		setButtonColors(colors, _likeButton, _commentButton, _shareButton, _postButton);
		
		// The field outlives view recreation, so the login callback is registered only once per
		// fragment instance.
		if (_facebookCallbackManager == null) {
			_facebookCallbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(_facebookCallbackManager, this);
		}
		
		AccessToken access = AccessToken.getCurrentAccessToken();
		// With no usable token, access is nulled so the photo request below goes out without a
		// user token, and image URLs get the app token instead.
		if (access == null || access.isExpired()) {
			access = null;
			_accessTokenString = FacebookSdk.getApplicationId() + "|" + FacebookSdk.getClientToken();
		} else {
			_accessTokenString = access.getToken();
		}
		
		_userImageUrlFormat = getString(R.string.facebook_user_image_url_format);
		// Fills the format with the post author's id and the chosen token.
		_userImage.setImageUrl(String.format(Locale.US, _userImageUrlFormat, _post.getUserId(), _accessTokenString),
				_volleyProvider.getImageLoader());
		
		// A non-empty story gets a bold span at each story tag's offset and length, so a tag at
		// offset 0 with length 3 bolds the first three characters. Otherwise the whole user name
		// is the title, in bold.
		Spannable title = new SpannableString(_post.getStory());
		if (!TextUtils.isEmpty(title)) {
			// Make story parts bold
			for (FacebookPost.StoryTag tag : _post.getStoryTags()) {
				title.setSpan(new StyleSpan(Typeface.BOLD), tag.offset, tag.offset + tag.length,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else {
			// Make user name bold
			title = new SpannableString(_post.getUserName());
			title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		_title.setText(title);
		
		Date date = _post.getDate();
		
		// Posts under 60000 ms old show "just now": 30 s old gives "just now" and 90 s old gives
		// the formatted date. A date in the future also gives a negative difference and so shows
		// "just now".
		if ((System.currentTimeMillis() - date.getTime()) < 60000) {
			_date.setText(R.string.facebook_just_now);
		} else {
			_date.setText(DATE_FORMAT.format(_post.getDate()));
		}
		
		String postMessage = _post.getMessage();
		// TextUtils.equals compares content, so a message identical to the title is not repeated;
		// in that case _message keeps whatever text the layout gives it.
		if (!TextUtils.equals(title, postMessage)) {
			_message.setText(_post.getMessage());
			CharSequence text = _message.getText();
			// When the displayed text carries spans, each URLSpan is swapped for a custom span
			// that reports clicks to onClick(View, String), so links go through openUrl.
			if (text instanceof Spanned) {
				RichTextUtils.CustomUrlSpanConverter linkConverter = new RichTextUtils.CustomUrlSpanConverter(this);
				_message.setText(RichTextUtils.replaceAll((Spanned) text, URLSpan.class, linkConverter));
			}
		}
		
		// Setup border for content views
		int borderColor = FeatureColors.createBorderColor(_feature.getColors().getForeground());
		// Tints the container's background by multiplying it with a border colour derived from the
		// foreground colour.
		_contentContainer.getBackground().setColorFilter(borderColor, PorterDuff.Mode.MULTIPLY);
		
		String picture = _post.getPicture();
		// Picks one of three layouts: picture with optional caption, event name, or caption only.
		if (!TextUtils.isEmpty(picture)) {
			_contentImage.setImageUrl(picture, _volleyProvider.getImageLoader());
			
			String caption = _post.getCaption();
			if (TextUtils.isEmpty(caption)) {
				_caption.setVisibility(View.GONE);
			} else {
				_caption.setText(caption);
			}
			
			_contentText.setVisibility(View.GONE);
			_contentInfoButton.setVisibility(View.GONE);
			
			// Get photo source
			if (_post.isPhoto()) {
				String objectId = _post.getObjectId();
				if (!TextUtils.isEmpty(objectId)) {
					GraphRequest request = new GraphRequest(access, "/" + objectId, null, null,
							new GraphRequest.Callback() {
								@Override
								public void onCompleted(GraphResponse response) {
									FacebookRequestError error = response.getError();
									if (error != null) {
										Log.e(TAG, "Error getting photo object: " + error.getErrorMessage());
										return;
									}
									
									// Skips the update if the fragment is no longer resumed when
									// the reply arrives.
									if (!isResumed()) {
										return;
									}
									
									String source = response.getJSONObject().optString("source");
									if (!TextUtils.isEmpty(source)) {
										_contentImage.setImageUrl(source, _volleyProvider.getImageLoader());
										_pictureSource = source;
									}
								}
							});
					request.executeAsync();
				}
			}
		} else if (_post.isEvent()) {
			String eventName = _post.getName();
			if (TextUtils.isEmpty(eventName)) {
				_contentText.setVisibility(View.GONE);
			} else {
				_contentText.setText(eventName);
			}
			
			_contentImage.setVisibility(View.GONE);
			_caption.setVisibility(View.GONE);
		} else {
			String caption = _post.getCaption();
			if (TextUtils.isEmpty(caption)) {
				_caption.setVisibility(View.GONE);
				// INVISIBLE rather than GONE, so the empty container still takes up its space in
				// the layout.
				_contentContainer.setVisibility(View.INVISIBLE);
			} else {
				_caption.setText(caption);
			}
			
			_contentImage.setVisibility(View.GONE);
			_contentText.setVisibility(View.GONE);
			_contentInfoButton.setVisibility(View.GONE);
		}
		
		Resources res = getResources();
		int numLikes = _post.getNumLikes();
		// A positive count is shown through a plural string parsed as HTML, with the count as both
		// quantity and argument; a count of zero hides the view.
		if (numLikes > 0) {
			_likes.setText(Html.fromHtml(res.getQuantityString(R.plurals.facebook_people_likes, numLikes,
					numLikes)));
		} else {
			_likes.setVisibility(View.GONE);
		}
		
		int numShares = _post.getNumShares();
		if (numShares > 0) {
			_shares.setText(Html.fromHtml(res.getQuantityString(R.plurals.facebook_people_shares, numShares,
					numShares)));
		} else {
			_shares.setVisibility(View.GONE);
		}
		
		// Builds comment rows from the post's embedded comments, using the token chosen above for
		// author images.
		addCommentViews(inflater, container, _accessTokenString);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Tries three sources for the user id in order: the field, kept while the fragment
		// instance lives; the saved state; and a /me request. With no current token, none of these
		// run and the id stays null.
		if (_userFacebookId != null) {
			setUserFacebookId(_userFacebookId);
		} else if (savedInstanceState != null && savedInstanceState.containsKey("com.quavaren.wallaby.USER_ID")) {
			setUserFacebookId(savedInstanceState.getString("com.quavaren.wallaby.USER_ID"));
		} else {
			AccessToken access = AccessToken.getCurrentAccessToken();
			if (access != null) {
				GraphRequest request = GraphRequest.newMeRequest(access, new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject user, GraphResponse response) {
						if (getActivity() == null) {
							return;
						}
						
						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.e(TAG, "Error getting user info: " + error.getErrorMessage());
							return;
						}
						
						setUserFacebookId(user.optString("id"));
					}
				});
				request.executeAsync();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the id lets a recreated fragment skip the /me request.
		if (_userFacebookId != null) {
			outState.putString("com.quavaren.wallaby.USER_ID", _userFacebookId);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results so that a login started with logInWithPublishPermissions(this, ...)
		// reaches onSuccess, onCancel or onError.
		_facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		if (_post.isVideo()) {
			String src = _post.getSource();
			if (TextUtils.isEmpty(src)) {
				openUrl(_post.getLink());
			} else {
				Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
				intent.setData(Uri.parse(src));
				startActivity(intent);
			}
		} else if (_post.isPhoto()) {
			if (!TextUtils.isEmpty(_pictureSource)) {
				showPicture(_pictureSource);
			} else {
				String objectId = _post.getObjectId();
				if (TextUtils.isEmpty(objectId)) {
					// Default to just showing the standard picture since we have no object ID
					showPicture(_post.getPicture());
				} else {
					GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + objectId,
							null, null, new GraphRequest.Callback() {
								@Override
								public void onCompleted(GraphResponse response) {
									FacebookRequestError error = response.getError();
									if (error != null) {
										Log.w(TAG, "Error getting photo object: " + error.getErrorMessage());
										
										// On error, the preview picture is still shown, but only
										// while the fragment is resumed.
										if (!isResumed()) {
											return;
										}
										
										// Default to just showing the standard picture since we got an error
										showPicture(_post.getPicture());
										return;
									}
									
									if (!isResumed()) {
										return;
									}
									
									String source = response.getJSONObject().optString("source");
									if (TextUtils.isEmpty(source)) {
										// Default to just showing the standard picture since we have no source
										showPicture(_post.getPicture());
									} else {
										showPicture(source);
									}
								}
							});
					request.executeAsync();
				}
			}
		} else {
			openUrl(_post.getLink());
		}
	}
	
	@Override
	public void onClick(View v, String link) {
		openUrl(link);
	}
	
	@Override
	public void onSuccess(LoginResult loginResult) {
		AccessToken token = loginResult.getAccessToken();
		if (token != null) {
			_accessTokenString = token.getToken();
		}
		if (_onLoginRunnable != null) {
			_onLoginRunnable.run();
			_onLoginRunnable = null;
		}
	}
	
	@Override
	public void onCancel() {
		// User cancelled. Ignore.
		_onLoginRunnable = null;
	}
	
	@Override
	public void onError(FacebookException error) {
		_onLoginRunnable = null;
		Log.e(TAG, "Error logging in to Facebook with publish permission: " + error.getMessage(), error);
	}
	
	private void onLikeButtonClick() {
		// The button's selected state means "currently liked", as set by setUserFacebookId. It is
		// read before the permission check, so a login in between cannot change which request
		// (DELETE to unlike, POST to like) is sent.
		final boolean unlike = _likeButton.isSelected();
		verifyPostPermissions(new Runnable() {
			@Override
			public void run() {
				GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + _post.getId() + "/likes",
						null, unlike ? HttpMethod.DELETE : HttpMethod.POST,
						new GraphRequest.Callback() {
							@Override
							public void onCompleted(GraphResponse response) {
								if (getActivity() == null) {
									return;
								}
								
								FacebookRequestError error = response.getError();
								if (error != null) {
									Log.e(TAG, "Error while trying to " + (unlike ? "unlike" : "like") + ":" + error.getErrorMessage());
									
									AlertDialogFragment alert = AlertDialogFragment.newInstance(
											unlike ? R.string.facebook_unlike_failed : R.string.facebook_like_failed, false);
									alert.show(getChildFragmentManager(), "alert");
									
									return;
								}
								
								// Calling setUserFacebookId with the unchanged id only recomputes
								// the button and count, with no comment reload. From 5 likes
								// without the user, a like gives modifier 1, shown as 5 others and
								// you.
								if (unlike) {
									--_userLikeModifier;
								} else {
									++_userLikeModifier;
								}
								setUserFacebookId(_userFacebookId);
							}
						});
				
				request.executeAsync();
			}
		});
	}
	
	private void onCommentButtonClick() {
		// Moves focus to the comment field and asks the input method to show the keyboard.
		_commentField.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(_commentField, InputMethodManager.SHOW_IMPLICIT);
	}
	
	private void onShareButtonClick() {
		// An empty link falls back to the post id on the Facebook site, and a link starting with
		// "/" is made absolute on the same host.
		String link = _post.getLink();
		if (TextUtils.isEmpty(link)) {
			link = "https://www.facebook.com/" + _post.getId();
		} else if (link.startsWith("/")) {
			link = "https://www.facebook.com" + link;
		}
		
		// When the share dialog cannot be shown, this only logs, so the user sees nothing.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent shareContent = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(link))
				.build();
			ShareDialog.show(this, shareContent);
		} else {
			Log.w(TAG, "Cannot show Facebook share dialog.");
		}
	}
	
	private void onPostButtonClick() {
		final String message = _commentField.getText().toString();
		// Only an empty string stops here, before any permission check; whitespace-only text is
		// still posted.
		if (message.length() == 0) {
			// Nothing to post
			return;
		}
		
		verifyPostPermissions(new Runnable() {
			@Override
			public void run() {
				Bundle params = new Bundle(1);
				params.putString("message", message);
				
				GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + _post.getId() + "/comments",
						params, HttpMethod.POST, new GraphRequest.Callback() {
							@Override
							public void onCompleted(GraphResponse response) {
								// The reply may come back after the user has left the post, when
								// the fragment has no activity any more.
								if (getActivity() == null) {
									return;
								}
								
								FacebookRequestError error = response.getError();
								if (error != null) {
									Log.e(TAG, "Error posting comment: " + error.getErrorMessage());
									
									AlertDialogFragment alert = AlertDialogFragment.newInstance(
											R.string.facebook_post_comment_failed, false);
									alert.show(getChildFragmentManager(), "alert");
									
									return;
								}
								
								// On success, clears the field, hides the keyboard and reloads
								// comments so the new one appears.
								_commentField.setText("");
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(_commentField.getWindowToken(), 0);
								
								reloadComments();
							}
						});
				request.executeAsync();
			}
		});
	}
	
	/**
	 * Fetches only the "link" field of the comment author and, if present, opens it in a
	 * WebLinkFragment hosted by FragmentContainerActivity in the feature's colours.
	 */
	private void onCommentUserClick(final FacebookPost.Comment comment) {
		Bundle params = new Bundle(1);
		params.putString("fields", "link");
		
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + comment.userId,
				params, null, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.e(TAG, "Error getting comment user link: " + error.getErrorMessage());
							return;
						}
						
						if (!isResumed()) {
							return;
						}
						
						String link = response.getJSONObject().optString("link");
						if (!TextUtils.isEmpty(link)) {
							FeatureColors colors = _feature.getColors();
							Intent intent = FragmentContainerActivity.createIntent(FacebookPostFragment.this.getActivity(),
									WebLinkFragment.class.getName(),
									WebLinkFragment.createArguments(link, colors.getBackground(), colors.getForeground()));
							startActivity(intent);
						}
					}
				});
		request.executeAsync();
	}
	
	private void onCommentRemoveClick(final FacebookPost.Comment comment) {
		// Only the dialog's positive button leads on, through the permission check, to a DELETE on
		// the comment id, then to a reload of the comments.
		AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.facebook_confirm_delete_comment, true);
		alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
			@Override
			public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
				verifyPostPermissions(new Runnable() {
					@Override
					public void run() {
						GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + comment.id,
								null, HttpMethod.DELETE, new GraphRequest.Callback() {
									@Override
									public void onCompleted(GraphResponse response) {
										if (getActivity() == null) {
											return;
										}
										
										FacebookRequestError error = response.getError();
										if (error != null) {
											Log.e(TAG, "Error deleting comment: " + error.getErrorMessage());
											
											AlertDialogFragment alert = AlertDialogFragment.newInstance(
													R.string.facebook_delete_comment_failed, false);
											alert.show(getChildFragmentManager(), "alert");
											return;
										}
										
										reloadComments();
									}
								});
						
						request.executeAsync();
					}
				});
			}
			
			@Override
			public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
				// Cancelled. Ignore.
			}
		});
		alert.show(getChildFragmentManager(), "dialog");
	}
	
	private void showPicture(String source) {
		// Opens the given URL in the full-screen image viewer.
		Intent fullscreen = ImageViewerFragment.createFullscreenIntent(getActivity(), Uri.parse(source));
		startActivity(fullscreen);
	}
	
	/**
	 * Empty URLs are ignored and paths starting with "/" gain the Facebook host. mailto goes to an
	 * email app, tel: to the dialer, video types to the in-app player and audio types to any
	 * viewer. All other URLs, including those with unknown types, open in WebLinkFragment.
	 */
	private void openUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			if (url.startsWith("/")) {
				url = "https://www.facebook.com" + url;
			}
			
			if (MailTo.isMailTo(url)) {
				MailTo mailTo = MailTo.parse(url);
				
				// Use intent to email client
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				
				// To and CC are added as one-element arrays only when present, while body and
				// subject are put even if null.
				if (mailTo.getTo() != null) {
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
				}
				emailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
				if (mailTo.getCc() != null) {
					emailIntent.putExtra(Intent.EXTRA_CC, new String[] { mailTo.getCc() });
				}
				emailIntent.setType("message/rfc822");
				
				// Without the resolveActivity check, starting an intent no app can handle would
				// throw ActivityNotFoundException; here nothing happens instead.
				if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
					startActivity(emailIntent);
				}
				return;
			} else if (url.startsWith("tel:")) {
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				if (callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
					startActivity(callIntent);
				}
				return;
			} else {
				// Try to open in native app
				MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
				// The type comes only from the URL's file extension, so "clip.mp4" maps through
				// "mp4" to a video type.
				String mimeType = mimeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
				if (mimeType != null) {
					if (mimeType.startsWith("video/")) {
						Intent video = new Intent(getActivity(), VideoPlayerActivity.class);
						video.setData(Uri.parse(url));
						startActivity(video);
						return;
					} else if (mimeType.startsWith("audio/")) {
						Intent audio = new Intent(Intent.ACTION_VIEW);
						audio.setDataAndType(Uri.parse(url), normalizeMimeType(mimeType));
						if (audio.resolveActivity(getActivity().getPackageManager()) != null) {
							startActivity(audio);
						}
						return;
					}
				}
			}
			
			// Fallback for every URL not handled above.
			FeatureColors colors = _feature.getColors();
			Intent intent = FragmentContainerActivity.createIntent(FacebookPostFragment.this.getActivity(),
					WebLinkFragment.class.getName(),
					WebLinkFragment.createArguments(url, colors.getBackground(), colors.getForeground()));
			startActivity(intent);
		}
	}
	
	/**
	 * Ensures the user is logged in with permission to post on Facebook (logs in if needed).
	 * Runs runOnSuccess right away if permitted, otherwise once logged in successfully.
	 */
	private void verifyPostPermissions(final Runnable runOnSuccess) {
		// A valid token with an unknown id first loads /me, sets the id and calls itself again;
		// optString never returns null, so the second pass reaches another branch. A missing or
		// expired token, or one without publish_actions, starts a login. Each new call overwrites
		// the parked action, and a /me error drops the action after logging.
		AccessToken access = AccessToken.getCurrentAccessToken();
		if (access != null && !access.isExpired() && _userFacebookId == null) {
			// Load the user ID first, then check again
			GraphRequest.newMeRequest(access, new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(JSONObject user, GraphResponse response) {
					if (getActivity() == null) {
						return;
					}
					
					FacebookRequestError error = response.getError();
					if (error != null) {
						Log.e(TAG, "Error getting user info: " + error.getErrorMessage());
						return;
					}
					
					setUserFacebookId(user.optString("id"));
					
					verifyPostPermissions(runOnSuccess);
				}
			}).executeAsync();
		} else if (access == null || access.isExpired() || !access.getPermissions().contains("publish_actions")) {
			// Log in to Facebook with the publish_actions permission
			_onLoginRunnable = runOnSuccess;
			LoginManager.getInstance().logInWithPublishPermissions(this, Collections.singleton("publish_actions"));
		} else {
			runOnSuccess.run();
		}
	}
	
	private void setUserFacebookId(String userId) {
		// Only a new non-null id triggers a comment reload; the same id just refreshes the like
		// display.
		if (userId != null && !userId.equals(_userFacebookId)) {
			_userFacebookId = userId;
			
			reloadComments();
		}
		
		// A positive modifier is dropped once the data already counts the user's like, so it is
		// not counted twice. Example: 4 likes that include the user, then an unlike, gives
		// modifier -1 and 3 likes, shown as not liked.
		boolean isLiked = _post.isLikedByUser(userId);
		if (isLiked && _userLikeModifier > 0) {
			// Post data already includes the user's like. Ignore modifier (the actual like count
			// should be correct already)
			_userLikeModifier = 0;
		}
		int likes = _post.getNumLikes() + _userLikeModifier;
		// Liked when the data says so and nothing changed here, or after a net like here; a liked
		// post with modifier -1 falls to the else branch.
		if ((isLiked && _userLikeModifier == 0) || _userLikeModifier > 0) {
			_likeButton.setSelected(true);
			_likeButton.setText(R.string.facebook_unlike);
			_likes.setVisibility(View.VISIBLE);
			
			// Takes away the user's own like so the plural counts only others: 6 likes gives "5
			// people and you", and 1 gives "you like".
			if (--likes == 0) {
				// Just the user likes
				_likes.setText(R.string.facebook_you_like);
			} else {
				// User and some people like
				_likes.setText(Html.fromHtml(getResources().getQuantityString(
						R.plurals.facebook_people_and_you_likes, likes, likes)));
			}
		} else {
			_likeButton.setSelected(false);
			_likeButton.setText(R.string.facebook_like);
			
			if (likes > 0) {
				_likes.setVisibility(View.VISIBLE);
				_likes.setText(Html.fromHtml(getResources().getQuantityString(
						R.plurals.facebook_people_likes, likes, likes)));
			} else {
				_likes.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Requests the author, message, time and can_remove fields for the post's comments, replaces
	 * the contents of _comments and rebuilds the rows. The list is cleared before parsing, so a
	 * parse error mid-way leaves it partly filled.
	 */
	private void reloadComments() {
		Bundle params = new Bundle(1);
		params.putString("fields", "from,message,created_time,can_remove");
		
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + _post.getId() + "/comments",
				params, HttpMethod.GET, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.e(TAG, "Error loading comments: " + error.getErrorMessage());
							return;
						}
						
						try {
							JSONArray data = response.getJSONObject().getJSONArray("data");
							_comments.clear();
							for (int i = 0, length = data.length(); i < length; ++i) {
								_comments.add(new FacebookPost.Comment(data.getJSONObject(i)));
							}
							// This rebuild uses the current activity, so it is skipped if the
							// fragment is detached when the reply arrives.
							if (getActivity() == null) {
								return;
							}
							// The inflater comes from the system service, and _commentContainer
							// serves only as the parent for layout parameters.
							addCommentViews((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), _commentContainer, _accessTokenString);
						} catch (JSONException e) {
							Log.e(TAG, "Error parsing comments: " + e.getMessage(), e);
						}
					}
				});
		request.executeAsync();
	}
	
	/**
	 * With comments, clears the container and adds one full-width row per comment. With none, a
	 * lone TextView child is kept and only recoloured, and any other content is removed. The
	 * container argument only parents inflation.
	 */
	private void addCommentViews(LayoutInflater inflater, ViewGroup container, String accessToken) {
		FeatureColors colors = _feature.getColors();
		int textColor = colors.getForeground();
		if (_comments.size() > 0) {
			int borderColor = FeatureColors.createBorderColor(textColor);
			
			_commentContainer.removeAllViews();
			
			ImageLoader loader = _volleyProvider.getImageLoader();
			ViewGroup.LayoutParams fillWidth = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			for (FacebookPost.Comment comment : _comments) {
				// One handler serves both the author image and name; the remove button is shown
				// only for removable comments.
				CommentClickHandler clickHandler = new CommentClickHandler(comment);
				View view = inflater.inflate(R.layout.facebook_comment_list_item, container, false);
				
				view.findViewById(R.id.facebookCommentDivider).setBackgroundColor(borderColor);
				
				NetworkImageView userImage = (NetworkImageView) view.findViewById(R.id.facebookCommentUserImage);
				userImage.setImageUrl(String.format(Locale.US, _userImageUrlFormat, comment.userId, accessToken), loader);
				userImage.setOnClickListener(clickHandler);
				
				ColorableImageButton removeButton = (ColorableImageButton) view.findViewById(R.id.facebookCommentRemoveButton);
				if (comment.canRemove) {
					removeButton.setColors(colors);
					removeButton.setOnClickListener(new CommentRemoveClickHandler(comment));
				} else {
					removeButton.setVisibility(View.GONE);
				}
				
				TextView text = (TextView) view.findViewById(R.id.facebookCommentUserName);
				text.setTextColor(textColor);
				text.setText(comment.userName);
				text.setOnClickListener(clickHandler);
				
				text = (TextView) view.findViewById(R.id.facebookCommentText);
				text.setTextColor(textColor);
				text.setText(comment.message);
				
				text = (TextView) view.findViewById(R.id.facebookCommentDate);
				text.setTextColor(textColor);
				text.setText(DATE_FORMAT.format(comment.date));
				
				_commentContainer.addView(view, fillWidth);
			}
		} else if (_commentContainer.getChildCount() == 1 && _commentContainer.getChildAt(0) instanceof TextView) {
			TextView noComments = (TextView) _commentContainer.getChildAt(0);
			noComments.setTextColor(textColor);
		} else {
			_commentContainer.removeAllViews();
		}
	}
	
	/**
	 * Must run before any view field is read. The four content views all route to onClick(View),
	 * and each button to its own handler.
	 */
	private void initializeViews(View view) {
		_userImage = (NetworkImageView) view.findViewById(R.id.facebookPostUserImage);
		_title = (TextView) view.findViewById(R.id.facebookPostTitle);
		_date = (TextView) view.findViewById(R.id.facebookPostDate);
		_message = (TextView) view.findViewById(R.id.facebookPostMessage);
		_contentImage = (NetworkImageView) view.findViewById(R.id.facebookPostContentImage);
		_caption = (TextView) view.findViewById(R.id.facebookPostCaption);
		_contentContainer = view.findViewById(R.id.facebookPostContentContainer);
		_contentText = (TextView) view.findViewById(R.id.facebookPostContentText);
		_contentInfoButton = (TextView) view.findViewById(R.id.facebookPostContentLink);
		_likes = (TextView) view.findViewById(R.id.facebookPostPeopleLikes);
		_shares = (TextView) view.findViewById(R.id.facebookPostPeopleShares);
		_likeButton = (Button) view.findViewById(R.id.facebookPostLikeButton);
		_commentButton = (Button) view.findViewById(R.id.facebookPostCommentButton);
		_shareButton = (Button) view.findViewById(R.id.facebookPostShareButton);
		_commentContainer = (ViewGroup) view.findViewById(R.id.facebookPostCommentContainer);
		_commentField = (EditText) view.findViewById(R.id.facebookPostCommentField);
		_postButton = (Button) view.findViewById(R.id.facebookPostPostButton);
		
		_contentImage.setOnClickListener(this);
		_caption.setOnClickListener(this);
		_contentText.setOnClickListener(this);
		_contentInfoButton.setOnClickListener(this);
		
		_likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLikeButtonClick();
			}
		});
		_commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCommentButtonClick();
			}
		});
		_shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShareButtonClick();
			}
		});
		_postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPostButtonClick();
			}
		});
	}
	
	/**
	 * Applies one colour to every given view.
	 */
	private static void setTextColor(int color, TextView... views) {
		for (TextView v : views) {
			v.setTextColor(color);
		}
	}
	
	/**
	 * Every button gets the same text colour list. API 16 and up uses setBackground, and older
	 * versions use the deprecated setBackgroundDrawable.
	 */
	private static void setButtonColors(FeatureColors colors, Button... buttons) {
		ColorStateList textColor = colors.getButtonText();
		for (Button b : buttons) {
			b.setTextColor(textColor);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				b.setBackground(colors.getButtonBackgroundDrawable());
			} else {
				//noinspection deprecation
				b.setBackgroundDrawable(colors.getButtonBackgroundDrawable());
			}
		}
	}
	
	/**
	 * API 16 and up defers to the platform. Older versions trim, lowercase and drop any parameters
	 * after ';', so "Audio/MPEG;x" becomes "audio/mpeg", and null stays null.
	 */
	private static String normalizeMimeType(String type) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return Intent.normalizeMimeType(type);
		}
		
		if (type == null) {
			return null;
		}
		
		type = type.trim().toLowerCase(Locale.getDefault());
		
		final int semicolonIndex = type.indexOf(';');
		if (semicolonIndex != -1) {
			type = type.substring(0, semicolonIndex);
		}
		
		return type;
	}
	
	/**
	 * Binds one comment's author click to onCommentUserClick.
	 */
	private class CommentClickHandler implements View.OnClickListener {
		private final FacebookPost.Comment _comment;
		
		public CommentClickHandler(FacebookPost.Comment comment) {
			_comment = comment;
		}
		
		@Override
		public void onClick(View v) {
			onCommentUserClick(_comment);
		}
	}
	
	/**
	 * Binds one comment's remove click to the confirm-and-delete flow.
	 */
	private class CommentRemoveClickHandler implements View.OnClickListener {
		private final FacebookPost.Comment _comment;
		
		public CommentRemoveClickHandler(FacebookPost.Comment comment) {
			_comment = comment;
		}
		
		@Override
		public void onClick(View v) {
			onCommentRemoveClick(_comment);
		}
	}
}
