/*
 * Defines an Instagram feature built from its settings: client id, token, comma-separated tags and
 * users, and a result limit. InstagramRequest fans out one GET per tag and one user search per
 * user, and each search response starts a second request for that user's recent media. It counts
 * outstanding requests, and when the count reaches zero it either reports the error or sorts,
 * truncates and delivers the collected items.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.InstagramListFragment;
import com.quavaren.wallaby.data.InstagramItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ParcelCreator")
public class Instagram extends Feature {
    private static final Uri ENDPOINT_USER_SEARCH_URI = Uri.parse("https://api.instagram.com/v1/users/search");

    private String _clientId;
    private String _token;
    private List<String> _tags;
    private List<String> _users;
    private int _limit;

    public Instagram(int id, String title, DisplayType displayType, String image, List<String> deeplinks,
                     String deployment, int sortOrder, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, title, FeatureType.INSTAGRAM, displayType, image, deeplinks, deployment, sortOrder, detailDisplayType, parent, settings);

        _clientId = getSettingString("client_id");
        _token = getSettingString("token");

        // For example, "cats, dogs" becomes ["cats", "dogs"]. A null or empty setting gives an
        // empty immutable list.
        String tags = getSettingString("tags");
        if (TextUtils.isEmpty(tags)) {
            _tags = Collections.emptyList();
        } else {
            String[] tagsArray = tags.split(",");
            _tags = new ArrayList<>(tagsArray.length);
            for (String tag : tagsArray) {
                _tags.add(tag.trim());
            }
        }

        String users = getSettingString("users");
        if (TextUtils.isEmpty(users)) {
            _users = Collections.emptyList();
        } else {
            String[] usersArray = users.split(",");
            _users = new ArrayList<>(usersArray.length);
            for (String user : usersArray) {
                _users.add(user.trim());
            }
        }

        // A limit of 0 or less means checkIfDone does no truncation.
        _limit = getSettingInt("limit");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // An EXTERNAL detail display type shows nothing here.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, InstagramListFragment.newInstance(this, false));
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
        return InstagramListFragment.newInstance(this, isInScroller);
    }

    /**
     * Each call returns a new request object holding the current settings.
     */
    public InstagramRequest getInstagramRequest() {
        return new InstagramRequest(_limit, _token, _clientId, _tags, _users);
    }

    /**
     * Acts as both the success and error listener for every Volley request it queues. It uses
     * itself as the request tag, so cancel can drop all of its requests at once.
     */
    public static class InstagramRequest implements Response.ErrorListener, Response.Listener<JSONObject> {
        private static final String TAG = InstagramRequest.class.getSimpleName();

        private final String _token;
        private final String _clientId;
        private final List<String> _tags;
        private final List<String> _users;
        private final int _limit;

        private Response.Listener<List<InstagramItem>> _listener;
        private Response.ErrorListener _errorListener;
        private RequestQueue _requestQueue;

        private VolleyError _error;
        /**
         * One slot per tag request and per user search; a user's follow-up media request reuses
         * its search's slot instead of adding one.
         */
        private int _openRequests = 0;
        private List<InstagramItem> _result;

        private InstagramRequest(int limit, String token, String clientId, List<String> tags, List<String> users) {
            _limit = limit;
            _token = token;
            _clientId = clientId;
            _tags = tags;
            _users = users;
        }

        /**
         * Cancels a run still in progress, then resets the error and the result list before
         * queueing. With no tags and no users nothing is queued and neither listener is called.
         */
        public void add(RequestQueue requestQueue, Response.Listener<List<InstagramItem>> listener, Response.ErrorListener errorListener) {
            if (_requestQueue != null) {
                cancel();
            }
            _error = null;
            _requestQueue = requestQueue;
            _listener = listener;
            _errorListener = errorListener;

            if (_result == null) {
                // Capacity is an estimate of 30 items per tag or user.
                _result = new ArrayList<>(_tags.size() * 30 + _users.size() * 30);
            } else {
                _result.clear();
            }

            for (String tag : _tags) {
                Uri.Builder uri = Uri.parse(String.format(Locale.US, "https://api.instagram.com/v1/tags/%s/media/recent", tag))
                        .buildUpon();

                // A non-empty token is sent as access_token; otherwise the client_id is used.
                if (TextUtils.isEmpty(_token)) {
                    uri.appendQueryParameter("client_id", _clientId);
                } else {
                    uri.appendQueryParameter("access_token", _token);
                }

                final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, uri.build().toString(), (JSONObject) null, this, this);
                request.setTag(this);
                // The counter is raised before queueing, so a fast callback cannot bring it to
                // zero early.
                _openRequests++;
                requestQueue.add(request);
            }

            for (String user : _users) {
                Uri.Builder uri = ENDPOINT_USER_SEARCH_URI.buildUpon()
                        .appendQueryParameter("q", user);

                if (TextUtils.isEmpty(_token)) {
                    uri.appendQueryParameter("client_id", _clientId);
                } else {
                    uri.appendQueryParameter("access_token", _token);
                }

                final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, uri.build().toString(), (JSONObject) null, this, this);
                request.setTag(this);
                _openRequests++;
                requestQueue.add(request);
            }
        }

        /**
         * Leaves _result as it is; the next add clears it.
         */
        public void cancel() {
            if (_requestQueue != null) {
                _requestQueue.cancelAll(this);
            }
            _openRequests = 0;
            _error = null;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // One failure makes the whole run report an error once every request has finished. If
            // several fail, the last error is the one reported.
            _error = volleyError;
            _openRequests--;
            checkIfDone();
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            String userId = getUserId(jsonObject);
            if (userId != null) {
                // No decrement here, because the follow-up media request takes over this search's
                // slot.
                addUserRecentRequest(userId);
            } else {
                addResults(jsonObject);
                _openRequests--;
                checkIfDone();
            }
        }

        /**
         * Runs only when no slots are open. Clearing _requestQueue means a later add will not
         * cancel a finished run.
         */
        private void checkIfDone() {
            if (_openRequests <= 0) {
                _requestQueue = null;
                if (_error != null) {
                    _errorListener.onErrorResponse(_error);
                } else {
                    // Sorts using InstagramItem's natural ordering.
                    Collections.sort(_result);

                    // If a limit > 0, truncate
                    if (_limit > 0 && _result.size() > _limit) {
                        // Clearing the subList trims the list in place. For example, limit 20 with
                        // 45 items removes indices 20 through 44.
                        _result.subList(_limit, _result.size()).clear();
                    }

                    _listener.onResponse(_result);
                }
            }
        }

        private void addUserRecentRequest(String userId) {
            Uri.Builder uri = Uri.parse(String.format(Locale.US, "https://api.instagram.com/v1/users/%s/media/recent", userId))
                    .buildUpon();

            if (TextUtils.isEmpty(_token)) {
                uri.appendQueryParameter("client_id", _clientId);
            } else {
                uri.appendQueryParameter("access_token", _token);
            }

            final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, uri.build().toString(), (JSONObject) null, this, this);
            request.setTag(this);
            // _requestQueue is still set here, because this search's slot has not been released
            // yet.
            _requestQueue.add(request);
        }

        /**
         * A response without a "data" array adds nothing. Items that fail to parse are skipped one
         * by one, and the rest are still added.
         */
        private void addResults(JSONObject jsonObject) {
            JSONArray data;
            try {
                data = jsonObject.getJSONArray("data");
            } catch (JSONException e) {
                Log.w(TAG, "JSONException parsing Instagram response: " + e.getMessage(), e);
                return;
            }

            final int len = data.length();
            for (int i = 0; i < len; ++i) {
                try {
                    _result.add(new InstagramItem(data.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.w(TAG, "JSONException parsing Instagram item: " + e.getMessage(), e);
                }
            }
        }

        /**
         * Returns the id of the first entry only when that entry has a "username" field. A missing
         * or empty "data" array also gives null, which is treated as a media response.
         */
        private static String getUserId(JSONObject jsonObject) {
            try {
                JSONArray data = jsonObject.getJSONArray("data");
                if (data.length() > 0) {
                    JSONObject user = data.getJSONObject(0); // Assume the first one is the one we want
                    if (user.has("username")) {
                        return user.getString("id");
                    }
                }
            } catch (JSONException e) {
                // Not a user response
            }
            return null;
        }
    }
}
