/*
 * An Android fragment that shows a web page in a WebView under a tinted navigation bar with back,
 * forward and share buttons. Callers build an argument Bundle with the static createArguments or
 * newInstance methods: a URL, two colors, and optionally a capture URL with a return key and a
 * nested settings bundle from WebSettingsBundleBuilder. onCreateView reads that bundle, binds
 * views through inject, configures the WebView and loads the URL. The WebViewClient decides per
 * link whether to end the activity with a result, hand the link to another app, or let the WebView
 * load it. A "#native_command=" fragment in a finished page pauses or resumes media through a
 * bound MediaService, using flags shared by pauseStream, resumeStream and the service connection.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.data.SimpleShareable;
import com.talvetix.activity.VideoPlayerActivity;

import java.net.URISyntaxException;
import java.util.Locale;

public class WebLinkFragment extends Fragment {
	private static final String TAG = WebLinkFragment.class.getSimpleName();

	/**
	 * Filled by inject in onCreateView and nulled by reset in onDestroyView, so these are usable
	 * only while the view hierarchy exists.
	 */
	View _navigationBackground;
	ImageButton _shareButton;
	WebView _webView;
	ImageButton _forwardButton;
	ImageButton _backButton;
	ProgressBar _progressBar;

	/**
	 * The host activity, cast in onAttach; a host that does not implement ShareProvider makes that
	 * cast throw ClassCastException.
	 */
	private ShareProvider _shareProvider;
	/**
	 * A URL prefix; any navigation starting with it finishes the host activity, passing the URL
	 * back under _returnValueKey. A null value turns the capture check off.
	 */
	private String _captureUrl;
	private String _returnValueKey;
	/**
	 * Record what pauseStream interrupted so resumeStream restarts the same kind of playback; one
	 * pause sets at most one of the two, because the branches exclude each other.
	 */
	private boolean _wasPlayingStream;
	private boolean _wasPlayingPodcast;
	private MediaService _mediaService;
	/**
	 * Set when a pause is requested before the service is bound. onServiceConnected consumes it,
	 * and resumeStream clears it so that a resume arriving before the bind cancels the pending
	 * pause.
	 */
	private boolean _pauseOnBind;

	public static WebLinkFragment newInstance(String url, String nav, String navText) {
		WebLinkFragment fragment = new WebLinkFragment();
		Bundle args = createArguments(url, nav, navText);

		fragment.setArguments(args);

		return fragment;
	}

	public static WebLinkFragment newInstance(String url, int nav, int navText) {
		WebLinkFragment fragment = new WebLinkFragment();
		Bundle args = createArguments(url, nav, navText);

		fragment.setArguments(args);

		return fragment;
	}
	
	/**
	 * Colors are hex digits without a leading '#', so nav "FF0000" becomes "#FF0000" and then
	 * 0xffff0000. An unparsable value is only logged and its key left out, so onCreateView falls
	 * back to its default color.
	 */
	public static Bundle createArguments(String url, String nav, String navText) {
		Bundle args = new Bundle(3);

		args.putString("com.quavaren.wallaby.webLinkUrl", url);

		try {
			args.putInt("com.quavaren.wallaby.webLinkBackground", Color.parseColor("#" + nav));
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Invalid background color: " + nav);
		}

		try {
			args.putInt("com.quavaren.wallaby.webLinkForeground", Color.parseColor("#" + navText));
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Invalid foreground color: " + navText);
		}
		return args;
	}

	/**
	 * The ints are ARGB colors stored unchanged, with no parsing.
	 */
	public static Bundle createArguments(String url, int nav, int navText) {
		Bundle args = new Bundle(3);

		args.putString("com.quavaren.wallaby.webLinkUrl", url);
		args.putInt("com.quavaren.wallaby.webLinkBackground", nav);
		args.putInt("com.quavaren.wallaby.webLinkForeground", navText);
		return args;
	}
	
	/**
	 * Adds the capture prefix and the result key read by shouldOverrideUrlLoading; either may be
	 * null.
	 */
	public static Bundle createArguments(String url, int nav, int navText, String captureUrl, String returnValueKey) {
		Bundle args = new Bundle(5);

		args.putString("com.quavaren.wallaby.webLinkUrl", url);
		args.putInt("com.quavaren.wallaby.webLinkBackground", nav);
		args.putInt("com.quavaren.wallaby.webLinkForeground", navText);
		args.putString("com.quavaren.wallaby.webLinkCaptureUrl", captureUrl);
		args.putString("com.quavaren.wallaby.webLinkReturnValueKey", returnValueKey);
		
		return args;
	}

	public WebLinkFragment() {
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
		_shareProvider = (ShareProvider) context;
	}

	@SuppressLint("SetJavaScriptEnabled") @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_web_link, container, false);
		inject(this, rootView);

		Bundle args = getArguments();

		// Missing keys yield null, which leaves the capture branch inactive.
		_captureUrl = args.getString("com.quavaren.wallaby.webLinkCaptureUrl");
		_returnValueKey = args.getString("com.quavaren.wallaby.webLinkReturnValueKey");
		
		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// With a settings bundle present, only the keys it holds are applied; without one, wide
		// viewport and overview mode are switched on.
		if (args.containsKey("com.quavaren.wallaby.webSettings")) {
			applyWebSettingsBundle(webSettings, args.getBundle("com.quavaren.wallaby.webSettings"));
		} else {
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
		}

		String originalUserAgent = webSettings.getUserAgentString();
		// The format resource takes the WebView's default agent as its argument, so the stock
		// agent stays embedded in the custom one.
		String userAgent = getString(R.string.settings_user_agent_format, originalUserAgent);
		webSettings.setUserAgentString(userAgent);

		_webView.setWebChromeClient(new MyWebChromeClient());

		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
				// Callbacks can arrive after the fragment has detached; the getActivity check
				// keeps them from touching views then.
				if (getActivity() != null) {
					_progressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override public void onPageFinished(WebView view, String url) {
				if (getActivity() == null) return;

				_progressBar.clearAnimation();
				_progressBar.setVisibility(View.GONE);

				// The buttons are null after reset, so state is only updated while the view
				// exists.
				if (_backButton != null) {
					_backButton.setEnabled(view.canGoBack());
					_forwardButton.setEnabled(view.canGoForward());
				}

				checkNativeCommand(url);
			}

			// Returning true consumes the URL so the WebView does not load it. The capture check
			// runs first, so a matching prefix wins over every other scheme.
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (_captureUrl != null && url.startsWith(_captureUrl)) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra(_returnValueKey, url);
					getActivity().setResult(Activity.RESULT_OK,returnIntent);
					getActivity().finish();
					return true;
				} else if (MailTo.isMailTo(url)) {
					MailTo mt = MailTo.parse(url);
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					
					if (mt.getTo() != null)
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mt.getTo()});
					
					intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
					intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
					
					if (mt.getCc() != null)
						intent.putExtra(Intent.EXTRA_CC, new String[] {mt.getCc()});
					
					intent.setType("message/rfc822");
					
					if(intent.resolveActivity(getContext().getPackageManager()) != null)
						startActivity(intent);
					
					return true;
					
				} else if (url.startsWith("tel:")) {
					Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					if(telIntent.resolveActivity(getContext().getPackageManager()) != null)
						startActivity(telIntent);
					return true;
				} else if (url.startsWith("intent:")) {
					// The parsed intent gets the BROWSABLE category and loses its explicit
					// component and selector, so it resolves only through intent filters rather
					// than through a component named in the URL.
					try {
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						if (intent != null) {
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
								intent.setSelector(null);
							}
							view.stopLoading();
							
							PackageManager packageManager = getContext().getPackageManager();
							// MATCH_DEFAULT_ONLY matches only activities in the DEFAULT category.
							// With no match, the browser_fallback_url extra is loaded only when
							// its scheme is http or https; any other scheme is ignored.
							ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
							if (info != null) {
								startActivity(intent);
							} else if (intent.hasExtra("browser_fallback_url")) {
								String fallbackUrl = intent.getStringExtra("browser_fallback_url");
								String fallbackScheme = fallbackUrl != null ? Uri.parse(fallbackUrl).getScheme() : null;
								if ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme))
									view.loadUrl(fallbackUrl);
							}
						}
					} catch (URISyntaxException e) {
						Log.w(TAG, "Failed to resolve " + url, e);
					}
					// A malformed intent URI is logged and still consumed, so the WebView shows no
					// error page for it.
					return true;
				} else {
					// The MIME type comes only from the file extension in the URL: ".../clip.mp4"
					// gives "mp4", then "video/mp4", and opens VideoPlayerActivity. An unknown
					// extension gives null and the WebView loads the URL itself.
					String extension = MimeTypeMap.getFileExtensionFromUrl(url);
					MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
					String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
					
					if (mimeType != null) {
						if (mimeType.startsWith("video/")) {
							Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
							intent.setData(Uri.parse(url));
							startActivity(intent);
							return true;
						} else if (mimeType.startsWith("audio/")) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(url), normalizeMimeType(mimeType));
							if(intent.resolveActivity(getActivity().getPackageManager()) != null) {
								startActivity(intent);
							}
							return true;
						}
					}
				}
				
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		// Defaults are a white foreground and a black bar. MULTIPLY by white leaves the icons
		// unchanged, while SRC_IN paints the spinner in exactly the foreground color.
		int foreground = args.getInt("com.quavaren.wallaby.webLinkForeground", 0xffffffff);
		ColorFilter filter = new PorterDuffColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
		_backButton.getDrawable().setColorFilter(filter);
		_forwardButton.getDrawable().setColorFilter(filter);
		_shareButton.getDrawable().setColorFilter(filter);
		_navigationBackground.setBackgroundColor(args.getInt("com.quavaren.wallaby.webLinkBackground", 0xff000000));

		_progressBar.getIndeterminateDrawable().setColorFilter(foreground, PorterDuff.Mode.SRC_IN);

		_webView.loadUrl(args.getString("com.quavaren.wallaby.webLinkUrl"));

		Log.d(TAG, "Loading URL " + args.getString("com.quavaren.wallaby.webLinkUrl"));

		return rootView;
	}

	@Override public void onResume() {
		super.onResume();

		// WebView.onResume and onPause exist from API 11; they resume or suspend page activity
		// together with the fragment.
		if (Build.VERSION.SDK_INT >= 11) _webView.onResume();
	}

	@Override public void onPause() {
		super.onPause();

		if (Build.VERSION.SDK_INT >= 11) _webView.onPause();
	}

	@Override public void onStop() {
		super.onStop();

		// Releases the binding made by pauseStream once it has connected; clearing the field makes
		// the next pause bind again.
		if (_mediaService != null) {
			getContext().unbindService(_mediaServiceConnection);
			_mediaService = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		reset(this);
	}

	/**
	 * Called by the back button; does nothing at the start of history.
	 */
	public void goBack() {
		if (_webView.canGoBack())
			_webView.goBack();
	}

	public void goForward() {
		if (_webView.canGoForward())
			_webView.goForward();
	}

	/**
	 * Shares the title and URL of the page currently shown, through the host activity.
	 */
	public void doShare() {
		_shareProvider.shareItem(new SimpleShareable(_webView.getTitle(), _webView.getUrl()));
	}

	/**
	 * For "page.html#native_command=pause_stream&x=1", the index falls just after '#', so hash
	 * becomes "?native_command=pause_stream&x=1". Parsed as a query, that gives the command
	 * "pause_stream". Unknown commands are ignored.
	 */
	private void checkNativeCommand(String url) {
		if (url.contains("#native_command=")) {
			int index = url.indexOf("#native_command=") + 1;
			String hash = "?" + url.substring(index);
			Uri uri = Uri.parse(hash);

			String command = uri.getQueryParameter("native_command");

			if ("pause_stream".equals(command)) {
				pauseStream();
			} else if ("resume_stream".equals(command)) {
				resumeStream();
			}
		}
	}

	/**
	 * The first call without a service only binds and defers the work; onServiceConnected calls
	 * this again with the service set. Podcasts are paused so they can resume, while other streams
	 * are stopped and later restarted.
	 */
	private void pauseStream() {
		Context context = getContext();

		if (_mediaService == null) {
			// Pause once the service connection is established
			_pauseOnBind = true;
			Intent i = new Intent(context, MediaService.class);
			context.bindService(i, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
		} else if (_mediaService.isPlaying()) {
			if (_mediaService.getStreamType() == MediaService.StreamType.PODCAST) {
				_wasPlayingPodcast = true;
				MediaService.pause(context);
			} else {
				_wasPlayingStream = true;
				MediaService.stop(context);
			}
		}
	}

	/**
	 * Only the interrupted kind of playback is restarted, and the flags are cleared so repeated
	 * resume commands do nothing.
	 */
	private void resumeStream() {
		_pauseOnBind = false;

		if (_wasPlayingPodcast) {
			_wasPlayingPodcast = false;
			MediaService.resume(getContext());
		} else if (_wasPlayingStream) {
			_wasPlayingStream = false;
			MediaService.restart(getContext());
		}
	}

	/**
	 * Once connected, a deferred pause re-enters pauseStream, which now takes the isPlaying
	 * branch.
	 */
	private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			_mediaService = ((MediaService.LocalBinder) service).getService();
			if (_pauseOnBind) {
				_pauseOnBind = false;
				pauseStream();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_mediaService = null;
		}
	};

	/**
	 * Must run before any view field is used in onCreateView; each button's click calls the
	 * matching public method on target.
	 */
	public static void inject(final WebLinkFragment target, Object source) {
		ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
		View view;

		view = finder.findRequiredView(source, R.id.webLinkNavigationBackground, "field '_navigationBackground'");
		target._navigationBackground = view;

		view = finder.findRequiredView(source, R.id.webLinkShareButton, "field '_shareButton' and method 'doShare'");
		target._shareButton = (ImageButton) view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				target.doShare();
			}
		});

		target._webView = (WebView) finder.findRequiredView(source, R.id.webLinkWebView, "field '_webView'");

		view = finder.findRequiredView(source, R.id.webLinkForwardButton, "field '_forwardButton' and method 'goForward'");
		target._forwardButton = (ImageButton) view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				target.goForward();
			}
		});

		view = finder.findRequiredView(source, R.id.webLinkBackButton, "field '_backButton' and method 'goBack'");
		target._backButton = (ImageButton) view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				target.goBack();
			}
		});

		target._progressBar = (ProgressBar) finder.findRequiredView(source, R.id.webLinkProgress, "field '_progressBar'");
	}

	/**
	 * Drops the view references after onDestroyView so the fragment does not keep the destroyed
	 * hierarchy alive.
	 */
	public static void reset(WebLinkFragment target) {
		target._navigationBackground = null;
		target._shareButton = null;
		target._webView = null;
		target._forwardButton = null;
		target._backButton = null;
	}

	/**
	 * A black container for fullscreen video. Returning true from onTouchEvent consumes touches
	 * the child leaves unhandled, so they do not reach the page beneath it in the decor view.
	 */
	private static class FullscreenLayout extends FrameLayout {

		public FullscreenLayout(Context context) {
			super(context);
			setBackgroundColor(0xff000000);
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}
	}

	/**
	 * Shows HTML5 fullscreen content by adding a FullscreenLayout over the activity's decor view,
	 * and keeps the state needed to remove it again.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		private View _customView;
		private CustomViewCallback _customViewCallback;
		private FullscreenLayout _fullscreenContainer;
		private int _originalOrientation;

		@Override
		public void onHideCustomView() {
			// Acts only while a custom view is shown: it removes the container, tells the WebView
			// through the callback, and restores the saved orientation.
			if (_customView != null) {
				Activity activity = getActivity();
				FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();

				decorView.removeView(_fullscreenContainer);
				_customView = null;
				_customViewCallback.onCustomViewHidden();
				activity.setRequestedOrientation(_originalOrientation);
			}
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only one custom view is shown at a time; a second request is refused at once through
			// its callback.
			if (_customView != null) {
				callback.onCustomViewHidden();
			} else {
				Activity activity = getActivity();

				_originalOrientation = activity.getRequestedOrientation();
				FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
				_fullscreenContainer = new FullscreenLayout(activity);
				_fullscreenContainer.addView(view, WebView.LayoutParams.MATCH_PARENT, WebView.LayoutParams.MATCH_PARENT);
				decorView.addView(_fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				_customView = view;
				_customViewCallback = callback;
				activity.setRequestedOrientation(_originalOrientation);
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static String normalizeMimeType(String type) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			return Intent.normalizeMimeType(type);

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

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void applyWebSettingsBundle(WebSettings webSettings, Bundle settings) {
		if (settings.containsKey("builtInZoomControls")) webSettings.setBuiltInZoomControls(settings.getBoolean("builtInZoomControls"));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (settings.containsKey("displayZoomControls")) webSettings.setDisplayZoomControls(settings.getBoolean("displayZoomControls"));
		}

		if (settings.containsKey("loadWithOverviewMode")) webSettings.setLoadWithOverviewMode(settings.getBoolean("loadWithOverviewMode"));
		if (settings.containsKey("useWideViewPort")) webSettings.setUseWideViewPort(settings.getBoolean("useWideViewPort"));

		if (settings.containsKey("layoutAlgorithm")) {
			WebSettings.LayoutAlgorithm layoutAlgorithm = null;
			try {
				layoutAlgorithm = WebSettings.LayoutAlgorithm.valueOf(settings.getString("layoutAlgorithm"));
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Unknown layout algorithm specified in web settings bundle: " + settings.getString("layoutAlgorithm"));
			}
			if (layoutAlgorithm != null) webSettings.setLayoutAlgorithm(layoutAlgorithm);
		}
	}


	/**
	 * Collects optional WebView settings into a nested bundle. Call attachToArguments on the
	 * argument bundle before setArguments, so that onCreateView finds it under the webSettings
	 * key.
	 */
	public static class WebSettingsBundleBuilder {
		private final Bundle _bundle;

		public WebSettingsBundleBuilder() {
			_bundle = new Bundle(5);
		}

		public void attachToArguments(Bundle arguments) {
			arguments.putBundle("com.quavaren.wallaby.webSettings", _bundle);
		}

		public WebSettingsBundleBuilder builtInZoomControls(boolean value) {
			_bundle.putBoolean("builtInZoomControls", value);
			return this;
		}

		public WebSettingsBundleBuilder displayZoomControls(boolean value) {
			_bundle.putBoolean("displayZoomControls", value);
			return this;
		}

		public WebSettingsBundleBuilder loadWithOverviewMode(boolean value) {
			_bundle.putBoolean("loadWithOverviewMode", value);
			return this;
		}

		public WebSettingsBundleBuilder useWideViewPort(boolean value) {
			_bundle.putBoolean("useWideViewPort", value);
			return this;
		}

		public WebSettingsBundleBuilder layoutAlgorithm(WebSettings.LayoutAlgorithm value) {
			// Stored by enum name so that applyWebSettingsBundle can restore it with valueOf.
			_bundle.putString("layoutAlgorithm", value.name());
			return this;
		}
	}
}
