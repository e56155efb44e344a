package com.quavaren.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.ConfigurationBuilder;

/**
 * A loader to load tweets from one or more Twitter streams.
 */
public class TweetLoader extends CompleteAsyncTaskLoader<List<Status>> {
    private static final String TAG = TweetLoader.class.getSimpleName();

    private final List<String> _handles;
    private final String _consumerKey;
    private final String _consumerSecret;
    private final boolean _includeReplies;
    private final int _limit;
    private final SharedPreferences _preferences;

    private boolean _isLoggedIn = false;

    /**
     * Creates a new instance of the loader.
     *
     * @param context Reference to a Context.
     * @param handles List of Twitter handles to query.
     * @param consumerKey Twitter consumer key.
     * @param consumerSecret Twitter consumer secret.
     * @param includeReplies Whether or not to include replies in the list.
     * @param limit Maximum number of tweets to return. Default is 20.
     */
    public TweetLoader(Context context, List<String> handles, String consumerKey, String consumerSecret, boolean includeReplies, int limit) {
        super(context);
        _handles = handles;
        _consumerKey = consumerKey;
        _consumerSecret = consumerSecret;
        _includeReplies = includeReplies;
        // A limit of 0 means unset and becomes 20, matching the documented default.
        _limit = limit == 0 ? 20 : limit;
        _preferences = context.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE);
    }

    @Override
    public List<Status> loadInBackground() {
        //This will hold the tweets
        final List<Status> result = new ArrayList<>();

        //Check if we have a user access token or not
        String tokenValue = _preferences.getString("token", null);
        String secretValue = _preferences.getString("secret", null);
        boolean isApplicationOnly;

        // A user token is used only when both token and secret are stored; if either is missing,
        // the loader falls back to application-only auth.
        if (TextUtils.isEmpty(tokenValue) || TextUtils.isEmpty(secretValue)) {
            isApplicationOnly = true;
        } else {
            isApplicationOnly = false;
        }

        //Build our configuration
        final ConfigurationBuilder builder = new ConfigurationBuilder();

        //If we don't have a user access token, enable application only access
        if (isApplicationOnly) {
            builder.setApplicationOnlyAuthEnabled(true);
        }

        //Build configuration and setup consumers
        Twitter twitter = new TwitterFactory(builder.build()).getInstance();
        // Consumer key and secret are set in both modes, because both user and application-only
        // auth need them.
        twitter.setOAuthConsumer(_consumerKey, _consumerSecret);

        try {
            //If we have a user access token, use it
            if (!isApplicationOnly) {
                Log.d(TAG, "Using user access token.");

                final AccessToken accessToken = new AccessToken(tokenValue, secretValue);
                twitter.setOAuthAccessToken(accessToken);

                // Set only when a user token is in use; the catch block clears it again if any
                // Twitter call fails.
                _isLoggedIn = true;
            } else {
                //First try to restore our application only token
                tokenValue = _preferences.getString("bearer_type", null);
                // Token type and bearer value are cached under separate keys. Both must be present
                // for the cached token to be reused.
                secretValue = _preferences.getString("bearer_token", null);

                //If we have one cached, use it
                if (!TextUtils.isEmpty(tokenValue) && !TextUtils.isEmpty(secretValue)) {
                    Log.d(TAG, "Using cached application only authentication.");
                    twitter.setOAuth2Token(new OAuth2Token(tokenValue, secretValue));
                } else {
                    //Otherwise, request it
                    Log.d(TAG, "Using application only authentication.");
                    // Fetched only on a cache miss. The result is stored so later loads can skip
                    // this network call.
                    final OAuth2Token oAuth2Token = twitter.getOAuth2Token();

                    //Save the application only token so we don't have to request it again
                    if (oAuth2Token != null) {
                        _preferences.edit().putString("bearer_type", oAuth2Token.getTokenType())
                                .putString("bearer_token", oAuth2Token.getAccessToken())
                                .apply();
                    }
                }
            }

            //Setup to query Twitter
            final Paging paging = new Paging();
            // The same count applies to every handle, so the combined result can hold up to _limit
            // tweets per handle before sorting. It is never trimmed to _limit overall.
            paging.setCount(_limit);

            //Find tweets for all of our handles
            for (String handle : _handles) {
                //If it's a hash tag, we must handle it differently
                if (handle.startsWith("#")) {
                    // A leading # sends the entry to search rather than timeline lookup. Search
                    // results are added without the reply filter.
                    Query query = new Query(handle);
                    query.setCount(_limit);
                    QueryResult queryResult = twitter.search(query);
                    result.addAll(queryResult.getTweets());
                    continue;
                }

                //Get the user's timeline, replies are filtered out below
                final List<Status> tweets = twitter.getUserTimeline(handle, paging);

                for (Status status : tweets) {
                    //If not including replies, skip replies that aren't retweets
                    if (_includeReplies || TextUtils.isEmpty(status.getInReplyToScreenName()) || status.isRetweet()) {
                        result.add(status);
                    }
                }
            }
        } catch (TwitterException e) {
            Log.e(TAG, "TwitterException: " + e.getMessage(), e);
            _isLoggedIn = false;
        }

        //Sort our tweets in reverse of their natural order
        Collections.sort(result, Collections.reverseOrder());

        return result;
    }

    /**
     * @return True if we are logged into Twitter, otherwise false.
     */
    public boolean isLoggedIn() {
        return _isLoggedIn;
    }
}
