/*
 * Shows a preroll ad inside an alert dialog. The ad is either a remote image loaded through the
 * host activity's Volley image loader, or a web page in a JavaScript-enabled WebView whose link
 * taps are sent to mail, the dialer, a media player or an in-app web screen. The host activity
 * must support back-button interception and, for images, Volley. The fragment registers for back
 * presses on attach and unregisters on dismiss, when the optional listener is told the dialog
 * closed. Closing by the button, by a back press or by following a web link all end in the same
 * dismiss path.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.talvetix.activity.VideoPlayerActivity;

import java.util.Locale;

public class PrerollDialogFragment extends DialogFragment implements BackButtonInterceptorInterface.OnBackButtonInterceptedInterface {

    /**
     * Called from onDismiss, so it runs on each dismissal whichever way the dialog was closed.
     */
    public interface PrerollDialogListener {
        public void onPrerollDialogClosed();
    }

    /**
     * The host activity cast in onAttach, kept so onDismiss can unregister this fragment again.
     */
    private BackButtonInterceptorInterface _backButtonIntercept;
    private PrerollDialogListener _listener;

    /**
     * Values go into the arguments bundle rather than fields so they survive the fragment being
     * recreated, and these keys must match those read in onCreateDialog. The two colors are not
     * applied to this dialog; they are only passed on to the web link screen.
     */
    public static PrerollDialogFragment newInstance(String link, boolean isImage, int backgroundColor, int foregroundColor) {
        PrerollDialogFragment fragment = new PrerollDialogFragment();
        Bundle bundle = new Bundle(4);
        bundle.putString("com.quavaren.wallaby.LINK", link);
        bundle.putBoolean("com.quavaren.wallaby.IS_IMAGE", isImage);
        bundle.putInt("com.quavaren.wallaby.BACKGROUND_COLOR", backgroundColor);
        bundle.putInt("com.quavaren.wallaby.FOREGROUND_COLOR", foregroundColor);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setListener(PrerollDialogListener listener) {
        _listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the interface fails here, with a message naming the
            // required interface, rather than at registration.
            _backButtonIntercept = (BackButtonInterceptorInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + BackButtonInterceptorInterface.class.getSimpleName());
        }

        // Undone in onDismiss; without that, the host would keep calling back into a dismissed
        // fragment.
        _backButtonIntercept.addBackButtonInterceptor(this);
    }

    @SuppressLint({"SetJavaScriptEnabled", "InflateParams"})
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because AlertDialog supplies the container through setView.
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_player_ad, null);

        Bundle bundle = getArguments();
        int backgroundColor = bundle.getInt("com.quavaren.wallaby.BACKGROUND_COLOR");
        int foregroundColor = bundle.getInt("com.quavaren.wallaby.FOREGROUND_COLOR");

        final View progress = contentView.findViewById(R.id.playerAdProgress);
        // Stays visible until the WebView reports a finished page, and each new page start shows
        // it again.
        progress.setVisibility(View.VISIBLE);

        WebView webView = (WebView) contentView.findViewById(R.id.playerAdWebView);
        NetworkImageView networkImageView = (NetworkImageView) contentView.findViewById(R.id.playerAdImage);

        // Only one of the two views stays visible: the image view in image mode, the WebView
        // otherwise.
        if (bundle.getBoolean("com.quavaren.wallaby.IS_IMAGE")) {
            webView.setVisibility(View.GONE);

            try {
                // The activity is cast to reach the shared image loader, and a host that is not a
                // provider gets a ClassCastException naming the missing interface.
                networkImageView.setImageUrl(bundle.getString("com.quavaren.wallaby.LINK"), ((VolleyProvider) getActivity()).getImageLoader());
            } catch (ClassCastException e) {
                throw new ClassCastException(getActivity().toString() + " must implement " + VolleyProvider.class.getSimpleName());
            }
        } else {
            networkImageView.setVisibility(View.GONE);

            WebSettings settings = webView.getSettings();
            // DOM storage is enabled as well as JavaScript, so ad pages that use web storage can
            // run.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    progress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    progress.setVisibility(View.VISIBLE);
                }

                // Every branch ends by returning true, so after the first loadUrl the WebView
                // never navigates by itself. Each tapped link is either handed to another
                // component or dropped.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (MailTo.isMailTo(url)) {
                        MailTo mailto = MailTo.parse(url);

                        // A mailto link becomes a send intent carrying recipient, cc, subject and
                        // body. It starts only if an installed app resolves it; otherwise the tap
                        // does nothing.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        if (mailto.getTo() != null) {
                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto.getTo()});
                        }
                        i.putExtra(Intent.EXTRA_TEXT, mailto.getBody());
                        i.putExtra(Intent.EXTRA_SUBJECT, mailto.getSubject());
                        if (mailto.getCc() != null) {
                            i.putExtra(Intent.EXTRA_CC, new String[]{mailto.getCc()});
                        }
                        i.setType("message/rfc822");

                        if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(i);
                        }
                    } else if (url.startsWith("tel:")) {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        if (callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(callIntent);
                        }
                    } else {
                        // The MIME type is guessed from the URL's file extension alone. For
                        // example, a link ending in clip.mp4 gives video/mp4 and opens the in-app
                        // video player, while one ending in .mp3 gives an audio type and goes to
                        // an external viewer.
                        String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                        if (mime_type != null) {
                            if (mime_type.startsWith("video/")) {
                                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                return true;
                            } else if (mime_type.startsWith("audio/")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(url), normalizeMimeType(mime_type));
                                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                                return true;
                            }
                        }

                        // Any other link whose scheme starts with http, in any letter case, closes
                        // the ad and opens in a separate web screen with the colors. Links with
                        // any other scheme are ignored.
                        if (url.toLowerCase(Locale.US).startsWith("http")) {
                            // Dismissing first means the listener hears that the preroll closed
                            // before the web screen starts.
                            dismiss();
                            startActivity(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), WebLinkFragment.createArguments(url, backgroundColor, foregroundColor)));
                        }
                    }

                    return true;
                }
            });
            webView.loadUrl(bundle.getString("com.quavaren.wallaby.LINK"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(contentView)
                .setNegativeButton(R.string.preroll_dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        _backButtonIntercept.removeBackButtonInterceptor(this);
        if (_listener != null) {
            _listener.onPrerollDialogClosed();
        }
    }

    @Override
    public void onBackButtonIntercepted() {
        // A back press closes the dialog through the same path as the button, so onDismiss still
        // unregisters and notifies.
        dismiss();
    }

    /**
     * From API 16 the platform normalizer is used, and older versions do the same by hand: trim,
     * lowercase and strip parameters after the semicolon. For example, " Audio/MPEG; charset=x"
     * becomes "audio/mpeg", and null stays null.
     */
    @TargetApi(16)
    private static String normalizeMimeType(String type) {
        String normalizedMimeType = null;
        if (Build.VERSION.SDK_INT >= 16) {
            normalizedMimeType = Intent.normalizeMimeType(type);
        } else if (type == null) {
            normalizedMimeType = null;
        } else {
            normalizedMimeType = type.trim().toLowerCase(Locale.getDefault());

            final int semicolonIndex = normalizedMimeType.indexOf(';');
            if (semicolonIndex != -1) {
                normalizedMimeType = normalizedMimeType.substring(0, semicolonIndex);
            }
        }
        return normalizedMimeType;
    }
}
