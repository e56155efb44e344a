/*
 * Holds one played track: artist, title, play time, optional image and info links, and the stream
 * it came from. It travels between components as a Parcelable, is stored as a compact JSON object
 * whose keys the JSON constructor and toJson share, and can be parsed from a raw metadata string
 * split on a delimiter. Equality and hashing use only artist and title, while the natural ordering
 * is by play time, newest first.
 */
package com.quavaren.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Song implements Parcelable, Comparable<Song> {
    private final String _artistName;
    private final String _title;
    private final Date _playedAt;
    private String _imageLink;
    private String _infoLink;
    private final int _streamId;
    private final String _streamName;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other misassigns every later field.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Song> CREATOR
        = new Parcelable.Creator<Song>() {
        public Song createFromParcel(Parcel in) {
            return new Song(in.readString(), in.readString(), new Date(in.readLong()), in.readString(),
                in.readInt(), in.readString(), in.readString());
        }

        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    @SuppressWarnings("WeakerAccess")
    public static Song createFromMetadata(String metadata, int streamId, String streamName, String delimiter, boolean artistFirst) {
        if (TextUtils.isEmpty(metadata)) {
            return null;
        }

        if (!TextUtils.isEmpty(delimiter)) {
            final String[] parts = metadata.split(delimiter, 2);
            if (parts.length > 1) {
                if (artistFirst) {
                    return new Song(parts[0].trim(), parts[1].trim(), streamId, streamName);
                } else {
                    return new Song(parts[1].trim(), parts[0].trim(), streamId, streamName);
                }
            }
        }
        // No delimiter or delimiter not found
        return new Song("", metadata.trim(), streamId, streamName);
    }

    public Song(String artist, String title, int streamId, String streamName) {
        // Both short constructors stamp the song with the current time and leave the info link
        // null.
        this(artist, title, new Date(), (String)null, streamId, streamName, null);
    }

    public Song(String artist, String title, String imageLink, int streamId, String streamName) {
        this(artist, title, new Date(), imageLink, streamId, streamName, null);
    }

    public Song(String artist, String title, Date playedAt, String imageLink, int streamId, String streamName, String infoLink) {
        _artistName = artist;
        _title = title;
        _playedAt = playedAt;
        _imageLink = imageLink;
        _infoLink = infoLink;
        _streamId = streamId;
        _streamName = streamName;
    }

    public Song(JSONObject json) throws JSONException {
        // Keys t and p are required and throw JSONException when absent. A missing a or s is a
        // null artist or title (toJson leaves out null values), and a missing d becomes stream 0.
        this(json.optString("a", null), //Artist
             json.optString("s", null), //Song
             new Date(json.getLong("t")), //Time played
             json.has("i") ? json.getString("i") : null, //Icon (optional)
             json.optInt("d", 0), // Stream ID (optional)
             json.getString("p"), //Stream Name (Program)
             json.has("l") ? json.getString("l") : null // Info Link
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_artistName);
        out.writeString(_title);
        out.writeLong(_playedAt.getTime());
        out.writeString(_imageLink); // may be null
        out.writeInt(_streamId);
        out.writeString(_streamName);
        out.writeString(_infoLink);
    }

    public String getArtistName() {
        return _artistName;
    }

    public String getTitle() {
        return _title;
    }

    public Date getPlayedAt() {
        return _playedAt;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public void setImageLink(String imageLink) {
        _imageLink = imageLink;
    }

    public String getInfoLink() {
        return _infoLink;
    }

    public void setInfoLink(String infoLink) {
        _infoLink = infoLink;
    }

    public String getStreamName() {
        return _streamName;
    }

    @SuppressWarnings("unused")
    public String getByLine(Locale locale, @NonNull String byLineFormat) {
        if (!TextUtils.isEmpty(_artistName)) {
            if (!TextUtils.isEmpty(_title)) {
                return String.format(locale, byLineFormat, _title, _artistName);
            } else {
                return _artistName;
            }
        } else {
            return _title;
        }
    }

    public String getByLine() {
        return getByLine(Locale.getDefault(), "%1$s by %2$s");
    }

    public JSONObject toJson() throws JSONException {
        // Always writes t, d and p, which the JSON constructor reads. JSONObject.put drops a and s
        // when they are null, and i and l are left out when empty; the constructor reads all four
        // back as null.
        final JSONObject retval = new JSONObject()
            .put("a", _artistName)
            .put("s", _title)
            .put("t", _playedAt.getTime())
            .put("d", _streamId)
            .put("p", _streamName);
        if (!TextUtils.isEmpty(_imageLink)) {
            retval.put("i", _imageLink);
        }
        if (!TextUtils.isEmpty(_infoLink)) {
            retval.put("l", _infoLink);
        }
        return retval;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (getClass() != other.getClass())
            return false;
        final Song otherSong = (Song)other;
        if (_artistName == null) {
            if (otherSong._artistName != null)
                return false;
        } else if (!_artistName.equals(otherSong._artistName))
            return false;
        if (_title == null) {
            if (otherSong._title != null)
                return false;
        } else if (!_title.equals(otherSong._title))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_artistName == null) ? 0 : _artistName.hashCode());
        result = prime * result + ((_title == null) ? 0 : _title.hashCode());
        return result;
    }

    @Override
    public int compareTo(@NonNull Song another) {
        // Negated so that sorting puts the most recent play first.
        return -_playedAt.compareTo(another._playedAt);
    }

    @Override
    public String toString() {
        return _artistName + ": " + _title;
    }
}
