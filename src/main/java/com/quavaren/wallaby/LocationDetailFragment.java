/*
 * Shows the details of one location item, styled by a directory feature's colors and tag settings,
 * and turns taps into outside actions. newInstance packs the feature and item into the arguments,
 * and onCreateView reads them back, fills or hides each view, and stores the item and its address
 * text in fields that doDirections later reads. Taps arrive in onClick: the directions button
 * builds a maps query, while any view whose tag is a non-empty String goes to doLink. doLink picks
 * a mail, dial, intent-scheme or plain view intent from the string's form.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.talvetix.view.AlertDialogFragment;

import java.net.URISyntaxException;
import java.util.Locale;

public class LocationDetailFragment extends Fragment implements View.OnClickListener {
	/**
	 * Address text as computed from the address tag. It is set even when the address view is
	 * hidden, and doDirections prefers it over coordinates when it is non-empty.
	 */
	private String _addressString;
	/**
	 * Item being shown, set in onCreateView. doDirections reads its name and location, so
	 * directions depend on onCreateView having run.
	 */
	private LocationItem _locationItem;

	/**
	 * Arguments go under the "feature" and "item" keys that onCreateView reads back; missing
	 * either one makes onCreateView throw.
	 */
	public static LocationDetailFragment newInstance(LocationDirectory feature, LocationItem item) {
		LocationDetailFragment fragment = new LocationDetailFragment();

		Bundle args = new Bundle(2);
		args.putParcelable("feature", feature);
		args.putParcelable("item", item);
		fragment.setArguments(args);

		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		LocationDirectory feature = args.getParcelable("feature");
		LocationItem item = args.getParcelable("item");
		_locationItem = item;

		if (feature == null || item == null) throw new IllegalArgumentException("Missing data.");

		FeatureColors colors = feature.getColors();
		final int foreground = colors.getForeground();
		final ColorStateList buttonText = colors.getButtonText();
		final ColorStateList buttonBackground = colors.getButtonBackground();

		View view = inflater.inflate(R.layout.fragment_location_detail, container, false);
		view.setBackgroundColor(colors.getBackground());

		XmlTagSettings tagSettings = feature.getNameTag();
		// Computed once and reused for the second name view below; the first name view is always
		// shown.
		CharSequence value = XmlTagSettings.textValue(tagSettings, item.getName());
		TextView textView = (TextView) view.findViewById(R.id.locationDetailName);
		textView.setTextColor(foreground);
		textView.setText(value);

		textView = (TextView) view.findViewById(R.id.locationDetailName2);
		// The second name view shows the same text, but only when useTag allows it; otherwise it
		// is removed from the layout with GONE.
		if (XmlTagSettings.useTag(tagSettings, false)) {
			textView.setTextColor(foreground);
			textView.setText(value);
		}

		else {
			textView.setVisibility(View.GONE);
		}

		view.findViewById(R.id.locationDetailDivider).setBackgroundColor(foreground);

		textView = (TextView) view.findViewById(R.id.locationDetailDistance);
		textView.setTextColor(foreground);
		if (feature.isMiles()) {
			// Distance is divided by 1609.34 for miles or 1000 for kilometres, so it is treated as
			// metres: 3218.68 gives 2.0 miles or about 3.22 km before formatting.
			value = getString(R.string.feature_location_directory_distance_miles_format, item.getDistance() / 1609.34F);
		}
		else {
			value = getString(R.string.feature_location_directory_distance_kilometers_format, item.getDistance() / 1000F);
		}
		textView.setText(value);

		NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.locationDetailImage);
		// The image shows only when the feature allows it and the item has a non-empty link. The
		// cast requires the host Context to implement VolleyProvider.
		if (feature.useImage(false) && !TextUtils.isEmpty(item.getImageLink())) {
			imageView.setBackgroundColor(foreground);
			imageView.setImageUrl(item.getImageLink(), ((VolleyProvider) getContext()).getImageLoader());
		}

		else {
			imageView.setVisibility(View.GONE);
		}

		tagSettings = feature.getAddressTag();
		value = XmlTagSettings.textValue(tagSettings, item.getAddress());
		// Stored before the visibility check, so directions can still use the address when it is
		// not displayed.
		_addressString = value != null ? value.toString() : null;
		textView = (TextView) view.findViewById(R.id.locationDetailAddress);
		if (XmlTagSettings.useTag(tagSettings, false)) {
			textView.setTextColor(foreground);
			textView.setText(value);
		}

		else {
			textView.setVisibility(View.GONE);
		}

		tagSettings = feature.getSubtitleTag();
		textView = (TextView) view.findViewById(R.id.locationDetailSubtitle);
		if (XmlTagSettings.useTag(tagSettings, false)) {
			textView.setTextColor(foreground);
			value = XmlTagSettings.textValue(tagSettings, item.getSubtitle());
			textView.setText(value);
		}

		else {
			textView.setVisibility(View.GONE);
		}

		tagSettings = feature.getDescriptionTag();
		textView = (TextView) view.findViewById(R.id.locationDetailDescription);
		if (XmlTagSettings.useTag(tagSettings, false)) {
			textView.setTextColor(foreground);
			value = XmlTagSettings.textValue(tagSettings, item.getDescription());
			textView.setText(value);
		}

		else {
			textView.setVisibility(View.GONE);
		}

		tagSettings = feature.getPhoneTag();
		textView = (TextView) view.findViewById(R.id.locationDetailPhone);
		if (XmlTagSettings.useTag(tagSettings, false)) {
			value = XmlTagSettings.textValue(tagSettings, item.getPhone());
			// The phone text takes the button background colors, which matches its clickable role.
			textView.setTextColor(buttonBackground);
			textView.setText(value);
			// The tag is what onClick reads; the "tel:" prefix routes the click to the dial branch
			// of doLink. If the tag is enabled but textValue returns null, the tag stays null and
			// onClick ignores the click.
			textView.setTag(value != null ? "tel:" + value.toString() : null);
			textView.setOnClickListener(this);
		}

		else {
			textView.setVisibility(View.GONE);
		}

		tagSettings = feature.getLinkTag();
		Button button = (Button) view.findViewById(R.id.locationDetailWebsiteButton);
		if (XmlTagSettings.useTag(tagSettings, false)) {
			ViewCompat.setBackgroundTintList(button, buttonBackground);
			button.setTextColor(buttonText);
			// The link becomes the tag that onClick hands to doLink. If the tag is not a non-empty
			// String, the tap is ignored.
			button.setTag(item.getLink());
			button.setOnClickListener(this);
		}

		else {
			button.setVisibility(View.GONE);
		}

		// The directions button is always shown. Its tag holds the item, but onClick dispatches
		// this button by id, not by tag.
		button = (Button) view.findViewById(R.id.locationDetailDirectionsButton);
		ViewCompat.setBackgroundTintList(button, buttonBackground);
		button.setTextColor(buttonText);
		button.setTag(item);
		button.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View view) {
		// The id is checked first because this button's tag is a LocationItem, which would fail
		// the String test below.
		if (view.getId() == R.id.locationDetailDirectionsButton) {
			doDirections();
		}
		else if (view.getTag() instanceof String) {
			String uriStr = (String) view.getTag();

			if (!TextUtils.isEmpty(uriStr)) {
				doLink(uriStr);
			}
		}
	}

	/**
	 * Dispatches by the form of the string, in this order: mailto, "tel:", "intent:", and anything
	 * else as a view intent.
	 */
	private void doLink(String uriStr) {
		if (MailTo.isMailTo(uriStr)) {
			MailTo mailTo = MailTo.parse(uriStr);

			// A SEND intent with type message/rfc822 targets email apps. To and Cc are wrapped as
			// one-element arrays because those extras take String arrays. If no app resolves,
			// nothing happens and no alert is shown.
			Intent intent = new Intent(Intent.ACTION_SEND);
			if (mailTo.getTo() != null) {
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailTo.getTo() });
			}
			intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
			intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
			if (mailTo.getCc() != null) {
				intent.putExtra(Intent.EXTRA_CC, new String[] {mailTo.getCc()});
			}
			intent.setType("message/rfc822");

			if (intent.resolveActivity(getContext().getPackageManager()) != null) {
				startActivity(intent);
			}
		}

		else if (uriStr.startsWith("tel:")) {
			// DIAL opens the dialer with the number filled in; it does not place the call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uriStr));

			if (callIntent.resolveActivity(getContext().getPackageManager()) != null) {
				startActivity(callIntent);
			}

			else {
				AlertDialogFragment.newInstance(R.string.feature_call_phone_number_no_dial, false).show(getChildFragmentManager(), "alert");
			}
		}

		else if (uriStr.startsWith("intent:")) {
			try {
				Intent intent = Intent.parseUri(uriStr, Intent.URI_INTENT_SCHEME);
				if (intent != null) {
					// Adding BROWSABLE and clearing the component and selector leaves only
					// implicit resolution, so the string cannot name an exact target activity.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT.
					final ResolveInfo resolved = getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (resolved != null) {
						startActivity(intent);
					}

					else if (intent.hasExtra("browser_fallback_url")) {
						// The fallback string goes back through the same prefix checks, so an http
						// link lands in the final view branch.
						doLink(intent.getStringExtra("browser_fallback_url"));
					}
				}
			}
			catch (URISyntaxException e) {
				// ignore
			}
		}

		else {
			// Any other string, such as an http or https link, is opened with a VIEW intent. An
			// alert is shown when no app can handle it.
			Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));

			if (linkIntent.resolveActivity(getContext().getPackageManager()) != null) {
				startActivity(linkIntent);
			}

			else {
				AlertDialogFragment.newInstance(R.string.feature_web_link_no_activity, false).show(getChildFragmentManager(), "alert");
			}
		}

	}

	/**
	 * The destination is "name, address" when the address text is non-empty. Otherwise it is
	 * "lat,lng" from the item's location, or empty when there is none. For example, "Depot" with
	 * "12 Main St" gives "Depot, 12 Main St". Latitude 51.5 with longitude -0.12 gives
	 * "51.500000,-0.120000", because %f prints six decimals and Locale.US keeps the period as the
	 * decimal mark.
	 */
	private void doDirections() {
		String destination;

		if (TextUtils.isEmpty(_addressString)) {
			LatLng latLng = _locationItem.getLocation();
			if (latLng != null) {
				destination = String.format(Locale.US, "%f,%f", latLng.latitude, latLng.longitude);
			}

			else {
				destination = "";
			}
		}

		else {
			destination = _locationItem.getName() + ", " + _addressString;
		}
		// appendQueryParameter encodes the destination, so commas and spaces in it are carried
		// safely in the daddr value.
		Uri uri = Uri.parse("http://maps.google.com/").buildUpon().appendQueryParameter("daddr", destination).build();

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (intent.resolveActivity(getContext().getPackageManager()) != null) {
			startActivity(intent);
		}

		else {
			// Uses the same alert as an unresolvable web link.
			AlertDialogFragment.newInstance(R.string.feature_web_link_no_activity, false).show(getChildFragmentManager(), "alert");
		}
	}
}
