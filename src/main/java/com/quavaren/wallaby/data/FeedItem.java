/*
 * Holds one feed entry's text fields and links, and parses its date string once at construction
 * into a Date that drives ordering and display. An instance is built from explicit values, from a
 * compact JSON object whose short keys toJson writes back, or from a Parcel written by
 * writeToParcel. The raw date string and its optional pattern are stored and carried through JSON
 * and Parcel, so every path reparses them the same way. A Date of time 0 marks an absent or
 * unparseable date, and compareTo and getDateString both check for it.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem implements Parcelable, Shareable, Comparable<FeedItem>{

    private final static String TAG = FeedItem.class.getSimpleName();

    /**
     * Fallback patterns, tried in this order after any per-item pattern; SimpleDateFormat
     * instances are not thread-safe, so parseDateString uses them only while holding this array's
     * lock.
     */
    protected static final SimpleDateFormat[] DATE_INPUT_FORMATS = new SimpleDateFormat[] {
            // "Mon, 30 Jun 2014 05:09:03 EDT",
            // "Monday, 30-Jun-14 05:09:03 EDT"
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US),
            new SimpleDateFormat("MM/dd/yyyy", Locale.US)
    };

    public static final SimpleDateFormat DATE_OUTPUT_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a", Locale.US);

    protected final String _id;
    protected final String _title;
    protected final String _link;
    /**
     * Optional SimpleDateFormat pattern supplied with the item; when non-null it is tried before
     * the defaults.
     */
    protected final String _dateFormat;
    /**
     * Kept alongside _date so the item can be re-serialized and its original text shown when
     * parsing fails.
     */
    protected final String _rawDateString;
    /**
     * Never null: parseDateString returns a Date on every path, with time 0 when no date could be
     * read.
     */
    protected final Date _date;
    protected final String _author;
    protected final String _subtitle;
    protected final String _content;
    protected final String _imageLink;
    protected final String _mediaLink;

    public FeedItem(String id,
                    String title,
                    String link,
                    String dateFormat,
                    String dateString,
                    String author,
                    String subtitle,
                    String content,
                    String imageLink) {
        // With a null media link, getLink and getMediaLink both resolve to the page link.
        this(id, title, link, dateFormat, dateString, author, subtitle, content, imageLink, null);
    }

    public FeedItem(String id,
                    String title,
                    String link,
                    String dateFormat,
                    String dateString,
                    String author,
                    String subtitle,
                    String content,
                    String imageLink,
                    String mediaLink) {
        _id = id;
        _title = title;
        _link = link;
        _dateFormat = dateFormat;
        _rawDateString = dateString;
        _date = parseDateString(dateString, dateFormat);
        _author = author;
        _subtitle = subtitle;
        _content = content;
        _imageLink = imageLink;
        _mediaLink = mediaLink;
    }

    /**
     * "id" is required, and getString throws JSONException when it is absent; every other key is
     * optional and becomes null when missing. The keys match those written by toJson.
     */
    public FeedItem(JSONObject json) throws JSONException {
        _id = json.getString("id");
        _title = json.optString("t", null);
        _link = json.optString("l", null);
        _dateFormat = json.optString("df", null);
        _rawDateString = json.optString("d", null);
        _date = parseDateString(_rawDateString, _dateFormat);
        _author = json.optString("a", null);
        _subtitle = json.optString("s", null);
        _content = json.optString("c", null);
        _imageLink = json.optString("i", null);
        _mediaLink = json.optString("m", null);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the Date is not parcelled but
     * rebuilt from the raw string and pattern.
     */
    protected FeedItem(Parcel in) {
        _id = in.readString();
        _title = in.readString();
        _link = in.readString();
        _dateFormat = in.readString();
        _rawDateString = in.readString();
        _date = parseDateString(_rawDateString, _dateFormat);
        _author = in.readString();
        _subtitle = in.readString();
        _content = in.readString();
        _imageLink = in.readString();
        _mediaLink = in.readString();
    }

    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {

        @Override
        public FeedItem createFromParcel(Parcel source) {
            return new FeedItem(source);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_id);
        out.writeString(_title);
        out.writeString(_link);
        out.writeString(_dateFormat);
        out.writeString(_rawDateString);
        out.writeString(_author);
        out.writeString(_subtitle);
        out.writeString(_content);
        out.writeString(_imageLink);
        out.writeString(_mediaLink);
    }

    @Override
    public int compareTo(FeedItem another) {
        // The arguments are reversed so later dates sort first: an item dated 2014 compared with
        // one dated 2013 gives a negative result and comes before it.
        int retval = another._date.compareTo(_date);
        // Items with no date (time 0) keep a result of 0 rather than a title order, and a null
        // title on either side also leaves them equal.
        if (retval == 0 && _date.getTime() != 0 && _title != null && another._title != null) {
            // If the dates are equal, compare titles as long as the date is not zero
            retval = _title.compareTo(another._title);
        }
        return retval;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    @Override
    public String getLink() {
        // Falls back to the media link when the page link is null or empty; getMediaLink does the
        // reverse.
        return TextUtils.isEmpty(_link) ? _mediaLink : _link;
    }

    public Date getDate() {
        return _date;
    }

    /**
     * Returns the date of this item formatted with specified format
     * returns rawDate if date is empty (time is 0)
     * @param dateFormat Format to use
     * @return  Formatted date
     */
    public String getDateString(SimpleDateFormat dateFormat) {
        return _date.getTime() == 0 ? _rawDateString : dateFormat.format(_date);
    }

    public String getAuthor() {
        return _author;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getContent() {
        return _content;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getMediaLink() {
        return TextUtils.isEmpty(_mediaLink) ? _link : _mediaLink;
    }

    public boolean hasMediaLink() {
        return !TextUtils.isEmpty(_mediaLink);
    }

    /**
     * Writes the same short keys the JSON constructor reads, and putOpt omits null fields, so a
     * round trip restores them as null. Returns null instead of throwing if a put fails.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", _id);
            json.putOpt("t", _title);
            json.putOpt("l", _link);
            json.putOpt("df", _dateFormat);
            json.putOpt("d", _rawDateString);
            json.putOpt("a", _author);
            json.putOpt("s", _subtitle);
            json.putOpt("c", _content);
            json.putOpt("i", _imageLink);
            json.putOpt("m", _mediaLink);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }


    /**
     * The Shareable methods give no subject and use the title as both the short and the full
     * message.
     */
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

    /**
     * Builds the list of patterns to try, with the item's own pattern at index 0 followed by the
     * defaults. An invalid pattern returns Date(0) at once without trying the defaults. Null or
     * empty input also yields Date(0), as does any parse failure, which is logged rather than
     * thrown.
     */
    protected static Date parseDateString(String dateString, String dateFormat) {
        SimpleDateFormat[] dateFormats;
        if (dateFormat != null) {
            dateFormats = new SimpleDateFormat[DATE_INPUT_FORMATS.length + 1];
            try {
                dateFormats[0] = new SimpleDateFormat(dateFormat, Locale.US);
            } catch (IllegalArgumentException exception) {
                Log.d(TAG, "IllegalArgumentException while parsing date: " + exception.getMessage(), exception);
                return new Date(0L);
            }
            System.arraycopy(DATE_INPUT_FORMATS, 0, dateFormats, 1, DATE_INPUT_FORMATS.length);
        } else {
            dateFormats = DATE_INPUT_FORMATS;
        }
        Date date = new Date(0L);
        if (!TextUtils.isEmpty(dateString)) {
            try {
                // A trailing "Z" is replaced with an explicit "+00:00" offset before parsing.
                synchronized (DATE_INPUT_FORMATS) {
                    date = parseDate(dateString.endsWith("Z") ?
                            dateString.substring(0, dateString.length() - 1) + "+00:00" : dateString, dateFormats);
                }
            } catch (ParseException exception) {
                Log.d(TAG, "DateParseException with input: " + dateString, exception);
            } catch (IllegalArgumentException exception) {
                Log.d(TAG, "IllegalArgumentException while parsing date: " + exception.getMessage(), exception);
            }
        }
        return date;
    }

    /**
     * Returns the first successful parse in array order. If every pattern fails, the last
     * ParseException is rethrown, and an empty array yields Date(0).
     * SimpleDateFormat.parse(String) can succeed on a prefix of the input, so an earlier pattern
     * that matches the start of the text wins.
     */
    protected static Date parseDate(String input, SimpleDateFormat[] formats) throws ParseException {
        Date date;
        ParseException lastException = null;
        for (SimpleDateFormat format : formats) {
            try {
                date = format.parse(input);
                return date;
            } catch (ParseException exception) {
                lastException = exception;
            }
        }
        if (lastException != null) {
            throw lastException;
        }
        date = new Date(0L);
        return date;
    }
}
