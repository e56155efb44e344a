package com.quavaren.wallaby.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one media entry from a nested JSON object into a date, links, a caption and user details,
 * and orders entries newest first.
 */
public class InstagramItem implements Comparable<InstagramItem> {

    private String _id;
    private Date _date;
    private String _link;
    private String _imageLink;
    private String _caption;
    private boolean _isVideo;
    private String _userName;
    private String _userImageLink;

    public InstagramItem(JSONObject jsonObject) throws JSONException {
        _id = jsonObject.getString("id");
        try {
            // created_time is a string of seconds since the epoch; multiplying by 1000 gives
            // milliseconds, so "1404104943" becomes 1404104943000. A non-numeric value is rethrown
            // as JSONException so callers handle one failure type.
            _date = new Date(Long.parseLong(jsonObject.getString("created_time")) * 1000);
        } catch (NumberFormatException nfe) {
            throw new JSONException("Invalid creation time value: " + nfe.getMessage());
        }
        _link = jsonObject.getString("link");
        _imageLink = jsonObject.getJSONObject("images").getJSONObject("standard_resolution")
                .getString("url");
        // A missing or non-object caption makes getJSONObject throw, which rejects the whole
        // entry.
        _caption = jsonObject.getJSONObject("caption").getString("text");
        _isVideo = "video".equals(jsonObject.getString("type"));
        JSONObject userObject = jsonObject.getJSONObject("user");
        _userName = userObject.getString("username");
        _userImageLink = userObject.getString("profile_picture");
    }

    public Date getDate() {
        return _date;
    }

    public String getLink() {
        return _link;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getCaption() {
        return _caption;
    }

    public String getUserName() {
        return _userName;
    }

    public String getUserImageLink() {
        return _userImageLink;
    }

    @Override
    public int compareTo(InstagramItem another) {
        // The arguments are reversed so the later date comes first.
        return another._date.compareTo(_date);
    }
}
