/*
 * Describes one panel tied to a Feature, shown either as inline web content or as an image with a
 * link, together with whether it opens externally and its index. Each public constructor sets only
 * the fields of its kind and leaves the others null. The Parcel constructor reads fields in the
 * order writeToParcel writes them.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavaren.wallaby.feature.Feature;

public class FeedPanel implements Parcelable {

    private final Feature _feature;
    private final String _webContent;
    private final String _imageUrl;
    private final String _linkUrl;
    private final boolean _openExternal;
    private final int _panelIndex;

    /**
     * Web-content panel: the image and link URLs stay null.
     */
    public FeedPanel(Feature feature, String webContent, boolean openExternal, int panelIndex) {
        _feature = feature;
        _webContent = webContent;
        _linkUrl = null;
        _imageUrl = null;
        _openExternal = openExternal;
        _panelIndex = panelIndex;
    }

    /**
     * Image panel: the web content stays null, so callers can tell the two kinds apart by which
     * getter returns non-null.
     */
    public FeedPanel(Feature feature, String imageUrl, String linkUrl, boolean openExternal,
                     int panelIndex) {
        _feature = feature;
        _webContent = null;
        _imageUrl = imageUrl;
        _linkUrl = linkUrl;
        _openExternal = openExternal;
        _panelIndex = panelIndex;
    }

    private FeedPanel(Parcel in) {
        // The app class loader is passed so that app Feature subclasses resolve; a null loader
        // would use the framework loader.
        _feature = in.readParcelable(Feature.class.getClassLoader());
        _webContent = in.readString();
        _imageUrl = in.readString();
        _linkUrl = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
        _openExternal = in.readByte() == 1;
        _panelIndex = in.readInt();
    }

    public static final Creator<FeedPanel> CREATOR = new Creator<FeedPanel>() {

        @Override
        public FeedPanel createFromParcel(Parcel source) {
            return new FeedPanel(source);
        }

        @Override
        public FeedPanel[] newArray(int size) {
            return new FeedPanel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Feature must stay first, since the Parcel constructor reads it before the strings.
        dest.writeParcelable(_feature, flags);
        dest.writeString(_webContent);
        dest.writeString(_imageUrl);
        dest.writeString(_linkUrl);
        dest.writeByte((byte) (_openExternal ? 1 : 0));
        dest.writeInt(_panelIndex);
    }

    public Feature getFeature() {
        return _feature;
    }

    public String getWebContent() {
        return _webContent;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public String getLinkUrl() {
        return _linkUrl;
    }

    public boolean isOpenExternal() {
        return _openExternal;
    }

    public int getPanelIndex() {
        return _panelIndex;
    }
}
