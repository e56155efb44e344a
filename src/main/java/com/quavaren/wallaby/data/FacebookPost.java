/*
 * Turns one post object from a Facebook Graph API JSON response into a Java object. The
 * constructor pulls out the required id, author, type and creation time, falls back through
 * message, description and story for the text, and counts likes, comments and shares. It throws
 * JSONException when a required field is missing or the date will not parse. The source JSONObject
 * is kept, and story tags, comments, extra text fields and per-user like checks are read from it
 * on demand. Parcelling writes only that JSON text and rebuilds through the constructor, and the
 * natural order puts newer posts first.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook post parsed from its Graph API JSON.
 */
public class FacebookPost implements Parcelable, Comparable<FacebookPost> {
    /**
     * SimpleDateFormat is not thread-safe, and this single instance is shared by all posts and
     * comments, so every parse holds its lock. The pattern expects a numeric zone offset such as
     * +0000 after the seconds.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    private String _id;
    private String _userId;
    private String _userName;
    private String _message;
    private String _picture;
    private String _link;
    private String _type;
    private Date _date;
    private int _numLikes;
    private int _numComments;
    private int _numShares;
    /**
     * The parsed source, kept for the lazy getters and for writeToParcel, so every post carries
     * its full JSON.
     */
    private JSONObject _jsonObject;
    /**
     * Null until getComments first runs, then cached, including as an empty list when parsing
     * failed.
     */
    private List<Comment> _comments;

    /**
     * One tagged entity in the story text, located by character offset and length; type may be
     * empty, while the other keys are required and throw if absent.
     */
    public static class StoryTag {
        public final String id;
        public final String name;
        public final String type;
        public final int offset;
        public final int length;

        public StoryTag(JSONObject jsonObject) throws JSONException {
            id     = jsonObject.getString("id");
            name   = jsonObject.getString("name");
            type   = jsonObject.optString("type");
            offset = jsonObject.getInt("offset");
            length = jsonObject.getInt("length");
        }
    }

    public static class Comment {
        public final String id;
        public final String userId;
        public final String userName;
        public final String message;
        public final Date date;
        public final boolean canRemove;

        /**
         * Author id and name come from the nested from object, and canRemove defaults to false
         * when absent. A bad created_time is reported as a JSONException, so callers handle only
         * one exception type.
         */
        public Comment(JSONObject jsonObject) throws JSONException {
            id = jsonObject.getString("id");

            JSONObject from = jsonObject.getJSONObject("from");
            userId          = from.getString("id");
            userName        = from.getString("name");

            message         = jsonObject.getString("message");
            canRemove       = jsonObject.optBoolean("can_remove");

            try {
                synchronized (DATE_FORMAT) {
                    date = DATE_FORMAT.parse(jsonObject.getString("created_time"));
                }
            } catch (ParseException e) {
                // Can't recover
                throw new JSONException("Unable to parse created date.");
            }
        }
    }

    public FacebookPost(JSONObject jsonObject) throws JSONException {
        _jsonObject = jsonObject;

        _id = _jsonObject.getString("id");

        JSONObject from = _jsonObject.getJSONObject("from");
        _userId         = from.getString("id");
        _userName       = from.getString("name");

        // Handle missing message parts from older posts. At worst we want the story.
        if(_jsonObject.has("message")) {
            _message = _jsonObject.getString("message");
        } else if(_jsonObject.has("description")) {
            _message = _jsonObject.getString("description");
        } else {
            _message = _jsonObject.optString("story"); // May be blank literally
        }

        // optString gives an empty string, not null, when picture or link is missing, while type
        // is required and throws if absent.
        _picture = _jsonObject.optString("picture");
        _link    = _jsonObject.optString("link");
        _type    = _jsonObject.getString("type");

        try {
            synchronized (DATE_FORMAT) {
                _date = DATE_FORMAT.parse(_jsonObject.getString("created_time"));
            }
        } catch (ParseException e) {
            // Can't recover
            throw new JSONException("Unable to parse created date.");
        }

        // Likes and comments are counted from the length of the data arrays present in this JSON,
        // so they reflect only the entries included in the response; shares come from an explicit
        // count. A post with 3 entries in likes.data reports 3 likes.
        if(_jsonObject.has("likes")) {
            JSONObject likes = _jsonObject.getJSONObject("likes");
            _numLikes = likes.getJSONArray("data").length();
        } else {
            _numLikes = 0;
        }

        if(_jsonObject.has("comments")) {
            JSONObject comments = _jsonObject.getJSONObject("comments");
            _numComments = comments.getJSONArray("data").length();
        } else {
            _numComments = 0;
        }

        if(_jsonObject.has("shares")) {
            JSONObject shares = _jsonObject.getJSONObject("shares");
            _numShares = shares.getInt("count");
        } else {
            _numShares = 0;
        }
    }

