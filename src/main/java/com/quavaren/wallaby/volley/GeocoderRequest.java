/*
 * Looks up an address through a geocoding web API and reduces the first result to a display name
 * and a LatLng. The reply becomes a GeocodeResult, or null when the status is not "OK" or the
 * results array is empty.
 */
package com.quavaren.wallaby.volley;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.volley.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("JavaDoc")
public class GeocoderRequest extends JsonObjectRequest<GeocoderRequest.GeocodeResult> {
	public GeocoderRequest(String address, Response.Listener<GeocodeResult> listener,
	                       Response.ErrorListener errorListener) {
		// Uri.encode escapes the address so spaces and commas survive in the query string.
		super(Method.GET, "http://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=" +
				Uri.encode(address), null, listener, errorListener);
	}

	@Override
	protected GeocodeResult createFromJsonObject(JSONObject response) throws JSONException {
		final GeocodeResult retval;
		if ("OK".equals(response.getString("status"))) {
			JSONArray results = response.getJSONArray("results");
			if (results.length() > 0) {
				String city = null;
				String state = null;
				JSONObject firstResult = results.getJSONObject(0);
				JSONArray components = firstResult.optJSONArray("address_components");
				if (components != null) {
					int count = components.length();
					// Both loops stop once city and state are found; a component typed locality
					// supplies the city, and one typed administrative_area_level_1 the state.
					for (int ii = 0; ii < count && (city == null || state == null); ii++) {
						JSONObject component = components.getJSONObject(ii);
						JSONArray types = component.getJSONArray("types");
						int typeCount = types.length();
						for (int jj = 0; jj < typeCount && (city == null || state == null); jj++) {
							String type = types.getString(jj);
							if ("locality".equals(type)) {
								city = component.getString("long_name");
							} else if ("administrative_area_level_1".equals(type)) {
								// The state prefers short_name, falling back to long_name when
								// short_name is missing or empty.
								state = component.optString("short_name");
								if (TextUtils.isEmpty(state)) {
									state = component.getString("long_name");
								}
							}
						}
					}
				}
				String formattedName;
				// The name is "City, State" when both exist, e.g. "Springfield, IL", else
				// whichever one exists, else null.
				if (!TextUtils.isEmpty(city)) {
					if (!TextUtils.isEmpty(state)) {
						formattedName = city + ", " + state;
					} else {
						formattedName = city;
					}
				} else if (!TextUtils.isEmpty(state)) {
					formattedName = state;
				} else {
					formattedName = null;
				}

				// Coordinates are required: a missing geometry or location throws JSONException
				// rather than giving a null result.
				JSONObject coordinates = firstResult.getJSONObject("geometry").getJSONObject("location");
				retval = new GeocodeResult(formattedName,
						new LatLng(coordinates.getDouble("lat"), coordinates.getDouble("lng")));
			} else {
				retval = null;
			}
		} else {
			retval = null;
		}
		return retval;
	}

	public static class GeocodeResult {
		private final String _name;
		private final LatLng _location;

		public GeocodeResult(String name, LatLng location) {
			_name = name;
			_location = location;
		}

		public String getName() {
			return _name;
		}

		public LatLng getLocation() {
			return _location;
		}
	}
}
