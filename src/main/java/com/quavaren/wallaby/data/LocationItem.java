/*
 * Holds a place's descriptive fields and coordinates, plus a distance to the user that setDistance
 * fills in after construction and compareTo uses to sort nearest first. The distance is the only
 * mutable field and is parcelled with the rest, so a sorted list keeps its distances across a
 * Parcel round trip.
 */
package com.quavaren.wallaby.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class LocationItem implements Parcelable, Comparable<LocationItem> {

    private final String _id;
    private final String _name;
    private final String _link;
    private final String _subtitle;
    private final String _description;
    private final String _address;
    private final String _phone;
    private final LatLng _location;
    private final String _imageLink;
    /**
     * Metres from the last user location passed to setDistance; it is 0 until then, so items that
     * were never measured compare equal.
     */
    private float _distance;

    public LocationItem(String id, String name, String link, String subtitle, String description,
                        String address, String phone, LatLng location, String imageLink) {
        _id = id;
        _name = name;
        _link = link;
        _subtitle = subtitle;
        _description = description;
        _address = address;
        _phone = phone;
        _location = location;
        _imageLink = imageLink;
    }

    private LocationItem(Parcel source) {
        _id = source.readString();
        _name = source.readString();
        _link = source.readString();
        _subtitle = source.readString();
        _description = source.readString();
        _address = source.readString();
        _phone = source.readString();
        _imageLink = source.readString();
        // A leading flag byte says whether coordinates follow, which allows a null location. Java
        // evaluates the two readDouble calls left to right, giving latitude and then longitude, as
        // they were written.
        if (source.readByte() == 1) {
            _location = new LatLng(source.readDouble(), source.readDouble());
        } else {
            _location = null;
        }
        _distance = source.readFloat();
    }

    public String getName() {
        return _name;
    }

    public String getLink() {
        return _link;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getDescription() {
        return _description;
    }

    public String getAddress() {
        return _address;
    }

    public String getPhone() {
        return _phone;
    }

    public LatLng getLocation() {
        return _location;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public float getDistance() {
        return _distance;
    }

    /**
     * A null user location leaves the previous distance unchanged. Location.distanceBetween writes
     * the distance in metres into the first element of the array.
     */
    public void setDistance(LatLng userLocation) {
        if (userLocation != null) {
            float[] distanceResult = new float[1];
            Location.distanceBetween(_location.latitude, _location.longitude, userLocation.latitude, userLocation.longitude, distanceResult);
            _distance = distanceResult[0];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_link);
        dest.writeString(_subtitle);
        dest.writeString(_description);
        dest.writeString(_address);
        dest.writeString(_phone);
        dest.writeString(_imageLink);
        // Writes flag 1 followed by two doubles, or flag 0 alone, matching what the Parcel
        // constructor reads.
        if (_location != null) {
            dest.writeByte((byte)1);
            dest.writeDouble(_location.latitude);
            dest.writeDouble(_location.longitude);
        } else {
            dest.writeByte((byte)0);
        }
        dest.writeFloat(_distance);
    }

    public static final Creator<LocationItem> CREATOR = new Creator<LocationItem>() {
        @Override
        public LocationItem createFromParcel(Parcel source) {
            return new LocationItem(source);
        }

        @Override
        public LocationItem[] newArray(int size) {
            return new LocationItem[size];
        }
    };

    @Override
    public int compareTo(LocationItem locationItem) {
        // Orders by ascending distance, so the nearest place comes first. It compares the values
        // directly rather than subtracting them, so a gap of 0.4 metres still orders the items
        // instead of truncating to 0.
        return _distance < locationItem._distance ? -1 : _distance > locationItem._distance ? 1 : 0;
    }
}
