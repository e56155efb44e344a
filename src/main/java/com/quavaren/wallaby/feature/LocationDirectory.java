/*
 * Configures a map-and-list directory of places from the feature's JSON settings and loads the
 * places from an XML feed through Volley requests. A request turns each parsed XML item into a
 * LocationItem with coordinates. If the feed URL has latitude and longitude placeholders, the
 * caller's coordinates are put into it and the results are sorted. Otherwise the results are
 * stored in a static LRU cache shared by all directories and keyed by feature id, and
 * getCachedList reads them back with an optional three-minute age limit. Selecting the feature
 * shows LocationDirectoryFragment unless the detail display type is EXTERNAL.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.LocationDirectoryFragment;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ParcelCreator")
public class LocationDirectory extends Feature {

	private static final String TAG = LocationDirectory.class.getSimpleName();

	/**
	 * Shared by every LocationDirectory instance and keyed by feature id. All reads and writes of
	 * this cache and of __cacheAge happen while synchronized on this object, so the two maps
	 * change together.
	 */
	private static final LocationItemLruCache __cache = new LocationItemLruCache();
	/**
	 * Holds the System.currentTimeMillis() value at which each feature's list was stored, under
	 * the same key as __cache. getCachedList compares it with CACHE_EXPIRATION.
	 */
	private static final SimpleArrayMap<Integer, Long> __cacheAge = new SimpleArrayMap<Integer, Long>();
	/**
	 * 3 * 60 * 1000 = 180000 ms, which is three minutes.
	 */
	private static final int CACHE_EXPIRATION = 3 * 60 * 1000;

	private final String _feed;
	/**
	 * Text in _feed that is replaced by the latitude; requiresLocation needs this and
	 * _longitudePlaceholder to be non-empty.
	 */
	private final String _latitudePlaceholder;
	private final String _longitudePlaceholder;
	private final int _requeryDistance;
	/**
	 * Raw "lat,lng" text, parsed on demand by getDefaultLocation into _defaultLocationLatLng.
	 */
	private final String _defaultLocation;
	private final boolean _isMiles;
	private final int _maxDistance;

	private final String _titleText;
	private final String _titleImageLink;
	private final int _titleColor;
	private final int _titleBackgroundColor;

	private final int _pinColor;

	/**
	 * Element name handed to GenericXmlItemHandler, which uses it to recognise each item in the
	 * feed.
	 */
	private final String _itemTagName;
	/**
	 * Not final, because createXmlItemHandler may replace it with a clone that shares another
	 * tag's identifier.
	 */
	private XmlTagSettings _idTag;
	private XmlTagSettings _nameTag;
	private XmlTagSettings _imageTag;
	private XmlTagSettings _subtitleTag;
	private XmlTagSettings _descriptionTag;
	private XmlTagSettings _addressTag;
	private XmlTagSettings _latitudeTag;
	private XmlTagSettings _longitudeTag;
	private XmlTagSettings _phoneTag;
	private XmlTagSettings _linkTag;
	
	/**
	 * Filled lazily by getDefaultLocation; stays null while the setting is missing or unparseable,
	 * so parsing is tried again on each call.
	 */
	private LatLng _defaultLocationLatLng;

	public LocationDirectory(int id, String name, DisplayType displayType, String launchImage, List<String> deepLinks, String permission, int pass, DetailDisplayType detailDisplayType, int parent, JsonObject object) {
		super(id, name, FeatureType.LOCATION_DIRECTORY, displayType, launchImage, deepLinks, permission, pass, detailDisplayType, parent, object);
		
		_feed = getSettingString("feed");
		_latitudePlaceholder = getSettingString("placeholder_location_lat");
		_longitudePlaceholder = getSettingString("placeholder_location_lng");

		_requeryDistance = getSettingInt("requery_distance");
		_defaultLocation = getSettingString("default_location");
		_isMiles = getSettingBoolean("unit_miles", true);
		_maxDistance = getSettingInt("max_distance");

		_titleText = getSettingString("title_text");
		_titleImageLink = getSettingString("title_image");
		_titleColor = getSettingColor("title_color", Color.BLACK);
		_titleBackgroundColor = getSettingColor("title_background_color", Color.WHITE);

		_pinColor = getSettingColor("pin_color", Color.RED);

		_itemTagName = getSettingString("item_name");
		
		// Each optional field becomes an XmlTagSettings only when its JSON object is present. A
		// null tag makes that field null on every LocationItem, except latitude and longitude,
		// which the response parser reads unconditionally.
		JsonObject settings = getSettingObject("id");
		_idTag = (settings != null ? new XmlTagSettings(settings) : null);
		settings = getSettingObject("name");
		_nameTag = (settings != null ? new XmlTagSettings(settings) : null);
		settings = getSettingObject("image");
		_imageTag = (settings != null ? new XmlTagSettings(settings) : null);
		settings = getSettingObject("subtitle");
		_subtitleTag = (settings != null ? new XmlTagSettings(settings) : null);
		settings = getSettingObject("description");
		_descriptionTag = (settings != null ? new XmlTagSettings(settings) : null);
		settings = getSettingObject("address");
		_addressTag = (settings != null ? new XmlTagSettings(settings) : null);
		settings = getSettingObject("lat_point");
		_latitudeTag = (settings != null ? new XmlTagSettings(settings) : null);
		settings = getSettingObject("long_point");
		_longitudeTag = (settings != null ? new XmlTagSettings(settings) : null);
		settings = getSettingObject("phone");
		_phoneTag = (settings != null ? new XmlTagSettings(settings) : null);
		settings = getSettingObject("link");
		_linkTag = (settings != null ? new XmlTagSettings(settings) : null);
	}
	
	@Override
	public void onSelected(Context context, FeatureSupportInterface activity) {
		// EXTERNAL display is not supported; the selection is only logged and nothing is shown.
		if (_detailDisplayType != DetailDisplayType.EXTERNAL)
			activity.showFeatureFragment(this, LocationDirectoryFragment.newInstance(this));
		else
			Log.e(LocationDirectory.class.getSimpleName(), "Location Directory Feature cannot be used with external detail display type.");
	}

	/**
	 * True only when both placeholders are non-empty. In that case the location-free getRequest
	 * returns null and callers must supply coordinates.
	 */
	public boolean requiresLocation() {
		return (!TextUtils.isEmpty(_latitudePlaceholder) && !TextUtils.isEmpty(_longitudePlaceholder));
	}

	/**
	 * Splits on the comma and trims each part, so "40.5, -73.9" gives LatLng(40.5, -73.9). Any
	 * other part count, such as "1,2,3", leaves null. A NumberFormatException is logged and also
	 * leaves null.
	 */
	public LatLng getDefaultLocation() {
		if (_defaultLocationLatLng == null) {
			if (!TextUtils.isEmpty(_defaultLocation)) {
				String[] split =  _defaultLocation.split(",");
				if (split.length == 2) {
					try {
						_defaultLocationLatLng = new LatLng(Double.parseDouble(split[0].trim()), Double.parseDouble(split[1].trim()));
					} catch (NumberFormatException e) {
						Log.w(TAG, "Error parsing default location: " + e.getMessage(), e);
					}
				}
			}
		}
		
		return _defaultLocationLatLng;
	}
	
	public boolean isMiles() {
		return _isMiles;
	}
	
	public int getMaxDistance() {
		return _maxDistance;
	}

	public String getTitleText() {
		return _titleText;
	}

	public String getTitleImageLink() {
		return _titleImageLink;
	}

	public int getTitleColor() {
		return _titleColor;
	}

	public int getTitleBackgroundColor() {
		return _titleBackgroundColor;
	}

	public int getPinColor() {
		return _pinColor;
	}

	public XmlTagSettings getNameTag() {
		return _nameTag;
	}

	/**
	 * Passes the possibly null _imageTag straight to XmlTagSettings.useTag.
	 */
	public boolean useImage(boolean isList) {
		return XmlTagSettings.useTag(_imageTag, isList);
	}

	public XmlTagSettings getSubtitleTag() {
		return _subtitleTag;
	}

	public XmlTagSettings getDescriptionTag() {
		return _descriptionTag;
	}

	public XmlTagSettings getAddressTag() {
		return _addressTag;
	}

	public XmlTagSettings getPhoneTag() {
		return _phoneTag;
	}

	public XmlTagSettings getLinkTag() {
		return _linkTag;
	}
	
	/**
	 * Reads the shared cache under this feature's id; only location-free requests ever store a
	 * list there.
	 */
	public List<LocationItem> getCachedList(boolean enforceTimeLimit) {
		return getCachedList(Integer.valueOf(_id), enforceTimeLimit);
	}

	/**
	 * Returns null when the feed needs coordinates, so the caller must check for null before
	 * queueing.
	 */
	public Request<?> getRequest(Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
		return requiresLocation() ? null : new LocationDirectoryRequest(listener, errorListener);
	}
	
	/**
	 * Builds a request whose URL has this location substituted; the results are sorted and never
	 * cached.
	 */
	public Request<?> getRequest(LatLng location, Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
		return new LocationDirectoryRequest(location, listener, errorListener);
	}
	
	/**
	 * Gathers the identifiers of every configured tag, in a fixed order, for the XML handler. If
	 * the id tag's identifier equals one already gathered, the first such tag wins: _idTag is
	 * replaced by a clone holding that tag's identifier, and the id is not listed again. This
	 * rewrites the _idTag field, and each request construction calls this method.
	 */
	private XmlItemHandler createXmlItemHandler() {
		List<ValueIdentifier> values = new ArrayList<ValueIdentifier>(10);
		boolean idExists = false;

		if (_nameTag != null) {
			values.add(_nameTag.identifier);
			if (_idTag != null && _nameTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_nameTag.identifier);
				idExists = true;
			}
		}
		if (_imageTag != null) {
			values.add(_imageTag.identifier);
			if (!idExists && _idTag != null && _imageTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_imageTag.identifier);
				idExists = true;
			}
		}
		if (_subtitleTag != null) {
			values.add(_subtitleTag.identifier);
			if (!idExists && _idTag != null && _subtitleTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_subtitleTag.identifier);
				idExists = true;
			}
		}
		if (_descriptionTag != null) {
			values.add(_descriptionTag.identifier);
			if (!idExists && _idTag != null && _descriptionTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_descriptionTag.identifier);
				idExists = true;
			}
		}
		if (_addressTag != null) {
			values.add(_addressTag.identifier);
			if (!idExists && _idTag != null && _addressTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_addressTag.identifier);
				idExists = true;
			}
		}
		if (_latitudeTag != null) {
			values.add(_latitudeTag.identifier);
			if (!idExists && _idTag != null && _latitudeTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_latitudeTag.identifier);
				idExists = true;
			}
		}
		if (_longitudeTag != null) {
			values.add(_longitudeTag.identifier);
			if (!idExists && _idTag != null && _longitudeTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_longitudeTag.identifier);
				idExists = true;
			}
		}
		if (_phoneTag != null) {
			values.add(_phoneTag.identifier);
			if (!idExists && _idTag != null && _phoneTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_phoneTag.identifier);
				idExists = true;
			}
		}
		if (_linkTag != null) {
			values.add(_linkTag.identifier);
			if (!idExists && _idTag != null && _linkTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_linkTag.identifier);
				idExists = true;
			}
		}
		if (_imageTag != null) {
			values.add(_imageTag.identifier);
			if (!idExists && _idTag != null && _imageTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_imageTag.identifier);
				idExists = true;
			}
		}
		// An id that matched no other field gets its own entry at the end of the list.
		if (!idExists && _idTag != null) {
			values.add(_idTag.identifier);
		}
		
		return new GenericXmlItemHandler(_itemTagName, values);
	}
	
	/**
	 * When enforceTimeLimit is set, a missing timestamp returns null, and an entry older than
	 * CACHE_EXPIRATION is removed from both maps before returning null. For example, an entry
	 * stored at 1000000 and read at 1185000 is 185000 ms old, which is over 180000, so it is
	 * evicted. Without the limit, a list of any age is returned.
	 */
	private static List<LocationItem> getCachedList(Integer id, boolean enforceTimeLimit) {
		synchronized (__cache) {
			if (enforceTimeLimit) {
				Long age = __cacheAge.get(id);
				if (age == null) return null;
				
				if (System.currentTimeMillis() - age > CACHE_EXPIRATION) {
					__cacheAge.remove(id);
					__cache.remove(id);
					return null;
				}
			}

			List<LocationItem> items = __cache.get(id);
			// The LRU cache can evict a list without touching __cacheAge; removing the orphaned
			// timestamp here keeps the two maps aligned.
			if (items == null)
				__cacheAge.remove(id);
			return (items != null ? items : null);
		}
	}

	/**
	 * Overwrites both the list and its timestamp, which restarts its three-minute window.
	 */
	private static void putCachedList(int id, List<LocationItem> data) {
		synchronized (__cache) {
			__cache.put(id, data);
			__cacheAge.put(id, System.currentTimeMillis());
		}
	}
	private static class LocationItemLruCache extends LruCache<Integer, List<LocationItem>> {
	    public LocationItemLruCache() {
	        // The limit of 1000 is measured by sizeOf, so it counts LocationItems across all
	        // cached lists. Going over it evicts the least recently used lists.
	        super(1000); // No memory restraint - just limit size to remove older directories
	    }
	    @Override
	    protected int sizeOf(Integer key, List<LocationItem> list) {
	    	// A null list counts as zero items.
	    	return (list != null ? list.size() : 0);
	    }
	}

	/**
	 * Inner (non-static) class, so each request reads the enclosing feature's feed, tags and id;
	 * _location decides between the sort path and the cache path in createFromXmlHandler.
	 */
	private class LocationDirectoryRequest extends XmlRequest<List<LocationItem>> {
		private final LatLng _location;
	
		public LocationDirectoryRequest(Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
			// Each request gets a fresh handler from createXmlItemHandler; the raw feed URL is
			// used unchanged.
			super(Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
			this.setRetryPolicy(new QuavaRenRetryPolicy());
			_location = null;
		}

		public LocationDirectoryRequest(LatLng location, Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
			// Each placeholder is replaced with String.valueOf of the coordinate. For example,
			// with "LAT" and "LNG" as placeholders and location (12.5, -3.25), "?lat=LAT&lng=LNG"
			// becomes "?lat=12.5&lng=-3.25".
			super(Method.GET, _feed.replace(_latitudePlaceholder, String.valueOf(location.latitude)).replace(_longitudePlaceholder, String.valueOf(location.longitude)), createXmlItemHandler(), listener, errorListener);
			this.setRetryPolicy(new QuavaRenRetryPolicy());
			_location = location;
		}
	
		@Override
		protected List<LocationItem> createFromXmlHandler(XmlItemHandler handler) {
			// Builds one LocationItem per parsed item. An item whose coordinates throw
			// NumberFormatException is logged and skipped, so the list can be shorter than size.
			int size = handler.size();
			List<LocationItem> items = new ArrayList<LocationItem>(size);
			
			for (int i = 0; i < size; i++) {
				try {
					String link = (_linkTag != null) ? handler.getValueForIndex(i, _linkTag.identifier) : null;
					if (link != null && Uri.parse(link).getScheme() == null)
						link = "http://" + link;

					// Latitude and longitude are always read. Malformed number text throws
					// NumberFormatException, which drops only this item.
					LatLng location = new LatLng(Double.parseDouble(handler.getValueForIndex(i, _latitudeTag.identifier)),
												 Double.parseDouble(handler.getValueForIndex(i, _longitudeTag.identifier)));

					LocationItem item = new LocationItem((_idTag != null ? handler.getValueForIndex(i, _idTag.identifier) : null),
														 (_nameTag != null ? handler.getValueForIndex(i, _nameTag.identifier) : null),
														 link,
														 (_subtitleTag != null ? handler.getValueForIndex(i, _subtitleTag.identifier) : null),
														 (_descriptionTag != null ? handler.getValueForIndex(i, _descriptionTag.identifier) : null),
														 (_addressTag != null ? handler.getValueForIndex(i, _addressTag.identifier) : null),
														 (_phoneTag != null ? handler.getValueForIndex(i, _phoneTag.identifier) : null),
														 location,
														 (_imageTag != null ? handler.getValueForIndex(i, _imageTag.identifier) : null));
					
					// Sets each item's distance from the request location before the list is
					// sorted.
					if (_location != null)
						item.setDistance(_location);

					items.add(item);
				} catch (NumberFormatException e) {
					Log.w(TAG, "NumberFormatException parsing location: " + e.getMessage(), e);
				}
			}
			
			// Located results are sorted with LocationItem's natural ordering and are not cached.
			// Location-free results are cached under this feature's id, and the same list object
			// is also returned to the listener.
			if (_location != null)
				Collections.sort(items);
			else
				LocationDirectory.putCachedList(_id, items);
			
			return items;
		}
	}
}
