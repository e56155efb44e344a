/*
 * Shows a list dialog of share targets for a Shareable item and runs the one the user picks. The
 * targets are a Facebook share dialog, a tweet composer activity, an email chooser, an SMS app, or
 * opening the link in a browser. Labels come from R.array.share_options, and the switch indices
 * assume that order with the browser entry last. The no-browser variant drops the final element.
 * The three-argument shareItem puts a caller-supplied option first, which shifts every other index
 * up by one. The Facebook dialog is created on first use and reused for later shares.
 */
package com.quavaren.wallaby.util;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.Shareable;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.TwitterShareActivity;

public class ShareUtil
{
	private static final String TAG = ShareUtil.class.getSimpleName();
	private final FragmentActivity _activity;
	private final Twitter _twitter;
	private final String[] _shareOptions;
	private final String[] _shareOptionsNoBrowser;
	private ShareDialog _facebookShareDialog;

	public ShareUtil(FragmentActivity activity, Twitter twitter)
	{
		_activity = activity;
		_twitter = twitter;

		// The array needs at least one entry, or the size below becomes negative and the
		// constructor throws. With five labels, the no-browser copy holds the first four, so the
		// browser option simply disappears.
		_shareOptions = activity.getResources().getStringArray(R.array.share_options);
		int numShareOptions = _shareOptions.length;
		_shareOptionsNoBrowser = new String[numShareOptions - 1];
		System.arraycopy(_shareOptions, 0, _shareOptionsNoBrowser, 0, numShareOptions - 1);
	}


	public void shareItem(final Shareable item)
	{
		// The selected index is the position in whichever array was shown. For items that cannot
		// be browsed, the list has four entries, so case 4 is never reached.
		final ListDialogFragment list = ListDialogFragment.newInstance(0, item.isBrowsable() ? _shareOptions : _shareOptionsNoBrowser, true);
		list.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener()
		{
			@Override
			public void onListItemSelected(ListDialogFragment dialog, int which)
			{
				// Indices 0 to 4 must line up with the label order in share_options: Facebook,
				// Twitter, email, text, browser. Any other index does nothing.
				switch (which)
				{
					case 0:
						doShareByFacebook(item);
						break;
					case 1:
						doShareByTwitter(item);
						break;
					case 2:
						doShareByEmail(item);
						break;
					case 3:
						doShareByText(item);
						break;
					case 4:
						openInBrowser(item.getLink());
						break;
				}
			}
		});
		list.show(_activity.getSupportFragmentManager(), "list");
	}

	public void shareItem(final Shareable item, String customShareOption, final CustomShareHandler customShareHandler)
	{
		String[] baseOptions = item.isBrowsable() ? _shareOptions : _shareOptionsNoBrowser;
		// One slot longer than the base list. For example, five base labels give six entries, with
		// the custom option at 0 and the browser at 5.
		String[] shareOptions = new String[baseOptions.length + 1];
		shareOptions[0] = customShareOption;
		System.arraycopy(baseOptions, 0, shareOptions, 1, baseOptions.length);
		final ListDialogFragment list = ListDialogFragment.newInstance(0, shareOptions, true);
		list.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener()
		{
			@Override
			public void onListItemSelected(ListDialogFragment dialog, int which)
			{
				switch (which)
				{
					case 0:
						// A null handler turns the custom option into a no-op.
						if (customShareHandler != null)
							customShareHandler.onShareItem(item);
						break;
					case 1:
						doShareByFacebook(item);
						break;
					case 2:
						doShareByTwitter(item);
						break;
					case 3:
						doShareByEmail(item);
						break;
					case 4:
						doShareByText(item);
						break;
					case 5:
						openInBrowser(item.getLink());
						break;
				}
			}
		});
		list.show(_activity.getSupportFragmentManager(), "list");
	}

	private void doShareByFacebook(Shareable item)
	{
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(item.getLink()))
				.setContentTitle(item.getShortMessage())
				.setContentDescription(_activity.getString(R.string.share_facebook_subject_format, _activity.getString(R.string.app_name), item.getFullMessage()))
				.build();

		// When the Facebook dialog cannot be shown, the share is only logged and the user sees
		// nothing.
		if (ShareDialog.canShow(ShareLinkContent.class))
		{
			// Created lazily and kept, so repeated shares from this activity reuse one dialog.
			if (_facebookShareDialog == null)
				_facebookShareDialog = new ShareDialog(_activity);
			_facebookShareDialog.show(content);
		}
		else
		{
			Log.w(TAG, "Unable to show Facebook share dialog.");
		}
	}

	private void doShareByTwitter(Shareable item)
	{
		// Without a Twitter configuration, choosing Twitter silently does nothing.
		if (_twitter != null)
		{
			Intent tweetIntent = new Intent(_activity, TwitterShareActivity.class);
			tweetIntent.putExtra("message", _activity.getString(R.string.share_twitter_message_format, _activity.getString(R.string.app_name), item.getShortMessage(), item.getLink()));
			// The consumer key, consumer secret and callback URL travel as extras, so
			// TwitterShareActivity can run the sign-in and post on its own.
			tweetIntent.putExtra("_consumerKey", _twitter.getConsumerKey());
			tweetIntent.putExtra("_consumerSecret", _twitter.getConsumerSecret());
			tweetIntent.putExtra("callbackUrl", _twitter.getCallbackUrl());
			_activity.startActivity(tweetIntent);
		}
	}

	private void doShareByEmail(Shareable item)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		emailIntent.setType("text/html");
		String subject = item.getSubject();
		// Items without their own subject get a default subject built from the app name.
		if (subject == null)
			subject = _activity.getString(R.string.share_email_subject_format, _activity.getString(R.string.app_name));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The format string holds HTML, which fromHtml turns into styled text for email apps that
		// accept rich text.
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(_activity.getString(R.string.share_email_message_format, item.getFullMessage(), item.getLink())));
		// Wrapping the intent in a chooser lets the user pick the email app each time.
		_activity.startActivity(Intent.createChooser(emailIntent, _activity.getString(R.string.share_choose_email)));
	}

	private void doShareByText(Shareable item)
	{
		Intent smsIntent = new Intent(Intent.ACTION_SEND, Uri.parse("smsto:"));
		smsIntent.setType("text/plain");
		smsIntent.putExtra(Intent.EXTRA_TEXT, item.getFullMessage() + " - " + item.getLink());

		// Checking for a handler first avoids ActivityNotFoundException on devices without SMS and
		// shows an alert instead.
		if (smsIntent.resolveActivity(_activity.getPackageManager()) != null)
			_activity.startActivity(smsIntent);
		else
			AlertDialogFragment.newInstance(R.string.share_sms_not_available, false).show(_activity.getSupportFragmentManager(), "alert");
	}

	private void openInBrowser(String link)
	{
		// A null or empty link does nothing. A link that no installed app can open shows an alert
		// instead of crashing.
		if (!TextUtils.isEmpty(link))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			if (intent.resolveActivity(_activity.getPackageManager()) != null)
				_activity.startActivity(intent);
			else
				AlertDialogFragment.newInstance(R.string.feature_web_link_no_activity, false).show(_activity.getSupportFragmentManager(), "alert");
		}
	}

	/**
	 * Lets callers run their own action for the extra option placed first in the list.
	 */
	public interface CustomShareHandler
	{
		void onShareItem(Shareable item);
	}
}
