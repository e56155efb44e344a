/*
 * Describes an alarm sound as an immutable id, name, link and stream flag. It can be built from
 * fields, from a compact JSON object or from a Gson settings object, and written back out as JSON
 * or as a Parcel. Lists of these sort by name, while equality and hashing use only id and
 * isStream.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmAudio implements Parcelable, Comparable<AlarmAudio> {

    public final int id;
    public final String name;
    public final String link;
    public final boolean isStream;

    public AlarmAudio(int id, String name, String link, boolean isStream) {
        this.id = id;
        this.name = name;
        this.link = link;
        this.isStream = isStream;
    }

    /**
     * Reads the same short keys that toJson writes; a missing key or a value of the wrong type
     * makes the getters throw JSONException.
     */
    public AlarmAudio(JSONObject json) throws JSONException {
        this(json.getInt("i"), json.getString("n"), json.getString("l"), json.getBoolean("s"));
    }

    /**
     * The settings object carries no stream flag, so audio built this way is always non-stream.
     */
    public AlarmAudio(JsonObject settings) {
        this(Feature.getSettingInt("id", settings),
                Feature.getSettingString("name", settings),
                Feature.getSettingString("source", settings),
                false);
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private AlarmAudio(Parcel in) {
        id = in.readInt();
        name = in.readString();
        link = in.readString();
        isStream = in.readInt() != 0;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject retval = new JSONObject();
        retval.put("i", id);
        retval.put("n", name);
        retval.put("l", link);
        retval.put("s", isStream);
        return retval;
    }

    @Override
    public int compareTo(AlarmAudio another) {
        // Null names sort before non-null ones, and two nulls tie. Otherwise names compare
        // ignoring case, so "alpha" comes before "Beta".
        return name == null ? (another.name == null ? 0 : -1) :
                (another.name == null ? 1 : name.compareToIgnoreCase(another.name));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(link);
        dest.writeInt(isStream ? 1 : 0);
    }

    public static final Parcelable.Creator<AlarmAudio> CREATOR
            = new Parcelable.Creator<AlarmAudio>() {

        @Override
        public AlarmAudio[] newArray(int size) {
            return new AlarmAudio[size];
        }

        @Override
        public AlarmAudio createFromParcel(Parcel source) {
            return new AlarmAudio(source);
        }
    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With id 5 and isStream true: 31*1+5 = 36, then 31*36+1231 = 2347. The numbers 1231 and
        // 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + id;
        result = prime * result + (isStream ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AlarmAudio other = (AlarmAudio) obj;
        // Name and link play no part here, so two entries with the same id and stream flag are
        // equal even when their names differ.
        if (id != other.id)
            return false;
        return isStream == other.isStream;
    }
}
