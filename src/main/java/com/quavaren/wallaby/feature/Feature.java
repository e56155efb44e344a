/*
 * Builds app features from JSON records or Parcels and gives them shared fields, typed settings
 * lookups and ordering. Both FeatureDeserializer and CREATOR gather the same eleven values and
 * pass them to instantiateFeature. That method picks the concrete subtype by FeatureType, and the
 * subtype's constructor ends in the Feature constructor. The constructor normalises the settings
 * object and derives the colours and title flag from it. writeToParcel and createFromParcel form a
 * pair whose read order must mirror the write order.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.StateSet;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base type for every feature. Identity comes from the eleven constructor values, while ordering
 * uses only the display order. Subtypes supply the selection behaviour and may supply a fragment.
 */
public abstract class Feature implements Parcelable, Comparable<Feature> {
    private static final String TAG = Feature.class.getSimpleName();

    /**
     * The one factory through which both JSON and Parcel input become objects. Each named type
     * maps to its own subtype; a null type maps to UnknownFeature. The subtype constructors take
     * no type argument, while UnknownFeature receives the type it was given.
     */
    @NonNull
    private static Feature instantiateFeature(int id, String name, FeatureType type,
            DisplayType displayType, String image, List<String> deepLinks, String userLevel,
            int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        // Checked before the switch because switching on a null enum throws NullPointerException.
        if (type == null) {
            return new UnknownFeature(id, name, null, displayType, image, deepLinks, userLevel,
                    order, detailDisplayType, parent, settings);
        }
        switch (type) {
            case SCROLLING_CONTAINER:
                return new ScrollingContainer(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case BUTTON_CONTAINER:
                return new ButtonContainer(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case AUDIO_PLAYER:
                return new AudioPlayer(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case BANNER_AD:
                return new BannerAd(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            // This case goes through a static factory method rather than a constructor, unlike the
            // others.
            case RSS_FEED:
                return RssFeed.newRssFeed(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case XML_FEED:
                return new XmlFeed(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case WEB_LINK:
                return new WebLink(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case SPORTS_TICKER:
                return new SportsTicker(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case TIME_FEED:
                return new TimeFeed(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case FACEBOOK_POSTS:
                return new FacebookPosts(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case TWITTER_POSTS:
                return new TwitterPosts(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case INSTAGRAM:
                return new Instagram(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case SOUNDCLOUD:
                return new SoundCloud(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case ALARM:
                return new Alarm(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case CALL_PHONE_NUMBER:
                return new CallPhoneNumber(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case SEND_EMAIL:
                return new SendEmail(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case SMS_PHONE_NUMBER:
                return new SmsPhoneNumber(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case RECORD_AUDIO:
                return new RecordAudio(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case QUIT:
                return new Quit(id, name, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
            case RECENTLY_PLAYED:
                return new RecentlyPlayed(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case APP_SETTINGS:
                return new AppSettings(id, name, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
            case RECORD_MEDIA:
                return new RecordMedia(id, name, displayType, image, deepLinks,
                        userLevel, order, detailDisplayType, parent, settings);
            case STATIC_IMAGE:
                return new StaticImage(id, name, displayType, image, deepLinks,
                        userLevel, order, detailDisplayType, parent, settings);
            case REGISTRATION:
                return new Registration(id, name, displayType, image, deepLinks,
                        userLevel, order, detailDisplayType, parent, settings);
            case SLEEP_TIMER:
                return new SleepTimer(id, name, displayType, image, deepLinks,
                        userLevel, order, detailDisplayType, parent, settings);
            case LOCATION_DIRECTORY:
                return new LocationDirectory(id, name, displayType, image, deepLinks,
                        userLevel, order, detailDisplayType, parent, settings);
        }
        // Every current FeatureType constant has a case above. This line is therefore reached only
        // if a constant is added without a matching case, and Java requires a return here in any
        // case.
        return new UnknownFeature(id, name, type, displayType, image, deepLinks, userLevel,
                order, detailDisplayType, parent, settings);
    }

    protected int _id;
    protected String _name;
    protected FeatureType _type;
    protected DisplayType _displayType;
    protected String _image;
    protected List<String> _deepLinks;
    protected String _userLevel;
    protected int _order;
    protected DetailDisplayType _detailDisplayType;
    protected int _parent;
    /**
     * Raw per-feature options. The constructor never leaves this null, so the instance lookup
     * helpers can dereference it without a check.
     */
    protected JsonObject _settings;

    /**
     * Both values are derived from _settings in the constructor. They are not written to the
     * Parcel, because the constructor rebuilds them on read.
     */
    protected FeatureColors _colors;
    protected boolean _showTitle;

    protected Feature(int id, String name, FeatureType type, DisplayType displayType, String image,
            List<String> deepLinks, String userLevel, int order,
            DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        _id = id;
        _name = name;
        _type = type;
        _displayType = displayType;
        _image = image;
        _deepLinks = deepLinks;
        _userLevel = userLevel;
        _order = order;
        _detailDisplayType = detailDisplayType;
        _parent = parent;
        // Replacing a missing settings object with an empty one lets every lookup below treat it
        // as "key absent" instead of failing.
        _settings = settings != null ? settings : new JsonObject();

        // Must run after _settings is assigned, since both FeatureColors and getSettingBoolean
        // read from it.
        _colors = new FeatureColors(_settings);
        _showTitle = getSettingBoolean("show_title");
    }

    @Nullable
    protected String getSettingString(String name) {
        return getSettingString(name, _settings);
    }

    /**
     * Only an absent member gives null. A present member goes through getAsString, so a JSON
     * number 5 comes back as "5". Unlike getSettingsObject, this static form requires a non-null
     * settings object.
     */
    @Nullable
    public static String getSettingString(String name, JsonObject settings) {
        JsonElement element = settings.get(name);
        return element != null ? element.getAsString() : null;
    }

    protected boolean getSettingBoolean(String name) {
        return getSettingBoolean(name, _settings, false);
    }

    protected boolean getSettingBoolean(String name, boolean def) {
        return getSettingBoolean(name, _settings, def);
    }

    public static boolean getSettingBoolean(String name, JsonObject settings) {
        return getSettingBoolean(name, settings, false);
    }

    /**
     * A JSON boolean is returned as is. A string is read by Gson as Boolean.parseBoolean, so
     * "true" gives true and "yes" gives false. An absent key gives def.
     */
    public static boolean getSettingBoolean(String name, JsonObject settings, boolean def) {
        JsonElement element = settings.get(name);
        return element != null ? element.getAsBoolean() : def;
    }

    /**
     * The only static lookup that accepts a null settings object, returning null for it.
     */
    public static JsonObject getSettingsObject(String name, JsonObject settings) {
        JsonElement element = settings != null ? settings.get(name) : null;
        return element != null ? element.getAsJsonObject() : null;
    }

    protected int getSettingInt(String name) {
        return getSettingInt(name, _settings);
    }

    /**
     * An absent key yields 0, so a caller cannot tell a missing value from an explicit 0. A string
     * such as "12" is parsed by Gson to 12.
     */
    public static int getSettingInt(String name, JsonObject settings) {
        JsonElement element = settings.get(name);
        return element != null ? element.getAsInt() : 0;
    }

    /**
     * Settings hold colours as hex without the leading '#', which is added here. "FF0000" parses
     * to opaque red, 0xFFFF0000. A value that already starts with '#' becomes "##..." and fails,
     * so it falls back to def after the warning.
     */
    protected int getSettingColor(String name, int def) {
        String hex = getSettingString(name);
        if (hex != null) {
            try {
                return Color.parseColor('#' + hex);
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "Invalid color: " + hex);
            }
        }
        return def;
    }

    /**
     * Gson's getAsJsonObject throws IllegalStateException when the member exists but is not an
     * object, so only absence yields null.
     */
    @Nullable
    protected JsonObject getSettingObject(String name) {
        JsonElement element = _settings.get(name);
        return element != null ? element.getAsJsonObject() : null;
    }

    /**
     * Same contract as getSettingObject: absence gives null, and a present non-array member makes
     * Gson throw IllegalStateException.
     */
    @Nullable
    protected JsonArray getSettingArray(String name) {
        JsonElement element = _settings.get(name);
        return element != null ? element.getAsJsonArray() : null;
    }

    /**
     * Reads the keys prefix+"normal", "disabled", "pressed" and "selected". The normal colour is
     * required: if it is absent the result is null, and if it is unparsable the result is also
     * null. Each of the other three is optional, and a bad one is skipped with a warning.
     */
    @Nullable
    protected ColorStateList getSettingColorStateList(String prefix) {
        ColorStateList result = null;
        // Integer.MIN_VALUE marks a colour that was not set, so later steps know which states to
        // emit.
        int normal = Integer.MIN_VALUE;
        int disabled = Integer.MIN_VALUE;
        int pressed = Integer.MIN_VALUE;
        int selected = Integer.MIN_VALUE;
        // Counts the parsed colours, so the arrays below are sized exactly and filled without
        // gaps.
        int stateCount = 0;
        String hex;
        hex = getSettingString(prefix + "normal");
        if (hex != null) {
            try {
                normal = Color.parseColor('#' + hex);
                stateCount++;
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "Invalid normal color: " + hex);
                return null;
            }
            hex = getSettingString(prefix + "disabled");
            if (hex != null) {
                try {
                    disabled = Color.parseColor('#' + hex);
                    stateCount++;
                } catch (IllegalArgumentException ex) {
                    Log.w(TAG, "Invalid color: " + hex);
                }
            }
            hex = getSettingString(prefix + "pressed");
            if (hex != null) {
                try {
                    pressed = Color.parseColor('#' + hex);
                    stateCount++;
                } catch (IllegalArgumentException ex) {
                    Log.w(TAG, "Invalid color: " + hex);
                }
            }
            hex = getSettingString(prefix + "selected");
            if (hex != null) {
                try {
                    selected = Color.parseColor('#' + hex);
                    stateCount++;
                } catch (IllegalArgumentException ex) {
                    Log.w(TAG, "Invalid color: " + hex);
                }
            }
            // Each entry is added with i++ in a fixed order. For example, normal "FFFFFF" plus
            // pressed "000000" gives stateCount 2, states [{pressed},{}] and colours [black,
            // white].
            int[][] states = new int[stateCount][];
            int[] colors = new int[stateCount];
            int i = 0;
            if (disabled != Integer.MIN_VALUE) {
                // A negative attribute id means "state not set", so this entry matches views that
                // are disabled.
                states[i] = new int[]{-android.R.attr.state_enabled};
                colors[i] = disabled;
                i++;
            }
            if (pressed != Integer.MIN_VALUE) {
                states[i] = new int[]{android.R.attr.state_pressed};
                colors[i] = pressed;
                i++;
            }
            if (selected != Integer.MIN_VALUE) {
                states[i] = new int[]{android.R.attr.state_selected};
                colors[i] = selected;
                i++;
            }
            // Normal goes last with an empty state set. ColorStateList uses the first spec that
            // matches, and an empty set matches any state, so placing it earlier would hide every
            // other colour.
            if (normal != Integer.MIN_VALUE) {
                states[i] = new int[]{};
                colors[i] = normal;
            }

            result = new ColorStateList(states, colors);
        }
        return result;
    }

    /**
     * Drawable counterpart of getSettingColorStateList, using the same keys and rules. Each
     * optional colour becomes a ColorDrawable added in the order disabled, pressed, selected. The
     * result is null when the normal colour is absent or cannot be parsed.
     */
    @Nullable
    protected StateListDrawable getSettingStateListDrawable(String prefix) {
        StateListDrawable result = new StateListDrawable();
        int normal;
        String hex;
        hex = getSettingString(prefix + "normal");
        if (hex != null) {
            try {
                normal = Color.parseColor('#' + hex);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "Invalid normal color: " + hex);
                return null;
            }
            hex = getSettingString(prefix + "disabled");
            if (hex != null) {
                try {
                    result.addState(new int[]{-android.R.attr.state_enabled},
                            new ColorDrawable(Color.parseColor('#' + hex)));
                } catch (IllegalArgumentException ex) {
                    Log.w(TAG, "Invalid color: " + hex);
                }
            }
            hex = getSettingString(prefix + "pressed");
            if (hex != null) {
                try {
                    result.addState(new int[]{android.R.attr.state_pressed},
                            new ColorDrawable(Color.parseColor('#' + hex)));
                } catch (IllegalArgumentException ex) {
                    Log.w(TAG, "Invalid color: " + hex);
                }
            }
            hex = getSettingString(prefix + "selected");
            if (hex != null) {
                try {
                    result.addState(new int[]{android.R.attr.state_selected},
                            new ColorDrawable(Color.parseColor('#' + hex)));
                } catch (IllegalArgumentException ex) {
                    Log.w(TAG, "Invalid color: " + hex);
                }
            }
            // StateListDrawable matches states in the order they were added, and WILD_CARD matches
            // every state. The normal colour is therefore added last, as the fallback after the
            // specific states.
            result.addState(StateSet.WILD_CARD, new ColorDrawable(normal));
        } else {
            // Drops the drawable created up front when there is no normal colour, so callers get
            // null rather than an empty list.
            result = null;
        }
        return result;
    }

    /**
     * The base returns null and the method is not abstract, so a subtype that does not override it
     * provides no fragment.
     */
    public Fragment fragmentForContainer(Context context,
            FeatureSupportInterface featureSupport, boolean isInScroller) {
        return null;
    }

    public abstract void onSelected(Context context, FeatureSupportInterface featureSupport);

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public FeatureType getType() {
        return _type;
    }

    public DisplayType getDisplayType() {
        return _displayType;
    }

    public String getImage() {
        return _image;
    }

    /**
     * When there is no deep-link list, the feature answers only to its numeric id as text, so id
     * 42 matches "42". FeatureDeserializer always fills the list, with ["42"] as the default.
     */
    public boolean isDeepLink(String linkName) {
        if (_deepLinks != null) {
            return _deepLinks.contains(linkName);
        } else {
            return String.valueOf(_id).equals(linkName);
        }
    }

    public String getUserLevel() {
        return _userLevel;
    }

    public DetailDisplayType getDetailDisplayType() {
        return _detailDisplayType;
    }

    public int getParent() {
        return _parent;
    }

    public FeatureColors getColors() {
        return _colors;
    }

    public boolean showTitle() {
        return _showTitle;
    }

    /**
     * Sorts ascending by display order alone. The explicit comparisons avoid the overflow that
     * subtracting orders could cause near the int limits. Features with equal order compare as 0,
     * and a stable sort keeps their input order.
     */
    @Override
    public int compareTo(@NonNull Feature another) {
        if (_order < another._order) {
            return -1;
        }
        if (_order > another._order) {
            return 1;
        }
        return 0;
    }

    /**
     * No file descriptors are written, so there are no special contents to report.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match CREATOR.createFromParcel exactly. A null _type, _displayType or
     * _detailDisplayType is written as -1, which maps to no constant and reads back as null. The
     * deserializer can produce null for an unknown number, and UnknownFeature can carry a null
     * type.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(_id);
        out.writeString(_name);
        out.writeInt(_type != null ? _type.getValue() : -1);
        out.writeInt(_displayType != null ? _displayType.getValue() : -1);
        out.writeString(_image);
        // Paired with createStringArrayList in CREATOR, which reads the list back in the same
        // element order.
        out.writeStringList(_deepLinks);
        out.writeString(_userLevel);
        out.writeInt(_order);
        out.writeInt(_detailDisplayType != null ? _detailDisplayType.getValue() : -1);
        out.writeInt(_parent);
        // JsonObject is not Parcelable, so the settings travel as JSON text and are parsed again
        // on read.
        out.writeString(new Gson().toJson(_settings));
    }

    /**
     * Covers exactly the fields that equals compares. The derived _colors and _showTitle are left
     * out because they follow from _settings.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((_detailDisplayType == null) ? 0 : _detailDisplayType.hashCode());
        result = prime * result + ((_displayType == null) ? 0 : _displayType.hashCode());
        result = prime * result + _id;
        result = prime * result + ((_image == null) ? 0 : _image.hashCode());
        result = prime * result + ((_deepLinks == null) ? 0 : _deepLinks.hashCode());
        result = prime * result + ((_userLevel == null) ? 0 : _userLevel.hashCode());
        result = prime * result + ((_name == null) ? 0 : _name.hashCode());
        result = prime * result + _order;
        result = prime * result + _parent;
        result = prime * result + ((_settings == null) ? 0 : _settings.hashCode());
        result = prime * result + ((_type == null) ? 0 : _type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses class identity rather than instanceof, so two subtypes never compare equal even
        // when every field matches.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Feature other = (Feature) obj;
        // Enum constants are singletons, so reference comparison is enough for the three enum
        // fields.
        if (_detailDisplayType != other._detailDisplayType) {
            return false;
        }
        if (_displayType != other._displayType) {
            return false;
        }
        if (_id != other._id) {
            return false;
        }
        if (_image == null) {
            if (other._image != null) {
                return false;
            }
        } else if (!_image.equals(other._image)) {
            return false;
        }
        if (_deepLinks == null) {
            if (other._deepLinks != null) {
                return false;
            }
        } else if (!_deepLinks.equals(other._deepLinks)) {
            return false;
        }
        if (_userLevel == null) {
            if (other._userLevel != null) {
                return false;
            }
        } else if (!_userLevel.equals(other._userLevel)) {
            return false;
        }
        if (_name == null) {
            if (other._name != null) {
                return false;
            }
        } else if (!_name.equals(other._name)) {
            return false;
        }
        if (_order != other._order) {
            return false;
        }
        if (_parent != other._parent) {
            return false;
        }
        if (_settings == null) {
            if (other._settings != null) {
                return false;
            }
        } else if (!_settings.equals(other._settings)) {
            return false;
        }
        return _type == other._type;
    }

    /**
     * Rebuilds the concrete subtype from the stored type number through instantiateFeature, not
     * from the Java class that was written. Only the eleven values written by writeToParcel cross
     * the Parcel.
     */
    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel source) {
            int id = source.readInt();
            String name = source.readString();
            // Each enum is read back from its number through getForValue, mirroring the getValue
            // calls in writeToParcel.
            FeatureType type = FeatureType.getForValue(source.readInt());
            DisplayType displayType = DisplayType.getForValue(source.readInt());
            String image = source.readString();
            List<String> deepLinks = source.createStringArrayList();
            String userLevel = source.readString();
            int order = source.readInt();
            DetailDisplayType detailDisplayType =
                    DetailDisplayType.getForValue(source.readInt());
            int parent = source.readInt();
            JsonObject settings;
            try {
                JsonElement element = new JsonParser().parse(source.readString());
                // Settings that are valid JSON but not an object are replaced with an empty
                // object, which keeps the constructor's non-null settings rule.
                if (element.isJsonObject()) {
                    settings = element.getAsJsonObject();
                } else {
                    settings = new JsonObject();
                }
            } catch (JsonSyntaxException ex) {
                settings = new JsonObject();
            }
            return instantiateFeature(id, name, type, displayType, image, deepLinks, userLevel,
                    order, detailDisplayType, parent, settings);
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    /**
     * Numbers for how a feature's detail view is shown. This list starts at 0, whereas DisplayType
     * and FeatureType start at 1. The numbers appear in JSON and in Parcels, so changing one
     * changes how stored data is read.
     */
    public enum DetailDisplayType implements EnumConverter<DetailDisplayType, Integer> {
        NONE(0), NORMAL(1), FULLSCREEN(2), EXTERNAL(3);
        /**
         * Declared after the constants, so the map is built from a fully populated enum.
         * getForValue looks numbers up in it.
         */
        private static ReverseEnumMap<DetailDisplayType, Integer> REVERSEMAP =
                new ReverseEnumMap<>(DetailDisplayType.class);

        public static DetailDisplayType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        DetailDisplayType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Exposes the same number as getValue through the EnumConverter interface.
         */
        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Numbers for where a feature appears, numbered 1 to 8. They are read from the display_type
     * JSON field and written into Parcels.
     */
    public enum DisplayType implements EnumConverter<DisplayType, Integer> {
        HOME_SCREEN(1),
        MENU_ITEM(2),
        TOP_BANNER(3),
        BOTTOM_BANNER(4),
        TOP_CONTENT(5),
        BOTTOM_CONTENT(6),
        INLINE_BY_DATE(7),
        INLINE_BY_POSITION(8);
        private static ReverseEnumMap<DisplayType, Integer> REVERSEMAP =
                new ReverseEnumMap<>(DisplayType.class);

        public static DisplayType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        DisplayType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Numbers identifying each feature kind, read from the feature_type JSON field. The sequence
     * skips 23 and 27. Each constant needs a case in instantiateFeature, or it falls through to
     * UnknownFeature.
     */
    public enum FeatureType implements EnumConverter<FeatureType, Integer> {
        SCROLLING_CONTAINER(1),
        BUTTON_CONTAINER(2),
        AUDIO_PLAYER(3),
        BANNER_AD(4),
        RSS_FEED(5),
        XML_FEED(6),
        WEB_LINK(7),
        SPORTS_TICKER(8),
        TIME_FEED(9),
        FACEBOOK_POSTS(10),
        TWITTER_POSTS(11),
        INSTAGRAM(12),
        SOUNDCLOUD(13),
        ALARM(14),
        CALL_PHONE_NUMBER(15),
        SEND_EMAIL(16),
        SMS_PHONE_NUMBER(17),
        RECORD_AUDIO(18),
        QUIT(19),
        RECENTLY_PLAYED(20),
        APP_SETTINGS(21),
        RECORD_MEDIA(22),
        STATIC_IMAGE(24),
        REGISTRATION(25),
        SLEEP_TIMER(26),
        LOCATION_DIRECTORY(28);
        private static ReverseEnumMap<FeatureType, Integer> REVERSEMAP =
                new ReverseEnumMap<>(FeatureType.class);

        public static FeatureType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        FeatureType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Gson deserializer that turns one JSON object into a Feature. getType tells the registering
     * code which type it handles.
     */
    public static class FeatureDeserializer implements GsonCustomDeserializer<Feature> {
        @Override
        public Type getType() {
            return Feature.class;
        }

        @Override
        public Feature deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {
            // getAsJsonObject makes Gson throw IllegalStateException when the record is not a JSON
            // object.
            JsonObject object = json.getAsJsonObject();
            // These six fields are required. A missing one raises JsonParseException through
            // requireElement before any feature is built.
            int id = requireElement(object, "feature_id").getAsInt();
            String name = requireElement(object, "name").getAsString();
            FeatureType featureType =
                    FeatureType.getForValue(requireElement(object, "feature_type").getAsInt());
            DisplayType displayType =
                    DisplayType.getForValue(requireElement(object, "display_type").getAsInt());
            int order = requireElement(object, "display_order").getAsInt();
            DetailDisplayType detailDisplayType = DetailDisplayType.getForValue(
                    requireElement(object, "detail_display_type").getAsInt());

            JsonElement element = object.get("image");
            // A missing image member and an explicit JSON null both give a null image.
            String image = element == null || element.isJsonNull() ? null : element.getAsString();

            element = object.get("deep_links");
            List<String> deepLinks;
            // A missing, null or non-array deep_links falls back to a one-element list of the id.
            // A record with feature_id 7 and no deep_links therefore gets ["7"]. That list is
            // immutable.
            if (element == null || element.isJsonNull() || !element.isJsonArray()) {
                deepLinks = Collections.singletonList(String.valueOf(id));
            } else {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson can
                // build a List of String.
                deepLinks = context.deserialize(element,
                        new TypeToken<ArrayList<String>>() {
                        }.getType());
            }

            element = object.get("user_level");
            String userLevel =
                    element == null || element.isJsonNull() ? null : element.getAsString();

            element = object.get("parent_id");
            // A missing or null parent_id becomes 0.
            int parent = element == null || element.isJsonNull() ? 0 : element.getAsInt();

            element = object.get("settings");
            // Any settings value that is not a JSON object, including null, becomes an empty
            // object.
            JsonObject settings =
                    element != null && element.isJsonObject() ? element.getAsJsonObject() :
                            new JsonObject();
            return instantiateFeature(id, name, featureType, displayType, image, deepLinks,
                    userLevel, order, detailDisplayType, parent, settings);
        }

        /**
         * Fails only when the member is absent. A member holding JSON null is returned as a
         * JsonNull, and the caller's conversion then decides what happens.
         */
        private static JsonElement requireElement(JsonObject object, String memberName)
                throws JsonParseException {
            JsonElement element = object.get(memberName);
            if (element == null) {
                throw new JsonParseException("Missing " + memberName + " field in Feature");
            }
            return element;
        }
    }
}
