/*
 * Shows a single feed panel, either its HTML in a WebView or its image loaded from the network,
 * and sends taps on links through openLink. openLink logs a click event, then picks a handler by
 * link type: mail composer, dialer, in-app video player, audio viewer, external browser, or an
 * in-app fullscreen web page. The host activity must implement EventTrackerInterface (checked in
 * onAttach), VolleyProvider (for images) and FeatureSupportInterface (for fullscreen links).
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.XmlFeed;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;

import java.util.Locale;

public class XmlPanelFragment extends Fragment implements View.OnClickListener {

	private FeedPanel _panel;
	private String _featureTitle;
	private EventTrackerInterface _eventTracker;
	
	/**
	 * The panel and the feature title travel in the arguments, so they survive when the pager
	 * recreates this fragment.
	 */
	public static XmlPanelFragment newInstance(FeedPanel panel, String featureTitle) {
		XmlPanelFragment fragment = new XmlPanelFragment();
    	Bundle args = new Bundle(2);
    	args.putParcelable("com.quavaren.wallaby.PANEL", panel);
    	args.putString("com.quavaren.wallaby.FEATURE_TITLE", featureTitle);
    	fragment.setArguments(args);
    	return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

        try {
            _eventTracker = (EventTrackerInterface)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + EventTrackerInterface.class.getSimpleName());
        }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Bundle args = getArguments();
    	_panel = args.getParcelable("com.quavaren.wallaby.PANEL");
    	_featureTitle = args.getString("com.quavaren.wallaby.FEATURE_TITLE");

    	View view;
    	// Non-empty web content takes priority over the image, even if the panel also has an image
    	// URL.
    	if (!TextUtils.isEmpty(_panel.getWebContent())) {
    		view = createWebView();
    	} else {
    		view = createImageView();
    	}
    	
    	view.setLayoutParams(new ViewGroup.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,
    			ViewGroup.LayoutParams.MATCH_PARENT));

    	return view;
    }

	@Override
	public void onClick(View v) {
		// Clicks come only from the image view, and the listener is attached only when a link
		// exists.
		if (!TextUtils.isEmpty(_panel.getLinkUrl())) {
			openLink(_panel.getLinkUrl());
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private View createWebView() {
		WebView webView = new WebView(getActivity());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			openLink(url);
    			return true;
    		}
		});
		// The HTML is loaded inline with no base URL, so relative links inside it have nothing to
		// resolve against.
		webView.loadDataWithBaseURL(null, _panel.getWebContent(), "text/html", "UTF-8", null);
		return webView;
	}
    
    private View createImageView() {
    	NetworkImageView view = new NetworkImageView(getActivity());
    	if (!TextUtils.isEmpty(_panel.getLinkUrl())) {
    		view.setOnClickListener(this);
    	}
    	
		// Panels whose feature is not an XmlFeed always use FIT_CENTER.
		boolean doCenterCrop = false;
		Feature feature = _panel.getFeature();
		if (feature instanceof XmlFeed) {
			doCenterCrop = ((XmlFeed)feature).isScaleFill();
		}
    	view.setScaleType(doCenterCrop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    	
    	try {
    		view.setImageUrl(_panel.getImageUrl(), ((VolleyProvider)getActivity()).getImageLoader());
    	} catch (ClassCastException e) {
    		throw new ClassCastException(getActivity() + " must implement " + VolleyProvider.class.getSimpleName());
    	}
    	return view;
    }
    
    private void openLink(String linkUrl) {
		// The event label is the panel index plus one, so index 0 is logged as "1".
		_eventTracker.logEvent(EventTrackerInterface.EventType.PANEL_CLICK, _featureTitle, String.valueOf(_panel.getPanelIndex()+1));
    	// Mail links open a send intent, adding to and cc only when present; if no app can handle
    	// it, nothing happens.
    	if (MailTo.isMailTo(linkUrl)) {
    		MailTo parsed = MailTo.parse(linkUrl);
    		
    		Intent email = new Intent(Intent.ACTION_SEND);
    		if (parsed.getTo()!=null) {
    			email.putExtra(Intent.EXTRA_EMAIL, new String[] { parsed.getTo() });
    		}
    		email.putExtra(Intent.EXTRA_TEXT, parsed.getBody());
    		email.putExtra(Intent.EXTRA_SUBJECT, parsed.getSubject());
    		if (parsed.getCc()!=null) {
    			email.putExtra(Intent.EXTRA_CC, new String[] { parsed.getCc() });
    		}
    		email.setType("message/rfc822"); //$NON-NLS-1$
    		if (email.resolveActivity(getActivity().getPackageManager()) != null) {
    			startActivity(email);
    		}
    	} else if (linkUrl.startsWith("tel:")) { //$NON-NLS-1$
    		Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(linkUrl));
    		if (tel.resolveActivity(getActivity().getPackageManager()) != null) {
    			startActivity(tel);
    		}
    	} else {
    		// Attempt to find mime type
    		String type = null;
    		// The MIME type comes from the URL's extension, so a link ending in ".mp4" maps to a
    		// video type and opens the in-app player.
    		String extension = MimeTypeMap.getFileExtensionFromUrl(linkUrl);
    		if (extension != null) {
    			MimeTypeMap mime = MimeTypeMap.getSingleton();
    			type = mime.getMimeTypeFromExtension(extension);
    		}

    		// Handle video and audio mime types
    		if (type != null) {
    			if (type.startsWith("video/")) { //$NON-NLS-1$
    				Intent videoIntent = new Intent(getActivity(), VideoPlayerActivity.class);
    				videoIntent.setData(Uri.parse(linkUrl));
    				startActivity(videoIntent);
    				return;
    			} else if (type.startsWith("audio/")) { //$NON-NLS-1$
    				Intent audioIntent = new Intent(Intent.ACTION_VIEW);
    				// The audio type is normalized so the intent's type matches
    				// case-insensitively.
    				audioIntent.setDataAndType(Uri.parse(linkUrl), normalizeMimeType(type));
    	    		if (audioIntent.resolveActivity(getActivity().getPackageManager()) != null) {
    	    			startActivity(audioIntent);
    	    		}
    				return;
    			}
			}
    		
    		// See if we're suppressing external browser launch
    		if (_panel.isOpenExternal() || !linkUrl.toLowerCase(Locale.US).startsWith("http")) { //$NON-NLS-1$
    			// All else has failed, so let's just tell the browser about it
	    		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
	    		// Check to see if it exists
	    		if (browser.resolveActivity(getActivity().getPackageManager()) != null) {
	    			startActivity(browser);
	    		} else {
	    			// When no app can handle the link, the user sees an alert instead of a crash.
	    			AlertDialogFragment.newInstance(R.string.feature_banner_ad_no_activity, false)
	    				.show(getChildFragmentManager(), "alert"); //$NON-NLS-1$
	    		}
    		} else {
    			// show this one fullscreen
    			Feature feature = _panel.getFeature();
    			FeatureColors colors = feature.getColors();
    			try {
    				((FeatureSupportInterface)getActivity()).showFeatureContentFragment(feature,
    						Feature.DetailDisplayType.FULLSCREEN,
    						WebLinkFragment.newInstance(linkUrl, colors.getBackground(), colors.getForeground()));
				} catch (ClassCastException e) {
					throw new ClassCastException(getActivity().toString() + " must implement " + FeatureSupportInterface.class.getSimpleName()); //$NON-NLS-1$
				}
    		}
    	}
    }
    
	/**
	 * Below API 16 this does what Intent.normalizeMimeType does there: " Audio/MPEG; charset=x"
	 * becomes "audio/mpeg".
	 */
	private static String normalizeMimeType(String type) {
	    if (Build.VERSION.SDK_INT >= 16) {
	        return Intent.normalizeMimeType(type);
	    } else {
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
	}

}