    public String getId() {
        return _id;
    }

    public String getUserId() {
        return _userId;
    }

    public String getUserName() {
        return _userName;
    }

    /**
     * Note: message may not always be included. In these cases, the description is used, and
     * failing that {@link #getStory()}.
     */
    public String getMessage() {
        return _message;
    }

    public String getPicture() {
        return _picture;
    }

    public String getLink() {
        return _link;
    }

    public Date getDate() {
        return _date;
    }

    public int getNumLikes() {
        return _numLikes;
    }

    public int getNumComments() {
        return _numComments;
    }

    public int getNumShares() {
        return _numShares;
    }

    /**
     * @return Shared story. Note: this may return empty string.
     */
    public String getStory() {
        // null is not returned here
        return _jsonObject.optString("story");
    }

    public String getCaption() {
        return _jsonObject.optString("caption");
    }

    public String getName() {
        // Attachment title
        return _jsonObject.optString("name");
    }

    public String getSource() {
        return _jsonObject.optString("source");
    }

    public String getObjectId() {
        return _jsonObject.optString("object_id");
    }

    /**
     * story_tags is an object whose values are arrays of tags, and all the arrays are flattened
     * into one list in key iteration order. Any malformed tag discards the whole list and an empty
     * one is returned instead. The capacity is the number of keys, which may be fewer than the
     * tags.
     */
    public List<StoryTag> getStoryTags() {
        if(_jsonObject.has("story_tags")) {
            try {
                JSONObject storyTags = _jsonObject.getJSONObject("story_tags");
                List<StoryTag> tags = new ArrayList<>(storyTags.length());

                Iterator<String> tagOffsets = storyTags.keys();
                while(tagOffsets.hasNext()) {
                    JSONArray array = storyTags.getJSONArray(tagOffsets.next());
                    for(int i = 0; i < array.length(); ++i) {
                        tags.add(new StoryTag(array.getJSONObject(i)));
                    }
                }

                return tags;
            } catch (JSONException e) {
                // Recovery possible for any invalid JSON; just return empty list
            }
        }

        return new ArrayList<>(0);
    }

    /**
     * @return List of loaded comments.
     */
    public List<Comment> getComments() {
        // Parsed once and cached, so later calls return the same list instance and any change a
        // caller makes to it persists in this post.
        if(_comments == null) {
            if(_jsonObject.has("comments")) {
                try {
                    JSONObject comments = _jsonObject.getJSONObject("comments");
                    JSONArray data = comments.getJSONArray("data");
                    _comments = new ArrayList<>(data.length());

                    for(int i = 0; i < data.length(); ++i) {
                        Comment comment = new Comment(data.getJSONObject(i));
                        _comments.add(comment);
                    }
                } catch (JSONException e) {
                    // Recovery possible for any invalid JSON; just return empty list
                    _comments = new ArrayList<>(0);
                }
            } else {
                _comments = new ArrayList<>(0);
            }
        }

        return _comments;
    }

    public boolean isEvent() {
        return "event".equals(_type);
    }

    public boolean isVideo() {
        return "video".equals(_type);
    }

    public boolean isPhoto() {
        return "photo".equals(_type);
    }

    /**
     * Returns false at once for a null or empty userId; otherwise it scans only the likes included
     * in the JSON, so a like outside that set is not found.
     */
    public boolean isLikedByUser(String userId) {
        if (!TextUtils.isEmpty(userId) && _jsonObject.has("likes")) {
            try {
                JSONObject likes = _jsonObject.getJSONObject("likes");
                JSONArray data = likes.getJSONArray("data");

                for (int i = 0; i < data.length(); ++i) {
                    JSONObject like = data.getJSONObject(i);
                    String user = like.optString("id");
                    if (userId.equals(user)) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                // Just in case. No need for recovery.
            }
        }

        return false;
    }

    public static final Creator<FacebookPost> CREATOR = new Creator<FacebookPost>() {
        @Override
        public FacebookPost createFromParcel(Parcel source) {
            // Stays null, and is returned as null, if the stored JSON no longer builds a valid
            // post.
            FacebookPost post = null;
            try {
                post = new FacebookPost(new JSONObject(source.readString()));
            } catch (JSONException e) {
                // Shouldn't happen; the JSON was written by writeToParcel.
            }

            return post;
        }

        @Override
        public FacebookPost[] newArray(int size) {
            return new FacebookPost[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written; createFromParcel re-runs the constructor on it, which
        // recomputes every field and leaves comments to be parsed again lazily.
        dest.writeString(_jsonObject.toString());
    }

    @Override
    public int compareTo(FacebookPost another) {
        // The arguments are reversed so newer dates sort first: for a newer post A and an older
        // post B, A.compareTo(B) is negative. _date is never null, because the constructor throws
        // when it cannot set it.
        return another._date.compareTo(_date);
    }
}
