/*
 * Shows a directory of locations as a map and a flippable list, loading items through Volley and
 * searching around the device location, a geocoded address typed into the search field, or the
 * map's current centre. The lifecycle drives the sequence: onActivityCreated sets up the child map
 * and list fragments, and onMapReady and onResume start the location-permission and settings
 * checks. Those checks build a Play Services client, and its first location fix runs search.
 * Results flow through onResponse into updateLocations, which filters items and draws markers, and
 * processSearchResults, which feeds the list fragment and widens the camera. Shared flags such as
 * _useLocation, _updateOnMyLocationChange and _isResolvingError carry state between these
 * asynchronous callbacks.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.util.MapUtil;
import com.quavaren.wallaby.volley.GeocoderRequest;
import com.talvetix.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocationDirectoryFragment extends Fragment implements View.OnClickListener,
		Response.ErrorListener, Response.Listener<List<LocationItem>>, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>,
		com.google.android.gms.location.LocationListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener,
		OnMapReadyCallback, LocationDirectoryListFragment.LocationDirectoryParent {
	private static final String TAG = LocationDirectoryFragment.class.getSimpleName();

	/**
	 * Accepted by onActivityResult together with the value one below it, so either code ends the
	 * resolution.
	 */
	private static final int REQUEST_CODE_PLAY_SERVICES = 20148;
	private static final int REQUEST_CODE_LOCATION_PERMISSION = 247;

	private VolleyProvider _volleyProvider;
	private FeatureSupportInterface _featureSupport;
	private PlayServicesSupportProvider _playServicesSupportProvider;

	private LocationDirectory _feature;
	private List<LocationItem> _locations;
	private List<LocationItem> _filteredLocations;
	private Request<?> _locationsRequest;

	private LocationDirectoryListFragment _listFragment;
	private SupportMapFragment _mapFragment;
	private GoogleApiClient _googleApiClient;
	private GoogleMap _googleMap;
	private PendingResult<LocationSettingsResult> _locationSettingsPendingResult;

	/**
	 * Set when a settings check reports location services off, so the resolution dialog is
	 * launched only once and showNearMe falls back to the default location.
	 */
	private boolean _wasLocationServicesDisabled;
	private boolean _wasPermissionDenied;
	private boolean _useLocation = true;
	/**
	 * True while waiting for a location fix that should centre the map and run a search; cleared
	 * after the first such fix or when a fixed location is used instead.
	 */
	private boolean _updateOnMyLocationChange = true;
	/**
	 * Limits showNearMe to one automatic re-request of location after falling back to the default
	 * location.
	 */
	private boolean _didAskForLocation;
	/**
	 * Centre of the last search; search skips a repeat of the same point, and it is null until the
	 * first search runs.
	 */
	private LatLng _searchLocation;
	/**
	 * Sticky once the search-here button has been revealed, until the next search hides it again.
	 */
	private boolean _showSearchHere;
	private Location _lastLocation;
	private String _locationPermission;
	private LocationRequest _locationRequest;
	private boolean _isListShown;
	private boolean _isResolvingError;

	private GeocodingHandler _geocodingHandler;

	private final Handler _handler = new Handler();

	private Animator _flipLeftIn;
	private Animator _flipLeftOut;
	private Animator _flipRightIn;
	private Animator _flipRightOut;

	/**
	 * Placeholders until onActivityCreated reads the real display metrics; the zoom and mile
	 * conversions depend on _screenWidthDp.
	 */
	private float _dpScale = 1f;
	private float _screenWidthDp = 240f;

	private ProgressBar _progress;
	private EditText _searchField;
	private TextView _toggleButton;
	private Button _searchHereButton;
	private ImageButton _nearMeButton;

	/**
	 * Passes the feature through the arguments bundle so that onAttach can read it back after the
	 * fragment is recreated.
	 */
	public static LocationDirectoryFragment newInstance(LocationDirectory feature) {
		final LocationDirectoryFragment fragment = new LocationDirectoryFragment();
		final Bundle args = new Bundle(1);
		args.putParcelable("com.quavaren.wallaby.feature", feature);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host context must implement all three interfaces; otherwise these casts throw
		// ClassCastException when the fragment is attached.
		_volleyProvider = (VolleyProvider)context;
		_featureSupport = (FeatureSupportInterface)context;
		_playServicesSupportProvider = (PlayServicesSupportProvider)context;
		_feature = getArguments().getParcelable("com.quavaren.wallaby.feature");
		_locationPermission = getBestLocationPermission(context);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_location_directory, container, false);

		TextView tv = (TextView)v.findViewById(R.id.locationDirectoryTitleText);
		NetworkImageView iv = (NetworkImageView)v.findViewById(R.id.locationDirectoryTitleImage);
		_searchField = (EditText)v.findViewById(R.id.locationDirectorySearchField);
		// Only the keyboard search action starts a geocoding lookup; other editor actions fall
		// through to the default handling.
		_searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onLocationSearch();
					handled = true;
				}
				return handled;
			}
		});
		_toggleButton = (TextView)v.findViewById(R.id.locationDirectoryToggleButton);
		_toggleButton.setOnClickListener(this);
		_searchHereButton = (Button)v.findViewById(R.id.locationDirectorySearchHereButton);
		_searchHereButton.setOnClickListener(this);
		_nearMeButton = (ImageButton)v.findViewById(R.id.locationDirectoryNearMeButton);
		_nearMeButton.setOnClickListener(this);
		_progress = (ProgressBar)v.findViewById(R.id.locationDirectoryProgress);

		final FeatureColors colors = _feature.getColors();
		final int foregroundColor = colors.getForeground();
		final ColorStateList buttonTextColorList = colors.getButtonText();
		final ColorStateList buttonBackgroundColorList = colors.getButtonBackground();

		v.setBackgroundColor(colors.getBackground());

		tv.setBackgroundColor(_feature.getTitleBackgroundColor());
		tv.setTextColor(_feature.getTitleColor());
		tv.setText(_feature.getTitleText());

		// The title image is only requested when a link is configured; otherwise the view keeps
		// whatever its layout gives it.
		if (!TextUtils.isEmpty(_feature.getTitleImageLink())) {
			iv.setImageUrl(_feature.getTitleImageLink(), _volleyProvider.getImageLoader());
		}

		FeatureColors.setButtonColor(_searchField, foregroundColor, true);
		_searchField.setHintTextColor(FeatureColors.createHintColor(foregroundColor));
		_toggleButton.setTextColor(buttonBackgroundColorList);

		v.findViewById(R.id.locationDirectoryDivider).setBackgroundColor(foregroundColor);

		_searchHereButton.setTextColor(buttonTextColorList);
		ViewCompat.setBackgroundTintList(_searchHereButton, buttonBackgroundColorList);

		_nearMeButton.setImageDrawable(FeatureColors.drawableWithColor(_nearMeButton.getDrawable(), buttonTextColorList));
		ViewCompat.setBackgroundTintList(_nearMeButton, buttonBackgroundColorList);

		_progress.getIndeterminateDrawable().setColorFilter(colors.getButtonNormal(), PorterDuff.Mode.SRC_IN);

		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restores the resolving flag so that a resolution dialog still open across recreation is
		// not launched twice.
		if (savedInstanceState != null) {
			_isResolvingError = savedInstanceState.getBoolean("com.quavaren.wallaby.IS_RESOLVING_ERROR");
			_isListShown = savedInstanceState.getBoolean("com.quavaren.wallaby.IS_LIST_SHOWN");
		}

		// Display metrics must be read before initializeMapFragment, because it derives the
		// initial zoom from _screenWidthDp.
		final DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		_dpScale = metrics.density;
		_screenWidthDp = (float)metrics.widthPixels/_dpScale;

		final FragmentManager fm = getChildFragmentManager();

		// Child fragments survive recreation under the tags "map" and "list", so existing ones are
		// reused and only missing ones are created.
		final Fragment mapFragment = fm.findFragmentByTag("map");
		if (mapFragment != null) {
			_mapFragment = (SupportMapFragment)mapFragment;
			_mapFragment.getMapAsync(this);
		} else {
			initializeMapFragment();
		}

		final Fragment listFragment = fm.findFragmentByTag("list");
		if (listFragment != null) {
			_listFragment = (LocationDirectoryListFragment)listFragment;
		} else {
			initializeListFragment();
		}

		final FragmentTransaction ft = fm.beginTransaction();
		if (!_listFragment.isAdded()) {
			ft.add(R.id.locationDirectoryContainer, _listFragment, "list");
		}
		if (!_mapFragment.isAdded()) {
			ft.add(R.id.locationDirectoryContainer, _mapFragment, "map");
		}
		// commitNow adds the fragments at once, so that updateView can reach their views straight
		// away; updateView still checks each view for null.
		ft.commitNow();
		initializeAnimators();
		updateView(_isListShown, false);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume " + (_wasPermissionDenied ? "permission was denied" : ""));

		super.onResume();
		// A denial recorded in onRequestPermissionsResult is handled here. Location is turned off,
		// the settings snackbar is offered, and showNearMe falls back to the default location
		// without asking again, because _didAskForLocation is now true.
		if (_wasPermissionDenied) {
			_wasPermissionDenied = false;
			_didAskForLocation = true;
			_useLocation = false;
			showPermissionInfo();
			showNearMe();
		} else if (_googleMap != null && _googleMap.isMyLocationEnabled()) {
			initializeGoogleApiClient();
		} else {
			checkLocationSettings();
		}

		// Features that do not need a search point load their whole list once. The cached list is
		// used when present; otherwise a request is queued, and updateLocations(null) returns
		// early until onResponse delivers the list.
		if (_locations == null && !_feature.requiresLocation()) {
			List<LocationItem> locations = _feature.getCachedList(true);
			if (locations == null) {
				_locationsRequest = _feature.getRequest(this, this);
				_volleyProvider.getRequestQueue().add(_locationsRequest);
				_progress.setVisibility(View.VISIBLE);
			}
			updateLocations(locations);
		}
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");

		super.onPause();
		// Cancelling the pending settings check stops onResult from firing while the fragment is
		// paused; location updates are removed while the client still exists, before onStop
		// disconnects it.
		if (_locationSettingsPendingResult != null) {
			_locationSettingsPendingResult.cancel();
			_locationSettingsPendingResult = null;
		}

		if (_googleApiClient != null) {
			LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, LocationDirectoryFragment.this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("com.quavaren.wallaby.IS_RESOLVING_ERROR", _isResolvingError);
		outState.putBoolean("com.quavaren.wallaby.IS_LIST_SHOWN", _isListShown);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Drops the client and every in-flight request, so that nothing calls back into the
		// stopped fragment; onResume builds a new client when it is needed.
		if (_googleApiClient != null) {
			_googleApiClient.disconnect();
			_googleApiClient = null;
		}
		if (_locationsRequest != null) {
			_locationsRequest.cancel();
			_locationsRequest = null;
		}
		if (_geocodingHandler != null) {
			_geocodingHandler.cancel();
			_geocodingHandler = null;
		}

		_progress.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_PLAY_SERVICES || requestCode == REQUEST_CODE_PLAY_SERVICES - 1) {
			_isResolvingError = false;
			// Any result other than OK from a Play Services or settings resolution turns location
			// use off.
			if (resultCode != Activity.RESULT_OK) {
				_useLocation = false;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult");

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
			// An empty grant array, as when the request is interrupted, counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				continueCheckLocationSettings();
			} else {
				_wasPermissionDenied = true;
			}
		}
	}

	// OnClickListener
	@Override
	public void onClick(View v) {
		// Hides the keyboard before any button action, so that it does not cover the map or the
		// list.
		setImeVisibility(getContext(), false, v);
		int id = v.getId();
		if (id == R.id.locationDirectoryNearMeButton) {
			showNearMe();
		} else if (id == R.id.locationDirectorySearchHereButton) {
			doSearchHere();
		} else if (id == R.id.locationDirectoryToggleButton) {
			updateView(!_isListShown, true);
		}
	}

	// OnMapReadyCallback
	@Override
	public void onMapReady(GoogleMap googleMap) {
		_googleMap = googleMap;

		googleMap.setOnCameraIdleListener(this);
		googleMap.setOnInfoWindowClickListener(this);
		googleMap.setIndoorEnabled(false);

		final UiSettings settings = googleMap.getUiSettings();
		settings.setMyLocationButtonEnabled(false);

		// Location checks need the map, because the my-location layer is enabled on it, so they
		// are started again here once the map exists.
		checkLocationSettings();

		// Draws markers for any items that loaded before the map was ready.
		updateLocations(_locations);
	}

	// OnCameraIdleListener
	@Override
	public void onCameraIdle() {
		// The button can only appear once no pending location fix will move the camera itself.
		// With no earlier search it always shows; otherwise it depends on how far the camera moved
		// compared with the width on screen.
		boolean showIt = !_updateOnMyLocationChange;
		if (showIt && !_showSearchHere) {
			if (_searchLocation == null) {
				showIt = true;
			} else {
				final CameraPosition camera = _googleMap.getCameraPosition();
				final float[] results = new float[1];
				Location.distanceBetween(_searchLocation.latitude, _searchLocation.longitude, camera.target.latitude, camera.target.longitude, results);
				// Example: the screen spans sm = 34.2 miles and the camera moved dm = 15 miles, so
				// ratio = 2.28. Since sm < 40 the threshold is 3, and the button shows. A 5 mile
				// move gives a ratio of 6.84, and the button stays hidden.
				final float dm = results[0]/1609.34f;
				final float sm = milesForZoomLevel(camera.zoom);
				final float min = sm < 40 ? 3 : 8;
				final float ratio = sm/dm;
				Log.d(TAG, "Camera Change dm = " + dm + ", sm = " + sm + ", ratio = " + ratio + ", zoom = " + camera.zoom);
				showIt = ratio < min;
			}
		}

		if (showIt) {
			_showSearchHere = true;
			_searchHereButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		final Object marked = marker.getTag();
		if (marked instanceof LocationItem) {
			onLocationItemSelected((LocationItem)marked);
		}
	}

	// GoogleApiClient.OnConnectionFailedListener
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// While a resolution is already in progress, further failures are ignored so that only one
		// dialog is started. The client is dropped in every other case, so the next check builds a
		// fresh one.
		if (!_isResolvingError) {
			_googleApiClient = null;
			if (connectionResult.hasResolution()) {
				try {
					_isResolvingError = true;
					_playServicesSupportProvider.startResolutionForResult(this, connectionResult, REQUEST_CODE_PLAY_SERVICES);
				} catch (IntentSender.SendIntentException e) {
					Log.e(TAG, "Unable to start play services connection resolution: " + e.getMessage(), e);
					_useLocation = false;
				}
			} else {
				_useLocation = false;
			}
		}
	}

	// GoogleApiClient.ConnectionCallbacks
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// Connecting only leads to a settings check; location updates start in onResult once the
		// settings are confirmed.
		startLocationListener();
	}

	@Override
	public void onConnectionSuspended(int reason) {
		_googleApiClient = null;
	}

	// ResultCallback<LocationSettingsResult>
	@Override
	public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
		Log.d(TAG, "onResult");
		_locationSettingsPendingResult = null;

		final Status status = locationSettingsResult.getStatus();
		// SUCCESS starts updates and the my-location layer. RESOLUTION_REQUIRED launches the
		// system dialog once per disabled period. Any other code marks location services as
		// disabled, and both failing branches fall back through showNearMe.
		switch (status.getStatusCode()) {
			case LocationSettingsStatusCodes.SUCCESS:
				_wasLocationServicesDisabled = false;
				LocationServices.FusedLocationApi.requestLocationUpdates(_googleApiClient, _locationRequest, LocationDirectoryFragment.this);
				if (_googleMap != null) {
					//noinspection ResourceType
					_googleMap.setMyLocationEnabled(true);
				}
				// The spinner shows while a first fix is awaited; onLocationChanged triggers the
				// search that later hides it.
				if (_updateOnMyLocationChange) {
					_progress.setVisibility(View.VISIBLE);
				}
				break;
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
				if (!_wasLocationServicesDisabled) {
					_wasLocationServicesDisabled = true;
					try {
						_isResolvingError = true;
						_playServicesSupportProvider.startResolutionForResult(this, status, REQUEST_CODE_PLAY_SERVICES);
					} catch (IntentSender.SendIntentException e) {
						Log.e(TAG, "Unable to start location services resolution: " + e.getMessage(), e);
					}
				}
				showNearMe();
				break;
			default:
				Log.e(TAG, "Unable to resolve location settings issue: " + status.getStatusMessage() + " (" + status.getStatusCode() + ")");
				_wasLocationServicesDisabled = true;
				showNearMe();
				break;
		}
	}

	// LocationListener
	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged " + (_updateOnMyLocationChange ? "update" : "no update"));
		_lastLocation = location;
		// Only the first fix after the flag was set moves the map and searches; later fixes just
		// refresh _lastLocation for the near-me button.
		if (_updateOnMyLocationChange) {
			_updateOnMyLocationChange = false;
			LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
			showLocation(latlng);
			search(latlng);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onErrorResponse(VolleyError error) {
		_locationsRequest = null;
		// On a network error the cached response, if any, is delivered as a normal result. If the
		// cast or its handling throws ClassCastException, the wrapped cause is logged and an empty
		// list is delivered instead.
		if (error instanceof VolleyErrorWithCachedResponse) {
			VolleyErrorWithCachedResponse cacheError = (VolleyErrorWithCachedResponse)error;
			try {
				onResponse((List<LocationItem>)cacheError.response);
				return;
			} catch (final ClassCastException ce) {
				Log.e(TAG, "Cached data was not of correct type: " + ce.getMessage(), ce);
				error = (VolleyError)cacheError.getCause();
			}
		}
		Log.e(TAG, "Error loading location feed: " + error.getMessage(), error);
		onResponse(Collections.<LocationItem>emptyList());
	}

	// Response.Listener<List<LocationItem>>
	@Override
	public void onResponse(List<LocationItem> response) {
		_locationsRequest = null;
		updateLocations(response);
		// Results only reach the list and the camera once a search point exists;
		// processSearchResults returns early otherwise.
		processSearchResults();
	}

	// LocationDirectoryListFragment.LocationDirectoryParent
	@Override
	public LocationDirectory getFeature() {
		return _feature;
	}

	@Override
	public List<LocationItem> getLocations() {
		return _filteredLocations;
	}

	@Override
	public void refresh() {
		// With no search point the list is emptied. Otherwise _searchLocation is cleared first,
		// because search skips a location equal to the current one, and the same point is searched
		// again.
		if (_searchLocation == null) {
			if (_listFragment != null) {
				_listFragment.onLocationsUpdated(Collections.<LocationItem>emptyList());
			}
		} else {
			LatLng saved = _searchLocation;
			_searchLocation = null;
			search(saved);
		}
	}

	@Override
	public void onLocationItemSelected(LocationItem item) {
		_featureSupport.showFeatureContentFragment(_feature, _feature.getDetailDisplayType(), LocationDetailFragment.newInstance(_feature, item));
	}

	// Helper code
	private void onLocationSearch() {
		setImeVisibility(getContext(), false, _searchField);
		final String query = _searchField.getText().toString();
		// An empty query does nothing; a new query cancels the previous geocoding request, so only
		// the latest result arrives.
		if (!TextUtils.isEmpty(query)) {
			if (_geocodingHandler != null) {
				_geocodingHandler.cancel();
			}
			_geocodingHandler = new GeocodingHandler(query);
		}
	}

	private void search(LatLng searchLocation) {
		_showSearchHere = false;
		_searchHereButton.setVisibility(View.GONE);
		// Repeating the current location only hides the search-here button. Features that require
		// location fetch a new list for each point, replacing any request still in flight, while
		// other features rank their loaded list locally.
		if (_searchLocation == null || !_searchLocation.equals(searchLocation)) {
			_searchLocation = searchLocation;
			if (_feature.requiresLocation()) {
				if (_locationsRequest != null) {
					_locationsRequest.cancel();
				}
				_locationsRequest = _feature.getRequest(searchLocation, this, this);
				_volleyProvider.getRequestQueue().add(_locationsRequest);
				_progress.setVisibility(View.VISIBLE);
			} else {
				processSearchResults();
			}
		}
	}

	private void processSearchResults() {
		if (_locations == null || _searchLocation == null) {
			return;
		}

		_progress.setVisibility(View.INVISIBLE);
		// Distances are recomputed from the new search point and the list is re-sorted in
		// LocationItem's natural order, then re-filtered and re-marked by updateLocations.
		if (!_feature.requiresLocation()) {
			for (LocationItem item : _locations) {
				item.setDistance(_searchLocation);
			}
			Collections.sort(_locations);
			updateLocations(_locations);
		}

		if (_listFragment != null) {
			_listFragment.onLocationsUpdated(_filteredLocations);
		}

		if (_filteredLocations == null || _filteredLocations.size() <= 0) {
			Snackbar.make(_toggleButton, R.string.feature_location_directory_no_items_found, Snackbar.LENGTH_LONG).show();
		} else if (_googleMap != null) {
			// Getting distance is in metres and 1609.34 converts it to miles. Example: a first
			// item 20 miles away gives a range of 40. That is wider than the 34.2 miles on screen,
			// so the camera zooms out to fit 42 miles.
			float distance = _filteredLocations.get(0).getDistance()/1609.34f;
			float zoom = _googleMap.getCameraPosition().zoom;
			float miles = milesForZoomLevel(zoom);
			float range = 2*distance;

			Log.d(TAG, "processSearchResults: distance = " + distance + ", miles = " + miles + ", zoom = " + zoom);

			if (range > miles) {
				LatLng location = _filteredLocations.get(0).getLocation();
				double meters = MapUtil.computeDistanceBetween(_searchLocation, location);
				double heading = MapUtil.computeHeading(_searchLocation, location);
				LatLng opposite = MapUtil.computeOffsetOrigin(_searchLocation, meters, heading);
				float newZoom = zoomLevelForMiles(range + 2); // go two miles wider than the result list
				Log.d(TAG, "processSearchResults: new zoom = " + newZoom + ", miles = " + (range + 2));
				// The bounds use the first item and the computed origin point as corners, with
				// 16dp of padding; when no origin point is returned, only the zoom changes.
				if (opposite == null) {
					_googleMap.animateCamera(CameraUpdateFactory.zoomTo(newZoom));
				} else {
					_googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(MapUtil.createLatLngBounds(location, opposite), (int)(16*_dpScale)));
				}
			}
		}
	}

	private void updateLocations(List<LocationItem> locations) {
		if (locations == null) {
			return;
		}

		_locations = locations;

		// A maximum of 0 disables filtering. Otherwise items are kept when their distance in miles
		// is at or below the limit; for example, 30000 m is 18.6 miles and passes a limit of 25.
		final int maxDistance = _feature.getMaxDistance();
		// The same list instance is reused, so the reference handed to the list fragment stays
		// current.
		if (_filteredLocations == null) {
			_filteredLocations = new ArrayList<>(locations.size());
		} else {
			_filteredLocations.clear();
		}
		if (maxDistance == 0) {
			_filteredLocations.addAll(locations);
		} else {
			for (LocationItem item : locations) {
				float itemDistance = item.getDistance()/1609.34f;
				if (itemDistance <= maxDistance) {
					_filteredLocations.add(item);
				}
			}
		}

		if (_googleMap != null) {
			// Clearing removes every marker, so the map holds exactly one marker for each filtered
			// item.
			_googleMap.clear();
			// add markers
			float hsv[] = new float[3];
			// Only the hue of the pin colour is used, because default markers are tinted by hue.
			Color.colorToHSV(_feature.getPinColor(), hsv);

			final Locale locale = Locale.getDefault();
			final String infoFormat = getString(R.string.feature_location_directory_info_window_distance_format);
			final float divisor;
			final String distanceFormat;
			if (_feature.isMiles()) {
				distanceFormat = getString(R.string.feature_location_directory_distance_miles_format);
				divisor = 1609.34f;
			} else {
				distanceFormat = getString(R.string.feature_location_directory_distance_kilometers_format);
				divisor = 1000.0f;
			}

			for (LocationItem item : _filteredLocations) {
				String infoText = item.getSubtitle();
				// The snippet falls back to the item's distance, shown in miles or kilometres as
				// the feature selects, when the item has no subtitle.
				if (TextUtils.isEmpty(infoText)) {
					final String distanceText = String.format(locale, distanceFormat, item.getDistance()/divisor);
					infoText = String.format(locale, infoFormat, distanceText);
				}
				final MarkerOptions markerOptions = new MarkerOptions()
						.position(item.getLocation())
						.title(item.getName())
						.snippet(infoText)
						.icon(BitmapDescriptorFactory.defaultMarker(hsv[0]));
				Marker marker = _googleMap.addMarker(markerOptions);
				// The tag links a marker back to its item, so that onInfoWindowClick can open the
				// detail view.
				marker.setTag(item);
			}
		}
	}

	private void doSearchHere() {
		_searchField.setText(null);
		// Searches around the centre of the visible map and clears any typed query, which no
		// longer matches the area.
		final CameraPosition camera = _googleMap.getCameraPosition();
		search(camera.target);
	}

	private void showNearMe() {
		_searchField.setText(null);
		// Uses the last fix when there is one; otherwise it arms _updateOnMyLocationChange so that
		// the next fix centres and searches. When location is off or disabled, the default
		// location is searched, and location is requested once more if it has not been asked for
		// yet.
		if (_useLocation && !_wasLocationServicesDisabled) {
			if (_lastLocation != null) {
				LatLng latlng = new LatLng(_lastLocation.getLatitude(), _lastLocation.getLongitude());
				showLocation(latlng);
				search(latlng);
			} else {
				_updateOnMyLocationChange = true;
			}
		} else {
			_updateOnMyLocationChange = false;
			showLocation(_feature.getDefaultLocation());
			search(_feature.getDefaultLocation());
			if (!_didAskForLocation) {
				_didAskForLocation = true;
				_useLocation = true;
				_wasLocationServicesDisabled = false;
				_updateOnMyLocationChange = true;
				checkLocationSettings();
			}
		}
	}

	private void showLocation(LatLng latlng) {
		_googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
	}

	/**
	 * Records the mode for onSaveInstanceState. The near-me and search-here buttons belong to the
	 * map and are hidden in list mode; when animating into map mode they return only at the end of
	 * the flip, through the animator listener.
	 */
	private void updateView(boolean isListViewShown, boolean animate) {
		_isListShown = isListViewShown;
		if (isListViewShown) {
			_toggleButton.setText(R.string.feature_location_directory_map);
			_nearMeButton.setVisibility(View.GONE);
			_searchHereButton.setVisibility(View.GONE);
			if (animate) {
				_flipRightOut.setTarget(_mapFragment.getView());
				_flipRightIn.setTarget(_listFragment.getView());
				_flipRightOut.start();
				_flipRightIn.start();
			} else {
				View v = _listFragment.getView();
				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
				v = _mapFragment.getView();
				if (v != null) {
					v.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			_toggleButton.setText(R.string.feature_location_directory_list);
			if (animate) {
				_flipLeftOut.setTarget(_listFragment.getView());
				_flipLeftIn.setTarget(_mapFragment.getView());
				_flipLeftOut.start();
				_flipLeftIn.start();
			} else {
				_nearMeButton.setVisibility(View.VISIBLE);
				if (_showSearchHere) {
					_searchHereButton.setVisibility(View.VISIBLE);
				}
				View v = _listFragment.getView();
				if (v != null) {
					v.setVisibility(View.INVISIBLE);
				}
				v = _mapFragment.getView();
				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Inverse of milesForZoomLevel. Example: 2 miles on a 360dp screen gives log2(24901.5 × 360 /
	 * 2 / 256), about 14.1.
	 */
	private float zoomLevelForMiles(float miles) {
		return (float)(Math.log(24901.5f*_screenWidthDp/miles/256)/Math.log(2));
	}

	/**
	 * A map world is 256dp wide at zoom 0 and doubles with each zoom level; 24901.5 is the Earth's
	 * circumference in miles. Example: zoom 10 on a 360dp screen gives 24901.5 × 360 / 262144,
	 * about 34.2 miles across.
	 */
	private float milesForZoomLevel(float zoom) {
		float worldDp = (float)(256 * Math.pow(2, zoom));
		return 24901.5f*_screenWidthDp/worldDp;
	}

	private void checkLocationSettings() {
		Log.d(TAG, "checkLocationSettings: map is " + (_googleMap == null ? "null" : "set and my location is " + (_googleMap.isMyLocationEnabled() ? "enabled" : "not enabled")));
		// Does nothing until the map exists, and nothing once my-location is already on. A null
		// permission means the manifest requests neither location permission, so location use is
		// turned off.
		if (_googleMap != null && !_googleMap.isMyLocationEnabled()) {
			if (_locationPermission == null) {
				_locationPermission = getBestLocationPermission(getContext());
			}
			if (_locationPermission != null) {
				continueCheckLocationSettings();
			} else {
				_useLocation = false;
			}
		}
	}

	private void continueCheckLocationSettings() {
		// When permission is already granted, the client and settings check follow. Otherwise
		// permission is only requested while _useLocation is true, with a rationale dialog first
		// when the system asks for one; the result arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(getContext(), _locationPermission) == PackageManager.PERMISSION_GRANTED) {
			_useLocation = true;
			initializeGoogleApiClient();
		} else {
			Log.d(TAG, "continueCheckLocationSettions " + (_useLocation ? "use location true" : "user location false"));
			if (_useLocation) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), _locationPermission)) {
					final AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.feature_location_directory_needs_permission_format, getString(R.string.app_name)), false);
					dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
						@Override
						public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
							requestPermissions(new String[]{ _locationPermission }, REQUEST_CODE_LOCATION_PERMISSION);
						}

						@Override
						public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
						}
					});
					dialog.show(getChildFragmentManager(), "permission rationale");
				} else {
					requestPermissions(new String[]{ _locationPermission }, REQUEST_CODE_LOCATION_PERMISSION);
				}
			}
		}
	}

	private void initializeGoogleApiClient() {
		// A connected client goes straight to the settings check; otherwise a new client is built,
		// and onConnected continues once it connects.
		if (_googleApiClient != null && _googleApiClient.isConnected()) {
			startLocationListener();
		} else {
			_googleApiClient = new GoogleApiClient.Builder(getActivity())
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
			_googleApiClient.connect();
		}
	}

	private void startLocationListener() {
		// Skipped while a resolution dialog is open; onActivityResult clears the flag.
		if (!_isResolvingError) {
			if (_locationRequest == null) {
				// Updates every 10 s, at most every 5 s. High accuracy is only asked for when the
				// fine permission was chosen.
				_locationRequest = LocationRequest.create()
						.setInterval(10000)
						.setFastestInterval(5000)
						.setPriority(Manifest.permission.ACCESS_FINE_LOCATION.equals(_locationPermission) ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			}

			// Any earlier pending check is cancelled, so only the newest one calls onResult.
			if (_locationSettingsPendingResult != null) {
				_locationSettingsPendingResult.cancel();
			}
			_locationSettingsPendingResult = LocationServices.SettingsApi.checkLocationSettings(_googleApiClient, new LocationSettingsRequest.Builder().addLocationRequest(_locationRequest).build());
			_locationSettingsPendingResult.setResultCallback(this);
		}
	}

	private void showPermissionInfo() {
		final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
				.addCategory(Intent.CATEGORY_DEFAULT);
		// The snackbar only appears when some activity can open the app's settings page.
		if (intent.resolveActivity(getContext().getPackageManager()) != null) {
			Snackbar.make(_toggleButton, getString(R.string.feature_location_directory_needs_permission_format, getString(R.string.app_name)), Snackbar.LENGTH_LONG)
					.setAction(R.string.weather_change_settings, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(intent);
						}
					})
					.show();
		}
	}

	private void initializeMapFragment() {
		if (_mapFragment == null) {
			GoogleMapOptions options = new GoogleMapOptions()
					.mapToolbarEnabled(false)
					.rotateGesturesEnabled(false)
					.tiltGesturesEnabled(false)
					.zoomControlsEnabled(false);
			LatLng loc = _feature.getDefaultLocation();
			if (loc == null) {
				_mapFragment = SupportMapFragment.newInstance(options);
			} else {
				// Without a default location the map uses its own initial camera; with one, the
				// map starts there at a zoom that spans about 2 miles across the screen.
				options.camera(CameraPosition.fromLatLngZoom(loc, zoomLevelForMiles(2)));
				_mapFragment = SupportMapFragment.newInstance(options);
			}
			_mapFragment.getMapAsync(this);
		}
	}

	private void initializeListFragment() {
		if (_listFragment == null) {
			_listFragment = new LocationDirectoryListFragment();
		}
	}

	private void initializeAnimators() {
		_flipLeftIn = AnimatorInflater.loadAnimator(getContext(), R.animator.flip_left_in);
		_flipLeftIn.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The incoming view is made visible shortly after the flip starts, on the main
				// handler, and skipped if the fragment or its view is gone.
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						View v = _mapFragment != null ? _mapFragment.getView() : null;
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
					}
				}, 10);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				_nearMeButton.setVisibility(View.VISIBLE);
				if (_showSearchHere) {
					_searchHereButton.setVisibility(View.VISIBLE);
				}
			}
			@Override public void onAnimationCancel(Animator animation) { }
			@Override public void onAnimationRepeat(Animator animation) { }
		});
		_flipLeftOut = AnimatorInflater.loadAnimator(getContext(), R.animator.flip_left_out);
		_flipLeftOut.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				View v = _listFragment != null ? _listFragment.getView() : null;
				if (v != null) {
					v.setVisibility(View.INVISIBLE);
				}
			}
			@Override public void onAnimationStart(Animator animation) { }
			@Override public void onAnimationCancel(Animator animation) { }
			@Override public void onAnimationRepeat(Animator animation) { }
		});

		_flipRightIn = AnimatorInflater.loadAnimator(getContext(), R.animator.flip_right_in);
		_flipRightIn.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						View v = _listFragment != null ? _listFragment.getView() : null;
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
					}
				}, 10);
			}
			@Override public void onAnimationEnd(Animator animation) { }
			@Override public void onAnimationCancel(Animator animation) { }
			@Override public void onAnimationRepeat(Animator animation) { }
		});
		_flipRightOut = AnimatorInflater.loadAnimator(getContext(), R.animator.flip_right_out);
		_flipRightOut.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				View v = _mapFragment != null ? _mapFragment.getView() : null;
				if (v != null) {
					v.setVisibility(View.INVISIBLE);
				}
			}
			@Override public void onAnimationStart(Animator animation) { }
			@Override public void onAnimationCancel(Animator animation) { }
			@Override public void onAnimationRepeat(Animator animation) { }
		});
	}

	/**
	 * Wraps one geocoding request, queued as soon as the handler is constructed. Both callbacks
	 * clear _geocodingHandler, so a finished handler is never cancelled later; cancel only stops
	 * its own request.
	 */
	private class GeocodingHandler implements Response.ErrorListener, Response.Listener<GeocoderRequest.GeocodeResult> {
		private final GeocoderRequest _request;

		public GeocodingHandler(String query) {
			_request = new GeocoderRequest(query, this, this);
			_volleyProvider.getRequestQueue().add(_request);
			_progress.setVisibility(View.VISIBLE);
		}

		public void cancel() {
			_request.cancel();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			_geocodingHandler = null;
			_progress.setVisibility(View.INVISIBLE);
			Log.w(TAG, "Error geocoding location: " + error.getMessage(), error);
			Snackbar.make(_searchField, R.string.feature_location_directory_location_error, Snackbar.LENGTH_LONG).show();
		}

		@Override
		public void onResponse(GeocoderRequest.GeocodeResult response) {
			_geocodingHandler = null;
			// A null result means nothing matched. A match fills the field with the resolved name,
			// puts the cursor at the end, and centres and searches there, and the search hides the
			// spinner once results arrive.
			if (response != null) {
				_searchField.setText(response.getName());
				_searchField.setSelection(_searchField.length());
				showLocation(response.getLocation());
				search(response.getLocation());
			} else {
				_progress.setVisibility(View.INVISIBLE);
				Snackbar.make(_searchField, R.string.feature_location_directory_location_not_found, Snackbar.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The fine permission wins wherever it appears in the manifest; coarse is used only when fine
	 * is absent. Null is returned when neither permission is requested or when the package lookup
	 * fails.
	 */
	private static String getBestLocationPermission(Context context) {
		String approach = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (packageInfo.requestedPermissions != null) {
				boolean hasCoarse = false;
				for (String perm : packageInfo.requestedPermissions) {
					if (Manifest.permission.ACCESS_FINE_LOCATION.equals(perm)) {
						return Manifest.permission.ACCESS_FINE_LOCATION;
					}
					if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(perm)) {
						hasCoarse = true;
					}
				}
				if (hasCoarse) {
					approach = Manifest.permission.ACCESS_COARSE_LOCATION;
				}
			}
		} catch (final PackageManager.NameNotFoundException ex) {
			Log.w(TAG, "Error getting requested permissions: " + ex.getMessage(), ex);
		}
		return approach;
	}

	private static void setImeVisibility(Context context, boolean showIme, View fromView) {
		// The window token of the given view is used to hide the keyboard; if no input service is
		// available the call does nothing.
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			if (showIme) {
				imm.showSoftInput(fromView, 0);
			} else {
				imm.hideSoftInputFromWindow(fromView.getWindowToken(), 0);
			}
		}
	}
}
