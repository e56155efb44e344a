/*
 * Reads the container's settings once, in the constructor, into a list layout, a tile layout, a
 * default-view flag, a row height and an overlay flag, which the getters expose to the fragment
 * that draws the child buttons. When selected, or embedded outside a list, it builds a
 * ButtonContainerFragment from itself plus the features whose parent is this feature's id. Inside
 * a list it gives only an empty placeholder, and selection with the external detail display type
 * only logs an error.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.ButtonContainerFragment;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.List;

/**
 * A feature that shows its child features as buttons in a list or tile view.
 */
@SuppressLint("ParcelCreator")
public class ButtonContainer extends Feature {
	private boolean                   _isListViewDefault;
	/**
	 * Null when the settings have no list_view object, which is exactly what hasListView tests;
	 * the tile field below works the same way with hasTileView.
	 */
	private ListViewSettings          _listViewSettings;
	private TileViewSettings          _tileViewSettings;
	private int                       _rowHeight;
	private boolean                   _softenOverlay;

	/**
	 * Maps each position to the lowercase string used in the settings, and back through
	 * REVERSEMAP, so "center" gives CENTER.
	 */
	public static enum Position implements EnumConverter<Position, String> {
		LEFT("left"),
		CENTER("center"),
		RIGHT("right");

		private static ReverseEnumMap<Position, String> REVERSEMAP = new ReverseEnumMap<Position, String>(Position.class);

		public static Position getForValue(String val) {
			return REVERSEMAP.get(val);
		}

		private final String _value;

		private Position(String val) {
			_value = val;
		}

		@Override
		public String convert() {
			return _value;
		}
	}

	/**
	 * Immutable list layout where hasText and hasImage come from whether the matching position is
	 * non-null, so a null position means that element is left out.
	 */
	public static class ListViewSettings {
		public final Position textPosition;
		public final boolean  hasText;
		public final Position imagePosition;
		public final boolean  hasImage;
		public final boolean  isScaleFill;

		public ListViewSettings(Position titlePlace, Position imagePlace, boolean scaleFill) {
			textPosition  = titlePlace;
			hasText       = titlePlace != null;

			imagePosition = imagePlace;
			hasImage      = imagePlace != null;
			isScaleFill   = scaleFill;
		}
	}

	/**
	 * Immutable tile layout with no image position, where hasImage depends only on which
	 * constructor ran: the two-argument one sets it true, the one-argument one sets it and
	 * isScaleFill false.
	 */
	public static class TileViewSettings {
		public final Position textPosition;
		public final boolean  hasText;
		public final boolean  hasImage;
		public final boolean  isScaleFill;

		public TileViewSettings(Position titlePlace, boolean scaleFill) {
			textPosition = titlePlace;
			hasText      = titlePlace != null;
			hasImage     = true;
			isScaleFill  = scaleFill;
		}

		public TileViewSettings(Position titlePlace) {
			textPosition = titlePlace;
			hasText      = titlePlace != null;
			hasImage     = false;
			isScaleFill  = false;
		}
	}

	public ButtonContainer(
			final int              id,
			final String           name,
			final DisplayType      displayType,
			final String           image,
			final List<String>     deepLinks,
			final String           userLevel,
			final int              order,
			final DetailDisplayType detailDisplayType,
			final int              parent,
			final JsonObject       settings) {
		super(id, name, FeatureType.BUTTON_CONTAINER, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

		JsonObject listViewSettings = getSettingObject("list_view");
		JsonObject tileViewSettings = getSettingObject("tile_view");
		String     defaultView      = getSettingString("default_view");

		// Without default_view, or with "list_view", the list is default only if list settings
		// exist, and any other value makes it default only when tile settings are missing.
		// Example: default_view "tile_view" with no tile_view object gives true, even if list_view
		// is absent as well.
		if (defaultView == null) {
			_isListViewDefault = listViewSettings != null;
		}
		else if ("list_view".equals(defaultView)) {
			_isListViewDefault = listViewSettings != null;
		}
		else {
			_isListViewDefault = tileViewSettings == null;
		}

		// Each position is looked up only when its key exists, else null, and scaling is fill only
		// for the exact string "fill", so a missing or different value gives false.
		if (listViewSettings != null) {
			_listViewSettings = new ListViewSettings(
					listViewSettings.has("title_place") ? Position.getForValue(getSettingString("title_place", listViewSettings)) : null,
					listViewSettings.has("image_place") ? Position.getForValue(getSettingString("image_place", listViewSettings)) : null,
					"fill".equals(getSettingString("image_scale", listViewSettings)));
		}

		if (tileViewSettings != null) {
			// Whether image_scale is present, not its value, decides whether tiles show images;
			// the value then only chooses fill or not.
			if (tileViewSettings.has("image_scale")) {
				_tileViewSettings = new TileViewSettings(
						tileViewSettings.has("title_place") ? Position.getForValue(getSettingString("title_place", tileViewSettings)) : null,
						"fill".equals(getSettingString("image_scale", tileViewSettings)));
			}
			else {
				_tileViewSettings = new TileViewSettings(
					tileViewSettings.has("title_place") ? Position.getForValue(getSettingString("title_place", tileViewSettings)) : null);
			}
		}

		_rowHeight     = getSettingInt("row_height");
		_softenOverlay = getSettingBoolean("soften_overlay");
	}

	@Override
	public void onSelected(final Context context, final FeatureSupportInterface featureSupport) {
		// An external detail display has no fragment to host the container, so selection logs an
		// error and does nothing else.
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			featureSupport.showFeatureFragment(this, prepareFragment(featureSupport));
		}
		else {
			Log.e(ButtonContainer.class.getSimpleName(), "Button Container Feature cannot be used with external detail display type.");
		}
	}

	@Override
	public Fragment fragmentForContainer(final Context context, final FeatureSupportInterface featureSupport, final boolean isInList) {
		// In a list the container adds only an empty placeholder; elsewhere it renders its
		// children in full.
		return isInList ? EmptyFeatureFragment.newInstance(this) : prepareFragment(featureSupport);
	}

	public boolean isListViewDefault() {
		return _isListViewDefault;
	}

	public ListViewSettings getListViewSettings() {
		return _listViewSettings;
	}

	public TileViewSettings getTileViewSettings() {
		return _tileViewSettings;
	}

	public boolean hasListView() {
		return _listViewSettings != null;
	}

	public boolean hasTileView() {
		return _tileViewSettings != null;
	}

	public int getRowHeight() {
		return _rowHeight;
	}

	public boolean isOverlayGradient() {
		return _softenOverlay;
	}

	/**
	 * Queries the children by this feature's id on every call, so each new fragment gets the child
	 * list as it is at that moment.
	 */
	private ButtonContainerFragment prepareFragment(final FeatureSupportInterface featureSupport) {
		return ButtonContainerFragment.newInstance(this, featureSupport.getFeaturesWithParent(_id));
	}
}
