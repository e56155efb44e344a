/*
 * Holds the auto-mode menu settings and passes them between Android components as a Parcel. The
 * settings are a stream menu flag and name, a podcast mode and name, and a tree of podcast menu
 * items. There are no setters, so the fields are assigned only in CREATOR. An instance from the
 * public constructor therefore reads as streams off and podcasts hidden. The nested
 * PodcastMenuItem uses the same null-or-count list encoding, recursively, and equals and hashCode
 * cover every field, including the whole item tree.
 */
package com.quavaren.wallaby.auto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AutoSettings implements Parcelable {

    /**
     * These are the values recognised for _showPodcastsMode; any other value, null included, hides
     * podcasts.
     */
    private static final String AUTOMATIC_MODE = "automatic";
    private static final String CUSTOM_MODE = "custom";

    private boolean _showStreams;
    private String _streamMenuName;
    private String _showPodcastsMode;
    private String _podcastMenuName;
    private List<PodcastMenuItem> _podcastMenuItems;

    public AutoSettings() {
    }

    public boolean showStreams() {
        return _showStreams;
    }

    public String getStreamMenuName() {
        return _streamMenuName;
    }

    public boolean showPodcasts() {
        // Automatic mode shows podcasts whatever the item list holds. Custom mode shows them only
        // when an item list was supplied, so "custom" with a null list gives false while "custom"
        // with an empty list gives true.
        return AUTOMATIC_MODE.equals(_showPodcastsMode)
            || CUSTOM_MODE.equals(_showPodcastsMode) && _podcastMenuItems != null;
    }

    public String getPodcastMenuName() {
        return _podcastMenuName;
    }

    public boolean isCustomPodcastMode() {
        return CUSTOM_MODE.equals(_showPodcastsMode);
    }

    public List<PodcastMenuItem> getPodcastMenuItems() {
        return _podcastMenuItems;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as an int, 1 or 0, and the reader turns it back by comparing it with
        // 1.
        dest.writeInt(_showStreams ? 1 : 0);
        dest.writeString(_streamMenuName);
        dest.writeString(_showPodcastsMode);
        dest.writeString(_podcastMenuName);

        // Writing -1 for a null list lets the reader tell null from empty. The count written here
        // is separate from the count that writeTypedList records for itself.
        if (_podcastMenuItems == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(_podcastMenuItems.size());
            dest.writeTypedList(_podcastMenuItems);
        }
    }

    /**
     * Reads fields back in exactly the order writeToParcel wrote them, so any change to one side
     * must be mirrored in the other.
     */
    public static final Creator<AutoSettings> CREATOR = new Creator<AutoSettings>() {
        @Override
        public AutoSettings createFromParcel(Parcel source) {
            AutoSettings autoSettings = new AutoSettings();
            autoSettings._showStreams = source.readInt() == 1;
            autoSettings._streamMenuName = source.readString();
            autoSettings._showPodcastsMode = source.readString();
            autoSettings._podcastMenuName = source.readString();

            // A negative count leaves _podcastMenuItems null. A count of zero or more creates a
            // list sized to it, which readTypedList then fills from the data that follows.
            final int numPodcastMenuItems = source.readInt();

            if (numPodcastMenuItems >= 0) {
                autoSettings._podcastMenuItems = new ArrayList<>(numPodcastMenuItems);
                source.readTypedList(autoSettings._podcastMenuItems, PodcastMenuItem.CREATOR);
            }

            return autoSettings;
        }

        @Override
        public AutoSettings[] newArray(int size) {
            return new AutoSettings[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AutoSettings that = (AutoSettings) o;

        return _showStreams == that._showStreams
                && (_streamMenuName != null ? _streamMenuName.equals(that._streamMenuName)
                        : that._streamMenuName == null)
                && (_showPodcastsMode != null ? _showPodcastsMode.equals(that._showPodcastsMode)
                        : that._showPodcastsMode == null)
                && (_podcastMenuName != null ? _podcastMenuName.equals(that._podcastMenuName)
                        : that._podcastMenuName == null)
                && (_podcastMenuItems != null ? _podcastMenuItems.equals(that._podcastMenuItems)
                        : that._podcastMenuItems == null);
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination over the same fields equals compares, with a
        // null field adding 0, so equal objects get equal hashes.
        int result = _showStreams ? 1 : 0;
        result = 31 * result + (_streamMenuName != null ? _streamMenuName.hashCode() : 0);
        result = 31 * result + (_showPodcastsMode != null ? _showPodcastsMode.hashCode() : 0);
        result = 31 * result + (_podcastMenuName != null ? _podcastMenuName.hashCode() : 0);
        result = 31 * result + (_podcastMenuItems != null ? _podcastMenuItems.hashCode() : 0);
        return result;
    }

    /**
     * One node of the podcast menu tree: either a podcast identified by a feature id, or a submenu
     * whose children sit in _podcastMenuItems.
     */
    public static class PodcastMenuItem implements Parcelable {

        private static final String MENU_TYPE = "menu";

        private String _type;
        private int _featureId;
        private String _name;
        private List<PodcastMenuItem> _podcastMenuItems;

        public PodcastMenuItem() {
        }

        public boolean isPodcast() {
            // Any type other than "menu", null included, counts as a podcast.
            return !MENU_TYPE.equals(_type);
        }

        public int getFeatureId() {
            return _featureId;
        }

        public String getName() {
            return _name;
        }

        public List<PodcastMenuItem> getPodcastMenuItems() {
            return _podcastMenuItems;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Uses the same layout as the outer class: type, id and name, then -1 or a count
            // followed by the children. Reading recurses through CREATOR for each child.
            dest.writeString(_type);
            dest.writeInt(_featureId);
            dest.writeString(_name);

            if (_podcastMenuItems == null) {
                dest.writeInt(-1);
            } else {
                dest.writeInt(_podcastMenuItems.size());
                dest.writeTypedList(_podcastMenuItems);
            }
        }

        public static final Creator<PodcastMenuItem> CREATOR = new Creator<PodcastMenuItem>() {
            @Override
            public PodcastMenuItem createFromParcel(Parcel source) {
                PodcastMenuItem podcastMenuItem = new PodcastMenuItem();

                podcastMenuItem._type = source.readString();
                podcastMenuItem._featureId = source.readInt();
                podcastMenuItem._name = source.readString();

                final int numPodcastMenuItems = source.readInt();

                if (numPodcastMenuItems >= 0) {
                    podcastMenuItem._podcastMenuItems = new ArrayList<>(numPodcastMenuItems);
                    source.readTypedList(podcastMenuItem._podcastMenuItems, PodcastMenuItem.CREATOR);
                }

                return podcastMenuItem;
            }

            @Override
            public PodcastMenuItem[] newArray(int size) {
                return new PodcastMenuItem[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PodcastMenuItem that = (PodcastMenuItem) o;

            // Equality descends into the child list, so two submenus match only if their whole
            // subtrees match.
            return _featureId == that._featureId
                    && (_type != null ? _type.equals(that._type) : that._type == null)
                    && (_name != null ? _name.equals(that._name) : that._name == null)
                    && (_podcastMenuItems != null ? _podcastMenuItems.equals(that._podcastMenuItems)
                            : that._podcastMenuItems == null);
        }

        @Override
        public int hashCode() {
            int result = _type != null ? _type.hashCode() : 0;
            result = 31 * result + _featureId;
            result = 31 * result + (_name != null ? _name.hashCode() : 0);
            result = 31 * result + (_podcastMenuItems != null ? _podcastMenuItems.hashCode() : 0);
            return result;
        }
    }
}
