/*
 * Describes an XML feed feature. The constructor reads display settings and one optional tag
 * descriptor per feed field, and a static factory picks an audio, video or plain subclass by
 * content_type. getFeedRequest builds a GET request that parses the feed with a
 * GenericXmlItemHandler configured from those descriptors, turns each parsed item into a FeedItem,
 * sorts the items, trims them to a limit and stores the list in a static LRU cache keyed by
 * feature id, with a timestamp. getCachedList reads that cache, optionally dropping entries older
 * than three minutes. Both static maps are only touched while holding the lock on the cache
 * object, so the list and its timestamp change together.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.RssFeedFragment;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ParcelCreator")
public class RssFeed extends Feature {
	
	/**
	 * Shared by every RssFeed instance and keyed by feature id; its size is counted in feed items,
	 * not lists.
	 */
	private static final FeedItemLruCache __cache = new FeedItemLruCache();
	/**
	 * Holds the time in milliseconds at which each id's list was last stored, used for the age
	 * limit.
	 */
	private static final SimpleArrayMap<Integer, Long> __cacheAge = new SimpleArrayMap<>();
	
	/**
	 * Set explicitly because it is only assigned when media_options is present.
	 */
	protected int _mediaType = 0;
	protected String _feed;
	protected int _contentType;
	
	protected DetailDisplayType _contentDisplayType;
	protected boolean _hasShare;
	protected boolean _hasFavorite;
	protected boolean _hasDownload;
	
	protected int _limit;
	protected int _imageType;
	protected boolean _isImageSquare;
	protected boolean _isImageScaleFill;
	protected String _defaultImage;
	protected boolean _softenOverlay;
	
	protected String _nextName;
	
	protected int _mediaDisplayType;
	protected String _mediaWatchName;
	
	protected String _itemTagName;
	
	protected XmlTagSettings _idTag;
	protected XmlTagSettings _titleTag;
	protected XmlTagSettings _linkTag;
	protected XmlTagSettings _dateTag;
	protected XmlTagSettings _authorTag;
	protected XmlTagSettings _subtitleTag;
	protected XmlTagSettings _contentTag;
	protected XmlTagSettings _imageTag;
	protected XmlTagSettings _mediaTag;
	
	protected int _headerColor;
	protected int _foregroundColor;
	protected int _backgroundColor;
	
	protected RssFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
		super(id, name, FeatureType.RSS_FEED, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
		
		_feed = getSettingString("feed");
		_contentType = getSettingInt("content_type");
		_contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
		_hasShare = getSettingBoolean("share");
		_hasFavorite = getSettingBoolean("favorite");
		_hasDownload = getSettingBoolean("download");
		_limit = getSettingInt("limit");
		_imageType = getSettingInt("image_type");
		
		// Without image_options both image flags keep their default of false.
		JsonObject imageOptions = getSettingObject("image_options");
		if (imageOptions != null) {
			_isImageSquare = "square".equals(getSettingString("ratio", imageOptions));
			_isImageScaleFill = "fill".equals(getSettingString("scale", imageOptions));
		}
		
		_defaultImage = getSettingString("default_image");
		_softenOverlay = getSettingBoolean("soften_overlay");
		_nextName = getSettingString("next_name");
		
		// Without media_options the media display type stays 0 and the watch name stays null.
		JsonObject mediaOptions = getSettingObject("media_options");
		if (mediaOptions != null) {
			_mediaType = getSettingInt("media_type", mediaOptions);
			_mediaDisplayType = getSettingInt("display_type", mediaOptions);
			_mediaWatchName = getSettingString("watch_name", mediaOptions);
		}
		
		_itemTagName = getSettingString("item_name");
		
		// Each field tag is optional. A missing object leaves the tag null, and the request then
		// passes null for that FeedItem field and leaves the tag out of the parser's expected
		// values.
		JsonObject temp = getSettingObject("id");
		_idTag = temp != null ? new XmlTagSettings(temp) : null;
		temp = getSettingObject("title");
		_titleTag = temp != null ? new XmlTagSettings(temp) : null;
		temp = getSettingObject("link");
		_linkTag = temp != null ? new XmlTagSettings(temp) : null;
		temp = getSettingObject("date");
		_dateTag = temp != null ? new XmlTagSettings(temp) : null;
		temp = getSettingObject("author");
		_authorTag = temp != null ? new XmlTagSettings(temp) : null;
		temp = getSettingObject("subtitle");
		_subtitleTag = temp != null ? new XmlTagSettings(temp) : null;
		temp = getSettingObject("content");
		_contentTag = temp != null ? new XmlTagSettings(temp) : null;
		temp = getSettingObject("image");
		_imageTag = temp != null ? new XmlTagSettings(temp) : null;
		temp = getSettingObject("media");
		_mediaTag = temp != null ? new XmlTagSettings(temp) : null;
		
		_headerColor = getSettingColor("section_header", Color.BLACK);
		_foregroundColor = getSettingColor("section_text", Color.BLACK);
		_backgroundColor = getSettingColor("section_color", Color.WHITE);
	}
	
	/**
	 * Reads content_type straight from the raw settings object because no instance exists yet. A
	 * value of 3 builds an AudioRssFeed, 2 builds a VideoRssFeed, and any other value, including a
	 * missing one, builds a plain RssFeed.
	 */
	public static RssFeed newRssFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
		// content_type 3 = audio, 2 = video
		int contentType = getSettingInt("content_type", settings);
		return contentType == 3 ? new AudioRssFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings)
				: contentType == 2 ? new VideoRssFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings)
				: new RssFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
	}
	
	@Override
	public void onSelected(Context context, FeatureSupportInterface featureSupport) {
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			// Passes false because a selected feature is shown on its own rather than inside a
			// scroller.
			featureSupport.showFeatureFragment(this, createContentFragment(false));
		} else {
			Log.e(RssFeed.class.getSimpleName(), "RSS Feed Feature cannot be used with external detail display type.");
		}
	}
	
	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
		return createContentFragment(isInScroller);
	}
	
	public DetailDisplayType getContentDisplayType() {
		return _contentDisplayType;
	}
	
	public boolean hasShare() {
		return _hasShare;
	}
	
	public boolean hasFavorite() {
		return _hasFavorite;
	}
	
	public boolean hasDownload() {
		return _hasDownload;
	}
	
	public int getLimit() {
		return _limit;
	}
	
	public int getImageType() {
		return _imageType;
	}
	
	public boolean isImageSquare() {
		return _isImageSquare;
	}
	
	public boolean isImageScaleFill() {
		return _isImageScaleFill;
	}
	
	public String getDefaultImage() {
		return _defaultImage;
	}
	
	/**
	 * Backed by the soften_overlay setting.
	 */
	public boolean isOverlayGradient() {
		return _softenOverlay;
	}
	
	public String getNextName() {
		return _nextName;
	}
	
	public int getMediaType() {
		return _mediaType;
	}
	
	public int getMediaDisplayType() {
		return _mediaDisplayType;
	}
	
	public String getMediaWatchName() {
		return _mediaWatchName;
	}
	
	public XmlTagSettings getTitleTag() {
		return _titleTag;
	}
	
	public XmlTagSettings getDateTag() {
		return _dateTag;
	}
	
	public XmlTagSettings getAuthorTag() {
		return _authorTag;
	}
	
	public XmlTagSettings getSubtitleTag() {
		return _subtitleTag;
	}
	
	public XmlTagSettings getContentTag() {
		return _contentTag;
	}
	
	public XmlTagSettings getImageTag() {
		return _imageTag;
	}
	
	public int getHeaderColor() {
		return _headerColor;
	}
	
	public int getForegroundColor() {
		return _foregroundColor;
	}
	
	public int getBackgroundColor() {
		return _backgroundColor;
	}
	
	/**
	 * Read from settings on each call, falling back to gray when pressed and white when selected.
	 */
	public int getPressedButtonBackgroundColor() {
		return getSettingColor("button_pressed", Color.GRAY);
	}
	
	public int getSelectedButtonBackgroundColor() {
		return getSettingColor("button_selected", Color.WHITE);
	}
	
	/**
	 * The first matching state set wins and the empty set matches everything, so selected or
	 * pressed maps to the background color and every other state maps to the foreground color.
	 */
	public ColorStateList getInverseColorStateList() {
		int[][] states = new int[][]{
				new int[]{ android.R.attr.state_selected},
				new int[]{ android.R.attr.state_pressed},
				new int[0]
		};
		int[] colors = new int[]{_backgroundColor, _backgroundColor, _foregroundColor};
		return new ColorStateList(states, colors);
	}
	
	/**
	 * Uses this feature's id; the static overload is shared with callers that only have an id.
	 */
	public List<FeedItem> getCachedList(boolean enforceAgeLimit) {
		return getCachedList(_id, enforceAgeLimit);
	}
	
	/**
	 * Each call builds a new request, and its constructor runs createXmlItemHandler, which can
	 * replace _idTag.
	 */
	public Request<?> getFeedRequest(int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
		return new RssFeedRequest(limit, listener, errorListener);
	}
	
	protected Fragment createContentFragment(boolean isInScroller) {
		return RssFeedFragment.newInstance(this, isInScroller);
	}
	
	/**
	 * Collects each configured tag's identifier in a fixed order: title, link, date, author,
	 * subtitle, content, image, media. If the id tag's identifier equals one already collected,
	 * _idTag is replaced by a clone carrying that tag's identifier, and the id is not added again,
	 * so the parser never expects the same value twice. Only the first match switches it. For
	 * example, if link and id use equal identifiers, the list holds link's identifier once, and
	 * _idTag then looks up values with it. This mutates _idTag on the feature itself.
	 */
	private XmlItemHandler createXmlItemHandler() {
		List<ValueIdentifier> expectedValues = new ArrayList<>(9);
		boolean updatedIdTag = false;
		if (_titleTag != null) {
			expectedValues.add(_titleTag.identifier);
			if (_idTag != null && _titleTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_titleTag.identifier);
				updatedIdTag = true;
			}
		}
		if (_linkTag != null) {
			expectedValues.add(_linkTag.identifier);
			if (!updatedIdTag && _idTag != null && _linkTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_linkTag.identifier);
				updatedIdTag = true;
			}
		}
		if (_dateTag != null) {
			expectedValues.add(_dateTag.identifier);
			if (!updatedIdTag && _idTag != null && _dateTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_dateTag.identifier);
				updatedIdTag = true;
			}
		}
		if (_authorTag != null) {
			expectedValues.add(_authorTag.identifier);
			if (!updatedIdTag && _idTag != null && _authorTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_authorTag.identifier);
				updatedIdTag = true;
			}
		}
		if (_subtitleTag != null) {
			expectedValues.add(_subtitleTag.identifier);
			if (!updatedIdTag && _idTag != null && _subtitleTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_subtitleTag.identifier);
				updatedIdTag = true;
			}
		}
		if (_contentTag != null) {
			expectedValues.add(_contentTag.identifier);
			if (!updatedIdTag && _idTag != null && _contentTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_contentTag.identifier);
				updatedIdTag = true;
			}
		}
		if (_imageTag != null) {
			expectedValues.add(_imageTag.identifier);
			if (!updatedIdTag && _idTag != null && _imageTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_imageTag.identifier);
				updatedIdTag = true;
			}
		}
		if (_mediaTag != null) {
			expectedValues.add(_mediaTag.identifier);
			if (!updatedIdTag && _idTag != null && _mediaTag.identifier.equals(_idTag.identifier)) {
				_idTag = _idTag.cloneWithNewIdentifier(_mediaTag.identifier);
				updatedIdTag = true;
			}
		}
		// The id tag gets its own entry, placed last, only when it did not share an identifier
		// with another tag.
		if (!updatedIdTag && _idTag != null) {
			expectedValues.add(_idTag.identifier);
		}
		
		return new GenericXmlItemHandler(_itemTagName, expectedValues);
	}
	
	/**
	 * With enforceAgeLimit set, a missing timestamp returns null, and an entry older than 180000
	 * ms is removed from both maps and also returns null. For example, a list stored at time t and
	 * read at t + 200000 is dropped. Without the age limit, any list still in the LRU is returned
	 * whatever its age.
	 */
	static List<FeedItem> getCachedList(int id, boolean enforceAgeLimit) {
		List<FeedItem> result = null;
		synchronized (__cache) {
			if (enforceAgeLimit) {
				Long age = __cacheAge.get(id);
				if (age == null) {
					return result;
				}
				if (System.currentTimeMillis() - age > 3L * 60L * 1000L) {
					__cacheAge.remove(id);
					__cache.remove(id);
					return result;
				}
			}
			result = __cache.get(id);
			// The LRU may have evicted the list while its timestamp remained, so the orphaned
			// timestamp is cleared here.
			if (result == null) {
				__cacheAge.remove(id);
			}
		}
		return result;
	}
	
	/**
	 * Replaces any earlier list for the id and restarts its three-minute age window.
	 */
	static void putCachedList(int id, List<FeedItem> list) {
		synchronized (__cache) {
			__cache.put(id, list);
			__cacheAge.put(id, System.currentTimeMillis());
		}
	}
	
	/**
	 * Because sizeOf counts items, the 1000 limit caps the total number of FeedItems across all
	 * feeds. For example, ten 150-item feeds exceed it, and the least recently used lists are
	 * evicted.
	 */
	private static class FeedItemLruCache extends LruCache<Integer, List<FeedItem>> {
		public FeedItemLruCache() {
			super(1000);
		}
		
		@Override
		protected int sizeOf(Integer key, List<FeedItem> value) {
			return value != null ? value.size() : 0;
		}
	}
	
	/**
	 * An inner class, so it reads the enclosing feature's feed URL, tags and id while parsing.
	 */
	private class RssFeedRequest extends XmlRequest<List<FeedItem>> {
		
		/**
		 * Shadows the feature's own _limit; this value is the one passed to getFeedRequest.
		 */
		private final int _limit;
		
		public RssFeedRequest(int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
			// The outer createXmlItemHandler runs inside the super call, so the expected values
			// and any _idTag swap are fixed before parsing starts.
			super(Request.Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
			setRetryPolicy(new QuavaRenRetryPolicy());
			
			_limit = limit;
		}
		
		/**
		 * Builds one FeedItem for each parsed item index, looking up each configured tag's value.
		 * Spaces in link, image and media values are replaced with %20, and the date tag passes
		 * its input format along with the raw date string.
		 */
		@Override
		protected List<FeedItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
			List<FeedItem> items = new ArrayList<>(xmlItemHandler.size());
			for (int itemIndex=0; itemIndex<xmlItemHandler.size(); itemIndex++) {
				items.add(new FeedItem(
						_idTag != null ? xmlItemHandler.getValueForIndex(itemIndex, _idTag.identifier) : null,
						_titleTag != null ? xmlItemHandler.getValueForIndex(itemIndex, _titleTag.identifier) : null,
						_linkTag != null ? xmlItemHandler.getValueForIndex(itemIndex, _linkTag.identifier).replace(" ", "%20") : null,
						_dateTag != null ? _dateTag.inputFormat : null,
						_dateTag != null ? xmlItemHandler.getValueForIndex(itemIndex, _dateTag.identifier) : null,
						_authorTag != null ? xmlItemHandler.getValueForIndex(itemIndex, _authorTag.identifier) : null,
						_subtitleTag != null ? xmlItemHandler.getValueForIndex(itemIndex, _subtitleTag.identifier) : null,
						_contentTag != null ? xmlItemHandler.getValueForIndex(itemIndex, _contentTag.identifier) : null,
						_imageTag != null ? xmlItemHandler.getValueForIndex(itemIndex, _imageTag.identifier).replace(" ", "%20") : null,
						_mediaTag != null ? xmlItemHandler.getValueForIndex(itemIndex, _mediaTag.identifier).replace(" ", "%20") : null));
			}
			// Sorts by FeedItem's natural ordering before trimming, so the limit keeps the first
			// items in that order. For example, 25 items with a limit of 10 clears indexes 10 to
			// 24; a limit of 0 or less keeps them all.
			Collections.sort(items);
			if (_limit > 0 && items.size() > _limit) {
				items.subList(_limit, items.size()).clear();
			}
			
			// Caches the trimmed list under the feature's id, so later getCachedList calls return
			// it without a network request.
			putCachedList(_id, items);
			
			return items;
		}
	}
}
