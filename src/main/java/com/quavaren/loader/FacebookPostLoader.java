/*
 * Loads posts from several Facebook handles with a single Graph API batch. The batch holds one
 * profile request per handle (name and can_post), followed by one posts request per handle.
 * Responses are told apart by position: the first handle-count responses fill the handle info map,
 * and the rest are parsed into FacebookPost objects. Those posts are merged, sorted and cut down
 * to the limit. The info map is filled as a side effect of loadInBackground, so getHandleInfoMap
 * only has entries after a load has run.
 */
package com.quavaren.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.quavaren.wallaby.data.FacebookPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A loader to load Facebook posts from one or more handles.
 */
public class FacebookPostLoader extends CompleteAsyncTaskLoader<ArrayList<FacebookPost>> {
    private static final String TAG = FacebookPostLoader.class.getSimpleName();

    private final List<String> _handles;
    private final AccessToken _accessToken;
    private final int _limit;
    private final HashMap<String, FacebookHandleInfo> _handleInfoMap;

    public FacebookPostLoader(Context context, List<String> handles, AccessToken accessToken, int limit) {
        super(context);
        _handles = handles;
        _accessToken = accessToken;
        // A limit of 0 means the default, so 0 becomes 20; any other value is kept as given.
        _limit = limit == 0 ? 20 : limit;
        _handleInfoMap = new HashMap<>(handles.size());
    }

    @Override
    public ArrayList<FacebookPost> loadInBackground() {
        // The SDK refuses an empty batch, so a feature without handles has no posts.
        if (_handles.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Order matters: profile requests take indexes 0 to n-1 and posts requests n to 2n-1. With
        // two handles, responses 0 and 1 are handle info and responses 2 and 3 are posts.
        final ArrayList<GraphRequest> requests = new ArrayList<>(_handles.size() * 2);
        final Bundle handleParams = new Bundle(1);
        handleParams.putString("fields", "name,can_post");

        for (String handle : _handles) {
            requests.add(new GraphRequest(_accessToken, "/" + handle, handleParams, HttpMethod.GET));
        }

        final Bundle params = new Bundle(2);
        params.putInt("limit", _limit);
        params.putString("fields", "from,message,description,story,picture,link,type,created_time,likes,comments{from,message,created_time,can_remove},shares");

        for (String handle : _handles) {
            requests.add(new GraphRequest(_accessToken, "/" + handle + "/posts", params, HttpMethod.GET));
        }

        // Blocks until the whole batch returns; the loop below pairs each response with its
        // request purely by index.
        final List<GraphResponse> responses = GraphRequest.executeBatchAndWait(requests);

        // Sized for a full page from every handle, for example 20 * 3 = 60.
        final ArrayList<FacebookPost> results = new ArrayList<>(_limit * _handles.size());

        for (int responseIndex = 0; responseIndex < responses.size(); responseIndex++) {
            final GraphResponse response = responses.get(responseIndex);
            final FacebookRequestError error = response.getError();

            // A failed request is only logged; for a profile request, that handle then gets no
            // entry in the info map.
            if (error != null) {
                Log.e(TAG, "Error With Facebook Request: " + error.getErrorMessage());
            } else if (responseIndex < _handles.size()) {
                final JSONObject object = response.getJSONObject();

                try {
                    // A missing name throws and skips this handle, while a missing can_post
                    // defaults to true.
                    FacebookHandleInfo info = new FacebookHandleInfo(object.getString("name"), object.optBoolean("can_post", true));
                    _handleInfoMap.put(_handles.get(responseIndex), info);
                } catch (JSONException exception) {
                    Log.e(TAG, "Exception parsing handle object: " + exception.getMessage(), exception);
                }
            } else {
                try {
                    // A response without a data array drops all of that handle's posts, whereas
                    // the inner try drops only a single unparsable post.
                    final JSONArray objectArray = response.getJSONObject().getJSONArray("data");

                    for (int index = 0; index < objectArray.length(); index++) {
                        try {
                            results.add(new FacebookPost(objectArray.getJSONObject(index)));
                        } catch (JSONException exception) {
                            Log.e(TAG, "Exception parsing object: " + exception.getMessage(), exception);
                        }
                    }
                } catch (JSONException exception) {
                    Log.e(TAG, "Exception parsing response: " + exception.getMessage(), exception);
                }
            }
        }

        // Uses FacebookPost's natural ordering to interleave the posts of all handles.
        Collections.sort(results);

        // The limit applies to the merged list, not per handle: three handles with 20 posts each
        // give 60, of which the first 20 after sorting are kept.
        if (results.size() > _limit) {
            results.subList(_limit, results.size()).clear();
        }

        return results;
    }

    /**
     * @return The map of handle to info about each handle.
     */
    public HashMap<String, FacebookHandleInfo> getHandleInfoMap() {
        // Returns the same map the loader fills, so it is empty before the first load completes.
        return _handleInfoMap;
    }

    /**
     * A class to hold information about each handle being queried on Facebook.
     */
    public static class FacebookHandleInfo {
        public final String name;
        public final boolean canPost;

        /**
         * Creates a new instance of the info.
         *
         * @param name Full name of the user or fan page.
         * @param canPost True if Facebook reports that we are able to post on the user or fan page's wall.
         */
        public FacebookHandleInfo(String name, boolean canPost) {
            this.name = name;
            this.canPost = canPost;
        }
    }
}
