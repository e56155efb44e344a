/*
 * Styles an AppCompat toolbar with a header background color, a tint for its image buttons and up
 * arrow, and a centered logo loaded over the network. The two convenience overloads read the
 * colors and the logo either from shared preferences or from AppConfig.Settings hex strings. Both
 * pass the values to the int-based overload, with a click listener that navigates up, and then
 * tint the up indicator through configureUpNavigation. A color of 0 means "leave unchanged" in
 * every step. Calling it again swaps out the earlier logo view instead of stacking another one.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.AppConfig;

public class ActionBarConfigurator
{
	private ActionBarConfigurator()
	{
	}

	public static void configureToolbar(final AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader, @Nullable SharedPreferences preferences)
	{
		// Fall back to the stored settings when no preferences are given.
		if (preferences == null)
			preferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);

		// Zero is the "not set" marker, so a stored color that is exactly 0 (fully transparent
		// black) is treated as absent. The getInt defaults below only apply after contains() has
		// passed, so missing keys keep 0 here.
		int mainText = 0;
		int header = 0;
		String logo = null;

		if (preferences.contains("main_text"))
			mainText = preferences.getInt("main_text", Color.WHITE);
		if (preferences.contains("header"))
			header = preferences.getInt("header", Color.BLACK);
		if (preferences.contains("logo"))
			logo = preferences.getString("logo", "");

		configureToolbar(activity, toolbar, imageLoader, mainText, header, logo, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NavUtils.navigateUpFromSameTask(activity);
			}
		});
		// Runs after the shared overload has turned on home-as-up display, and replaces the
		// indicator with the back arrow tinted to match the text color.
		configureUpNavigation(activity, R.drawable.ic_action_back, mainText);
	}

	public static void configureToolbar(final AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader, AppConfig.Settings settings)
	{
		int mainText = Color.WHITE;
		int header = Color.BLACK;

		// If parsing mainText fails, header keeps BLACK and mainText stays WHITE. If mainText
		// parses but header fails, the catch resets mainText to WHITE. For example, mainText
		// "FF0000" with header "zz" ends as WHITE on BLACK.
		try
		{
			// The settings hold bare hex digits, so "FF0000" becomes "#FF0000". A null field
			// becomes "#null", which fails to parse and lands in the catch.
			mainText = Color.parseColor('#' + settings.mainText);
			header = Color.parseColor('#' + settings.header);
		}
		catch (IllegalArgumentException e)
		{
			mainText = Color.WHITE;
		}

		configureToolbar(activity, toolbar, imageLoader, mainText, header, settings.logo, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NavUtils.navigateUpFromSameTask(activity);
			}
		});
		configureUpNavigation(activity, R.drawable.ic_action_back, mainText);
	}

	public static void configureToolbar(AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader, int mainText, int header, String logo, View.OnClickListener logoClickListener)
	{
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			// Explicitly enable the home view.
			actionBar.setDisplayShowHomeEnabled(true);
		}

		if (header != 0)
			toolbar.setBackgroundColor(header);

		if (mainText != 0)
		{
			// Only ImageButton children present at this moment get tinted, such as the navigation
			// button. Buttons added to the toolbar later keep their own colors. MULTIPLY scales
			// the icon's pixels by the color, so a white icon takes on exactly mainText.
			for (int i = 0; i < toolbar.getChildCount(); i++)
			{
				View child = toolbar.getChildAt(i);
				if (child instanceof ImageButton)
					((ImageButton)child).setColorFilter(mainText, PorterDuff.Mode.MULTIPLY);
			}
		}

		// The new logo view is built before the old one is removed, but it is only attached at the
		// end, so the removal loop below cannot match it.
		NetworkImageView logoView = new NetworkImageView(activity);
		logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		logoView.setAdjustViewBounds(true);
		logoView.setImageUrl(logo, imageLoader);
		logoView.setOnClickListener(logoClickListener);

		// Replace existing logo view.
		int childCount = toolbar.getChildCount();
		// childCount is read before the removal, but the loop breaks right after removeViewAt, so
		// the stale count never indexes past the end. Only the first NetworkImageView found is
		// removed.
		for (int i = 0; i < childCount; i++)
		{
			if (toolbar.getChildAt(i) instanceof NetworkImageView)
			{
				toolbar.removeViewAt(i);
				break;
			}
		}

		// Full toolbar height, combined with adjustViewBounds and CENTER_INSIDE, scales the logo
		// to the bar's height while its width follows the image's aspect ratio.
		toolbar.addView(logoView, new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	private static void configureUpNavigation(AppCompatActivity activity, @DrawableRes int icon, int mainText)
	{
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null)
		{
			Drawable drawable;
			// Uses the theme-aware getDrawable on newer APIs, passing a null theme, and the
			// deprecated single-argument form on older ones.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
				drawable = activity.getResources().getDrawable(icon, null);
			else
				//noinspection deprecation
				drawable = activity.getResources().getDrawable(icon);

			if (drawable != null)
			{
				// The tint is applied only when a text color was set. Otherwise the arrow keeps
				// the drawable's own colors.
				if (mainText != 0)
					drawable.setColorFilter(mainText, PorterDuff.Mode.MULTIPLY);
				actionBar.setHomeAsUpIndicator(drawable);
			}
		}
	}
}
