/*
 * Carries "now playing" state between components of the app through a local broadcast.
 * sendNowPlayingBroadcast packs the feature, fragment class name and arguments, playing and
 * stopped texts, and image URL into intent extras. A NowPlayingBroadcastReceiver subclass unpacks
 * them into an immutable NowPlayingBroadcast and hands it to its abstract onReceive. Receivers are
 * registered and unregistered through the static helpers with the same instance. createFragment
 * rebuilds the described fragment by reflection from its class name.
 */
package com.quavaren.wallaby.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.quavaren.wallaby.feature.Feature;

public class NowPlayingBroadcast
{
	private final Feature _feature;
	/**
	 * Kept as a fully qualified class name so that it fits in an intent extra. Null means there is
	 * no fragment to show.
	 */
	private final String _fragmentClass;
	private final Bundle _fragmentArguments;
	private final String _playingText;
	private final String _stoppedText;
	private final String _imageUrl;

	private NowPlayingBroadcast(Feature feature, String fragmentClass, Bundle fragmentArguments, String playingText, String stoppedText, String imageUrl)
	{
		_feature = feature;
		_fragmentClass = fragmentClass;
		_fragmentArguments = fragmentArguments;
		_playingText = playingText;
		_stoppedText = stoppedText;
		_imageUrl = imageUrl;
	}

	public static void sendNowPlayingBroadcast(Context context, Feature feature, String fragmentClass, Bundle fragmentArguments, String playingText, String stoppedText, String imageUrl)
	{
		Intent broadcast = new Intent("com.quavaren.wallaby.NOW_PLAYING");
		// The receiver reads this back with getParcelableExtra, so Feature has to be Parcelable
		// for the value to arrive.
		broadcast.putExtra("com.quavaren.wallaby.FEATURE", feature);
		broadcast.putExtra("com.quavaren.wallaby.FRAGMENT_CLASS", fragmentClass);
		broadcast.putExtra("com.quavaren.wallaby.FRAGMENT_ARGUMENTS", fragmentArguments);
		broadcast.putExtra("com.quavaren.wallaby.PLAYING_TEXT", playingText);
		broadcast.putExtra("com.quavaren.wallaby.STOPPED_TEXT", stoppedText);
		broadcast.putExtra("com.quavaren.wallaby.IMAGE_URL", imageUrl);

		// LocalBroadcastManager delivers only to receivers registered in this app's process, never
		// to other apps.
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	public static void registerNowPlayingBroadcastReceiver(Context context, NowPlayingBroadcastReceiver receiver)
	{
		// The filter uses the same action string as the sender, so registered receivers get every
		// now-playing broadcast.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.quavaren.wallaby.NOW_PLAYING"));
	}

	public static void unregisterNowPlayingBroadcastReceiver(Context context, NowPlayingBroadcastReceiver receiver)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	public Feature getFeature()
	{
		return _feature;
	}

	public String getPlayingText()
	{
		return _playingText;
	}

	public String getStoppedText()
	{
		return _stoppedText;
	}

	public String getImageUrl()
	{
		return _imageUrl;
	}

	/**
	 * Returns null when no class name was sent. A class that cannot be found or instantiated,
	 * including one without a public no-argument constructor, surfaces as a RuntimeException. Each
	 * call builds a new fragment instance.
	 */
	public Fragment createFragment()
	{
		if (_fragmentClass == null)
			return null;

		try
		{
			// asSubclass throws ClassCastException, which is not caught here, if the named class
			// is not a support Fragment.
			Class<? extends Fragment> clazz = Class.forName(_fragmentClass).asSubclass(Fragment.class);
			Fragment fragment = clazz.newInstance();
			if (_fragmentArguments != null)
				fragment.setArguments(_fragmentArguments);
			return fragment;
		}
		catch (InstantiationException ie)
		{
			throw new RuntimeException("Failed to instantiate fragment", ie);
		}
		catch (IllegalAccessException iae)
		{
			throw new RuntimeException("Default constructor not public", iae);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new RuntimeException("Could not find fragment class: " + _fragmentClass, cnfe);
		}
	}

	public static abstract class NowPlayingBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The action check makes the receiver ignore any other intents it might be registered
			// for.
			if ("com.quavaren.wallaby.NOW_PLAYING".equals(action))
			{
				Feature feature = intent.getParcelableExtra("com.quavaren.wallaby.FEATURE");
				Bundle fragmentArguments = intent.getParcelableExtra("com.quavaren.wallaby.FRAGMENT_ARGUMENTS");
				NowPlayingBroadcast nowPlaying = new NowPlayingBroadcast(feature, intent.getStringExtra("com.quavaren.wallaby.FRAGMENT_CLASS"), fragmentArguments, intent.getStringExtra("com.quavaren.wallaby.PLAYING_TEXT"), intent.getStringExtra("com.quavaren.wallaby.STOPPED_TEXT"), intent.getStringExtra("com.quavaren.wallaby.IMAGE_URL"));
				// Calls the abstract overload, so subclasses only deal with the typed object and
				// never with raw extras.
				onReceive(nowPlaying);
			}
		}

		public abstract void onReceive(NowPlayingBroadcast nowPlaying);
	}
}
