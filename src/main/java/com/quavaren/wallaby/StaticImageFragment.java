/*
 * Shows one static image feature, sized, aligned and scaled from the feature's settings, and turns
 * a tap on it into an action for the feature's link. onAttach reads the feature and a fallback
 * full height from the arguments built by newInstance, and the host activity supplies the image
 * loader and event tracker. onCreateView lays the image out, and onClick passes the link to
 * openLink. openLink picks an email composer, a dialer, a video player, an audio viewer, an
 * external viewer or an in-app web page from the link's scheme, file extension and the feature's
 * display type.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.StaticImage;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;

import java.util.Locale;

public class StaticImageFragment extends Fragment implements View.OnClickListener
{
    private StaticImage _feature;
    private int _fullHeight;
    private VolleyProvider _volleyProvider;
    private EventTrackerInterface _eventTracker;

    public StaticImageFragment()
    {
    }

    /**
     * Packs the feature and the fallback full height into the arguments so that onAttach can read
     * them back after the fragment is recreated.
     */
    public static StaticImageFragment newInstance(StaticImage feature,
                                                  int fullHeight)
    {
        StaticImageFragment fragment = new StaticImageFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putInt("com.quavaren.wallaby.FULL_HEIGHT", fullHeight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement both VolleyProvider and EventTrackerInterface, or these
        // casts throw ClassCastException.
        _volleyProvider = (VolleyProvider) context;
        _eventTracker = (EventTrackerInterface) context;

        Bundle args = getArguments();
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _fullHeight = args.getInt("com.quavaren.wallaby.FULL_HEIGHT");

        // Inside a FeatureContainerFragment, the container's content-area height replaces the
        // height from the arguments, so size 3 fills the space actually available.
        Fragment fragment = getParentFragment();
        if (fragment instanceof FeatureContainerFragment)
        {
            FeatureContainerFragment containerFragment =
                    (FeatureContainerFragment) fragment;
            _fullHeight = containerFragment.getContentAreaHeight();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(
                R.layout.fragment_static_image, container, false);

        // Consume all touches on the root view; a release counts as a click.
        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getActionMasked() == MotionEvent.ACTION_UP)
                {
                    v.performClick();
                }
                return true;
            }
        });

        view.setBackgroundColor(_feature.getColors().getBackground());

        NetworkImageView imageView = (NetworkImageView)
                view.findViewById(R.id.staticImageImage);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                imageView.getLayoutParams();
        // Size codes 1, 2 and 4 map to dimension resources and 3 to the full height; any other
        // value leaves the height from the layout XML unchanged.
        switch (_feature.getSize())
        {
            case 1:
                layoutParams.height = getResources().getDimensionPixelSize(
                        R.dimen.feature_static_image_size_small);
                break;
            case 2:
                layoutParams.height = getResources().getDimensionPixelSize(
                        R.dimen.feature_static_image_size_medium);
                break;
            case 3:
                layoutParams.height = _fullHeight;
                break;
            case 4:
                layoutParams.height = getResources().getDimensionPixelSize(
                        R.dimen.feature_static_image_size_between);
                break;
        }
        // Align codes 1 to 3 pin the image to the top, centre or bottom, horizontally centred;
        // other values keep the layout's gravity.
        switch (_feature.getAlign())
        {
            case 1:
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case 2:
                layoutParams.gravity = Gravity.CENTER;
                break;
            case 3:
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
        }
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(_feature.isScaleFill() ?
                ImageView.ScaleType.CENTER_CROP :
                ImageView.ScaleType.FIT_CENTER);

        // The click listener is attached only when the image link is non-empty, while onClick
        // still checks the separate target link before acting.
        if (!TextUtils.isEmpty(_feature.getImageLink()))
        {
            imageView.setOnClickListener(this);
        }
        imageView.setImageUrl(_feature.getImageLink(),
                _volleyProvider.getImageLoader());
        return view;
    }

    @Override
    public void onClick(View v)
    {
        // An empty target link makes the tap do nothing, and no click event is logged.
        if (!TextUtils.isEmpty(_feature.getLink()))
        {
            openLink(_feature.getLink());
        }
    }

    private void openLink(String link)
    {
        // The click is logged before the link type is examined, so it is recorded even when no app
        // can handle the link.
        _eventTracker.logEvent(
                EventTrackerInterface.EventType.IMAGE_CLICK,
                _feature.getName());

        // A mailto link becomes an ACTION_SEND intent with the message/rfc822 type; To and Cc are
        // each wrapped in a one-element array and added only when present.
        if (MailTo.isMailTo(link))
        {
            MailTo mailTo = MailTo.parse(link);
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            if (null != mailTo.getTo())
            {
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{mailTo.getTo()});
            }
            emailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            if (null != mailTo.getCc())
            {
                emailIntent.putExtra(Intent.EXTRA_CC,
                        new String[]{mailTo.getCc()});
            }
            emailIntent.setType("message/rfc822");
            // Like the dial and audio branches, this starts the activity only if one resolves and
            // otherwise does nothing silently.
            if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null)
            {
                startActivity(emailIntent);
            }
        }
        else if (link.startsWith("tel:"))
        {
            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
            if (i.resolveActivity(getActivity().getPackageManager()) != null)
            {
                startActivity(i);
            }
        }
        else
        {
            // The MIME type is guessed only from the URL's file extension, so a link such as
            // ".../clip.mp4" maps to "video/mp4" and opens the in-app VideoPlayerActivity, while a
            // link with no known extension gives a null type and falls through.
            String extension = MimeTypeMap.getFileExtensionFromUrl(link);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Intent i;
            if (mime != null && mime.startsWith("video/"))
            {
                // This explicit in-app activity is started without a resolveActivity check.
                i = new Intent(getActivity(), VideoPlayerActivity.class);
                i.setData(Uri.parse(link));
                startActivity(i);
            }
            else if (mime != null && mime.startsWith("audio/"))
            {
                i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(link), normalizeMimeType(mime));
                if (i.resolveActivity(getActivity().getPackageManager()) != null)
                {
                    startActivity(i);
                }
            }
            else if (_feature.getContentDisplayType() == Feature.DetailDisplayType.EXTERNAL
                    || link.startsWith("jav4-")
                    || !link.toLowerCase(Locale.US).startsWith("http"))
            {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                if (i.resolveActivity(getActivity().getPackageManager()) != null)
                {
                    startActivity(i);
                }
                else
                {
                    // Unlike the other branches, a failed external view shows an alert instead of
                    // failing silently.
                    AlertDialogFragment.newInstance(
                            R.string.feature_banner_ad_no_activity, false).show(
                            getChildFragmentManager(), "alert");
                }
            }
            else
            {
                // Opens the link in an in-app WebLinkFragment coloured like the feature; the host
                // activity must implement FeatureSupportInterface.
                FeatureColors colors = _feature.getColors();
                ((FeatureSupportInterface) getActivity()).showFeatureContentFragment(
                        _feature,
                        _feature.getContentDisplayType(),
                        WebLinkFragment.newInstance(link,
                                colors.getBackground(),
                                colors.getForeground()));
            }
        }
    }

    /**
     * From API 16 this defers to the platform; below that it trims, lowercases and drops any
     * parameters, so " Audio/MPEG; rate=44100" becomes "audio/mpeg".
     */
    private static String normalizeMimeType(String type)
    {
        if (Build.VERSION.SDK_INT >= 16)
        {
            return Intent.normalizeMimeType(type);
        }

        if (type == null) return null;

        type = type.trim().toLowerCase(Locale.getDefault());

        final int semicolonIndex = type.indexOf(';');
        if (semicolonIndex != -1) return type.substring(0, semicolonIndex);

        return type;
    }
}
