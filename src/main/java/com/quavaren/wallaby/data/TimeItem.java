/*
 * Represents a dated, shareable item that is either built directly or read from a compact org.json
 * object, and toJson writes it back in the same short-key form. Only id is required; the text keys
 * t, s, c, i and l, and the millisecond timestamps dt and dp, are optional and become null when
 * absent. Items sort by start time and then by title, and the title serves as both the short and
 * the full share message.
 */
package com.quavaren.wallaby.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeItem implements Shareable, Comparable<TimeItem> {
    private final String _id;
    private final String _title;
    private final String _subtitle;
    private final String _content;
    private final String _imageLink;
    private final String _link;
    private final Date _startTime;
    private Date _stopTime;

    public TimeItem(String id, String title, String subtitle, String content, String imageLink, String link, Date startTime, Date stopTime) {
        _id = id;
        _title = title;
        _subtitle = subtitle;
        _content = content;
        _imageLink = imageLink;
        _link = link;
        _startTime = startTime;
        _stopTime = stopTime;
    }


    /**
     * Throws JSONException when id is missing, while each optional text key falls back to null
     * instead.
     */
    public TimeItem(JSONObject json) throws JSONException {
        _id = json.getString("id");
        _title = json.optString("t", null);
        _subtitle = json.optString("s", null);
        _content = json.optString("c", null);
        _imageLink = json.optString("i", null);
        _link = json.optString("l", null);

        // dt and dp hold epoch milliseconds; a stored 0 becomes a Date at the epoch, not null, and
        // only a missing key gives a null Date.
        _startTime = json.has("dt") ? new Date(json.getLong("dt")) : null;
        _stopTime = json.has("dp") ? new Date(json.getLong("dp")) : null;
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("id", _id);
            // putOpt skips null values, so absent fields stay absent in the output and reading it
            // back through the JSON constructor restores them as null.
            result.putOpt("t", _title);
            result.putOpt("s", _subtitle);
            result.putOpt("c", _content);
            result.putOpt("i", _imageLink);
            result.putOpt("l", _link);

            if(_startTime != null) {
                result.put("dt", _startTime.getTime());
            }

            if(_stopTime != null) {
                result.put("dp", _stopTime.getTime());
            }
        }
        catch (JSONException e) {
            // On any put failure the caller receives null rather than a partially filled object.
            result = null;
        }

        return result;
    }

    @Override
    public int compareTo(TimeItem timeItem) {
        // Example: two items with the same nonzero start time titled "B" and "A" fall through to
        // the title comparison, which gives a positive result and places "A" first.
        int result = _startTime.compareTo(timeItem._startTime);

        // if start times are equal and are valid, use title to order
        // if invalid start time, sort by original order
        if(result == 0 && _startTime.getTime() != 0 && _title != null && timeItem._title != null) {
            result = _title.compareTo(timeItem._title);
        }

        return result;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getImageLink() {
        return _imageLink;
    }

    @Override
    public String getLink() {
        return _link;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public Date getStopTime() {
        return _stopTime;
    }

    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public String getShortMessage() {
        return _title;
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }
}
