/*
 * Answers Twitter API calls from a JSON data file that is loaded once. New tweets, retweets,
 * favorites and tokens live only in memory while the server runs, so they are gone after a
 * restart. Requests are handled one at a time under a lock on the class.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Twitter API (virtual host api.twitter.com) as twitter4j 4.0.7 calls it,
 * answering from stubs/data/social/twitter.json:
 * <ul>
 * <li>POST /oauth2/token (Basic auth with a known app's key and secret, client_credentials): an
 * app-only bearer token;</li>
 * <li>the OAuth 1.0a sign-in: POST /oauth/request_token (the callback must be the app's), GET
 * /oauth/authenticate or /oauth/authorize (a sign-in page; only accounts with a password sign
 * in, and are sent to the callback with oauth_verifier), POST /oauth/access_token;</li>
 * <li>/1.1/statuses/user_timeline.json (screen_name, count, since_id, max_id, exclude_replies,
 * include_rts) and /1.1/search/tweets.json (q: #tag, @user, from:user and words, count), with
 * either kind of token;</li>
 * <li>with a user's token: /1.1/account/verify_credentials.json, POST
 * /1.1/statuses/update.json (status, in_reply_to_status_id; at most 280 characters, no
 * duplicates), /1.1/statuses/retweet/{id}.json, /1.1/favorites/create.json and destroy.json.</li>
 * </ul>
 * Every OAuth 1.0a request's HMAC-SHA1 signature is checked. Tweets come newest first, with their
 * entities (hashtags, mentions of known accounts, links) worked out from the text, indices in
 * code points, and favorited/retweeted as the asking user sees them. New tweets, retweets and
 * favorites stay in memory while the server runs.
 */
class TwitterApi implements HttpHandler {
    private static final Pattern HASHTAG = Pattern.compile("(?<![\\w&])#(\\w+)");
    private static final Pattern MENTION = Pattern.compile("(?<!\\w)@(\\w{1,15})");
    private static final Pattern LINK = Pattern.compile("https?://\\S+");
    private static final Pattern AUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

    private static JsonObject _data;
    /** Bearer tokens given out, to the app's consumer key. */
    private static final Map<String, String> BEARER_TOKENS = new HashMap<>();
    /** Request tokens: token to secret, callback, consumer key and, once signed in, verifier and account. */
    private static final Map<String, String[]> REQUEST_TOKENS = new HashMap<>();
    /** Access tokens: token to secret, consumer key and account. */
    private static final Map<String, String[]> ACCESS_TOKENS = new HashMap<>();
    /** "account:tweet id" for each favorite. */
    private static final Set<String> FAVORITES = new HashSet<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = Social.params(exchange);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        synchronized (TwitterApi.class) {
            if (_data == null) {
                _data = Social.load("twitter");
            }
            if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
                signIn(exchange, method, params);
                return;
            }
            Answer answer = answer(exchange, method, path, params);
            if (answer.form != null) {
                Social.sendText(exchange, answer.code, "application/x-www-form-urlencoded", answer.form);
            } else {
                Social.sendJson(exchange, answer.code, answer.json);
            }
        }
    }

    private Answer answer(HttpExchange exchange, String method, String path, Map<String, String> params) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/oauth2/token")) {
            return bearerToken(authorization, params);
        }
        Map<String, String> oauth = oauthFields(authorization);
        JsonObject app = oauth == null ? null : app(oauth.get("oauth_consumer_key"));
        if (path.equals("/oauth/request_token") || path.equals("/oauth/access_token")) {
            if (app == null || !"POST".equals(method)) {
                return error(401, 32, "Could not authenticate you.");
            }
            String[] requestToken = REQUEST_TOKENS.get(oauth.get("oauth_token"));
            String tokenSecret = path.equals("/oauth/access_token") && requestToken != null ? requestToken[0] : "";
            if (!isSigned(exchange, method, path, params, oauth, app, tokenSecret)) {
                return error(401, 32, "Could not authenticate you.");
            }
            if (path.equals("/oauth/request_token")) {
                String callback = field("oauth_callback", oauth, params);
                if (callback == null || !callback.startsWith(app.get("callback_url").getAsString())) {
                    return error(403, 415, "Callback URL not approved for this client application.");
                }
                String token = Social.token();
                String secret = Social.token();
                // Request tokens stay here until they are exchanged, with no expiry, whereas
                // Twitter lets an unused request token expire.
                REQUEST_TOKENS.put(token, new String[] {secret, callback, app.get("consumer_key").getAsString(), null, null});
                return new Answer("oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
            }
            if (requestToken == null || requestToken[3] == null || !requestToken[3].equals(field("oauth_verifier", oauth, params))) {
                return error(401, 89, "Invalid or expired token.");
            }
            REQUEST_TOKENS.remove(oauth.get("oauth_token"));
            JsonObject user = user(requestToken[4]);
            String token = user.get("id").getAsString() + "-" + Social.token();
            String secret = Social.token();
            ACCESS_TOKENS.put(token, new String[] {secret, app.get("consumer_key").getAsString(), requestToken[4]});
            return new Answer("oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + user.get("id").getAsString()
                    + "&screen_name=" + requestToken[4]);
        }
        if (!path.startsWith("/1.1/")) {
            return error(404, 34, "Sorry, that page does not exist.");
        }
        // Who asks: an app with its bearer token, or an account with its access token.
        JsonObject viewer = null;
        if (authorization != null && authorization.startsWith("Bearer ")) {
            if (!BEARER_TOKENS.containsKey(Social.decode(authorization.substring(7).trim()))) {
                return error(401, 89, "Invalid or expired token.");
            }
        } else {
            String[] accessToken = oauth == null ? null : ACCESS_TOKENS.get(oauth.get("oauth_token"));
            if (app == null || accessToken == null || !accessToken[1].equals(app.get("consumer_key").getAsString())) {
                return error(401, 89, "Invalid or expired token.");
            }
            if (!isSigned(exchange, method, path, params, oauth, app, accessToken[0])) {
                return error(401, 32, "Could not authenticate you.");
            }
            viewer = user(accessToken[2]);
        }
        String call = path.substring("/1.1/".length()).replaceFirst("\\.json$", "");
        boolean extended = "extended".equals(params.get("tweet_mode"));
        if (call.equals("statuses/user_timeline")) {
            JsonObject user = params.containsKey("screen_name") ? user(params.get("screen_name")) : userById(params.get("user_id"));
            if (user == null) {
                return error(404, 34, "Sorry, that page does not exist.");
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject status : newestFirst()) {
                if (status.get("user").getAsString().equalsIgnoreCase(user.get("screen_name").getAsString())
                        && !("true".equals(params.get("exclude_replies")) && status.has("in_reply_to"))
                        && !("false".equals(params.get("include_rts")) && status.has("retweet_of"))
                        && inRange(status, params)) {
                    found.add(status);
                }
            }
            // The count is taken after replies and retweets are filtered out, so up to count
            // tweets come back. Twitter takes count first and filters afterwards, so it can return
            // fewer.
            return new Answer(statuses(found, Math.min(Social.number(params.get("count"), 20), 200), viewer, extended));
        }
        if (call.equals("search/tweets")) {
            String query = params.containsKey("q") ? params.get("q") : "";
            List<JsonObject> found = new ArrayList<>();
            // Search covers every stored tweet, however old, and plain words match as substrings
            // of the lower-cased text. Twitter's standard search reaches back only about a week.
            for (JsonObject status : newestFirst()) {
                if (matches(status, query) && inRange(status, params)) {
                    found.add(status);
                }
            }
            JsonArray list = statuses(found, Math.min(Social.number(params.get("count"), 15), 100), viewer, extended);
            JsonObject metadata = new JsonObject();
            // A fixed value, not the measured time the search took.
            metadata.addProperty("completed_in", 0.01);
            long maxId = list.size() == 0 ? 0 : list.get(0).getAsJsonObject().get("id").getAsLong();
            metadata.addProperty("max_id", maxId);
            metadata.addProperty("max_id_str", String.valueOf(maxId));
            metadata.addProperty("query", Social.encode(query));
            metadata.addProperty("refresh_url", "?since_id=" + maxId + "&q=" + Social.encode(query) + "&include_entities=1");
            metadata.addProperty("count", list.size());
            metadata.addProperty("since_id", 0);
            metadata.addProperty("since_id_str", "0");
            JsonObject result = new JsonObject();
            result.add("statuses", list);
            result.add("search_metadata", metadata);
            return new Answer(result);
        }
        if (viewer == null) {
            return error(403, 220, "Your credentials do not allow access to this resource.");
        }
        if (call.equals("account/verify_credentials")) {
            return new Answer(renderUser(viewer));
        }
        if (!"POST".equals(method)) {
            return error(404, 34, "Sorry, that page does not exist.");
        }
        String account = viewer.get("screen_name").getAsString();
        if (call.equals("statuses/update")) {
            String text = params.containsKey("status") ? params.get("status") : "";
            if (text.trim().isEmpty()) {
                return error(403, 170, "Missing required parameter: status.");
            }
            // Length is the plain count of code points. Twitter weights length instead, counting
            // each link as 23 characters and many CJK characters as two.
            if (text.codePointCount(0, text.length()) > 280) {
                return error(403, 186, "Status is over 280 characters.");
            }
            for (JsonElement status : _data.getAsJsonArray("statuses")) {
                JsonObject old = status.getAsJsonObject();
                if (old.get("user").getAsString().equals(account) && old.has("text") && old.get("text").getAsString().equals(text)) {
                    return error(403, 187, "Status is a duplicate.");
                }
            }
            JsonObject status = newStatus(account);
            status.addProperty("text", text);
            JsonObject repliedTo = byId(params.get("in_reply_to_status_id"));
            if (repliedTo != null) {
                status.addProperty("in_reply_to", repliedTo.get("id").getAsLong());
            }
            return new Answer(render(status, viewer, extended));
        }
        Matcher retweet = Pattern.compile("statuses/retweet/(\\d+)").matcher(call);
        if (retweet.matches()) {
            JsonObject original = byId(retweet.group(1));
            if (original == null) {
                return error(404, 144, "No status found with that ID.");
            }
            if (original.has("retweet_of")) {
                original = byId(original.get("retweet_of").getAsString());
            }
            if (retweetedBy(original, account)) {
                return error(403, 327, "You have already retweeted this Tweet.");
            }
            JsonObject status = newStatus(account);
            status.addProperty("retweet_of", original.get("id").getAsLong());
            return new Answer(render(status, viewer, extended));
        }
        if (call.equals("favorites/create") || call.equals("favorites/destroy")) {
            JsonObject status = byId(params.get("id"));
            boolean add = call.endsWith("create");
            if (status == null || !add && !FAVORITES.contains(account + ":" + status.get("id").getAsString())) {
                return error(404, 144, "No status found with that ID.");
            }
            if (add && !FAVORITES.add(account + ":" + status.get("id").getAsString())) {
                return error(403, 139, "You have already favorited this status.");
            }
            if (!add) {
                FAVORITES.remove(account + ":" + status.get("id").getAsString());
            }
            return new Answer(render(status, viewer, extended));
        }
        return error(404, 34, "Sorry, that page does not exist.");
    }

    /** The sign-in page of /oauth/authenticate; a signed-up account goes on to the app's callback. */
    private static void signIn(HttpExchange exchange, String method, Map<String, String> params) throws IOException {
        String token = params.get("oauth_token");
        String[] requestToken = REQUEST_TOKENS.get(token);
        if (requestToken == null) {
            Social.sendText(exchange, 401, "text/html", "<html><body><p>This page is no longer valid: the request token is invalid or expired.</p></body></html>\n");
            return;
        }
        String what = "Authorize the app to use your account.";
        if (!"POST".equals(method)) {
            Social.sendSignInPage(exchange, "Twitter", what, null);
            return;
        }
        String name = String.valueOf(params.get("username")).replaceFirst("^@", "");
        JsonObject user = user(name);
        if (user == null || !user.has("password") || !user.get("password").getAsString().equals(params.get("password"))) {
            Social.sendSignInPage(exchange, "Twitter", what, "The username and password you entered did not match our records.");
            return;
        }
        requestToken[3] = Social.token();
        requestToken[4] = user.get("screen_name").getAsString();
        String callback = requestToken[1];
        Social.redirect(exchange, callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + requestToken[3]);
    }

    private static Answer bearerToken(String authorization, Map<String, String> params) {
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] keyAndSecret = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            JsonObject app = app(Social.decode(keyAndSecret[0]));
            if (app != null && keyAndSecret.length == 2 && app.get("consumer_secret").getAsString().equals(Social.decode(keyAndSecret[1]))) {
                if (!"client_credentials".equals(params.get("grant_type"))) {
                    return error(403, 170, "Missing required parameter: grant_type");
                }
                String token = Social.token();
                // A new token is made on every call. Twitter gives back the same bearer token for
                // an app until that token is invalidated.
                BEARER_TOKENS.put(token, app.get("consumer_key").getAsString());
                JsonObject result = new JsonObject();
                result.addProperty("token_type", "bearer");
                result.addProperty("access_token", token);
                return new Answer(result);
            }
        }
        return error(403, 99, "Unable to verify your credentials");
    }

    /** An OAuth field, which the client sends in the Authorization header or with the request's parameters. */
    private static String field(String name, Map<String, String> oauth, Map<String, String> params) {
        return oauth.containsKey(name) ? oauth.get(name) : params.get(name);
    }

    /** The fields of "Authorization: OAuth a="1", b="2"", decoded; null for another kind. */
    private static Map<String, String> oauthFields(String authorization) {
        if (authorization == null || !authorization.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher matcher = AUTH_FIELD.matcher(authorization);
        while (matcher.find()) {
            fields.put(matcher.group(1), Social.decode(matcher.group(2)));
        }
        return fields;
    }

    /** Checks the HMAC-SHA1 signature of an OAuth 1.0a request (RFC 5849). */
    private static boolean isSigned(HttpExchange exchange, String method, String path, Map<String, String> params,
                                    Map<String, String> oauth, JsonObject app, String tokenSecret) {
        // oauth_timestamp and oauth_nonce are only signed, not checked for age or reuse. Twitter
        // rejects stale timestamps and repeated nonces.
        TreeMap<String, String> signed = new TreeMap<>();
        for (Map<String, String> fields : new Map[] {params, oauth}) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (!field.getKey().equals("oauth_signature") && !field.getKey().equals("realm")) {
                    signed.put(Social.encode(field.getKey()), Social.encode(field.getValue()));
                }
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> field : signed.entrySet()) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
        }
        String url = "https://" + exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "").toLowerCase(Locale.US)
                + exchange.getRequestURI().getRawPath();
        String base = method + "&" + Social.encode(url) + "&" + Social.encode(normalized.toString());
        String key = Social.encode(app.get("consumer_secret").getAsString()) + "&" + Social.encode(tokenSecret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(oauth.get("oauth_signature"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean matches(JsonObject status, String query) {
        JsonObject shown = status.has("retweet_of") ? byId(status.get("retweet_of").getAsString()) : status;
        String text = text(status).toLowerCase(Locale.US);
        for (String term : query.toLowerCase(Locale.US).trim().split("\\s+")) {
            if (term.startsWith("#")) {
                if (!find(HASHTAG, text).contains(term.substring(1))) {
                    return false;
                }
            } else if (term.startsWith("from:")) {
                if (!status.get("user").getAsString().equalsIgnoreCase(term.substring(5).replaceFirst("^@", ""))) {
                    return false;
                }
            } else if (term.startsWith("@")) {
                if (!find(MENTION, text).contains(term.substring(1)) && !shown.get("user").getAsString().equalsIgnoreCase(term.substring(1))) {
                    return false;
                }
            } else if (!term.isEmpty() && !text.contains(term)) {
                return false;
            }
        }
        return true;
    }

    private static List<String> find(Pattern pattern, String text) {
        List<String> found = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            found.add(matcher.group(1));
        }
        return found;
    }

    private static boolean inRange(JsonObject status, Map<String, String> params) {
        long id = status.get("id").getAsLong();
        return (!params.containsKey("since_id") || id > Long.parseLong(params.get("since_id")))
                && (!params.containsKey("max_id") || id <= Long.parseLong(params.get("max_id")));
    }

    private static List<JsonObject> newestFirst() {
        List<JsonObject> statuses = new ArrayList<>();
        for (JsonElement status : _data.getAsJsonArray("statuses")) {
            statuses.add(status.getAsJsonObject());
        }
        Collections.sort(statuses, (a, b) -> {
            int byDate = date(b.get("created_at").getAsString()).compareTo(date(a.get("created_at").getAsString()));
            return byDate != 0 ? byDate : Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong());
        });
        return statuses;
    }

    private static JsonArray statuses(List<JsonObject> statuses, int count, JsonObject viewer, boolean extended) {
        JsonArray list = new JsonArray();
        for (JsonObject status : statuses.subList(0, Math.min(Math.max(count, 0), statuses.size()))) {
            list.add(render(status, viewer, extended));
        }
        return list;
    }

    /** A tweet as the API shows it to the viewer (null: an app), with its entities. */
    private static JsonObject render(JsonObject status, JsonObject viewer, boolean extended) {
        String text = text(status);
        long id = status.get("id").getAsLong();
        JsonObject result = new JsonObject();
        result.addProperty("created_at", status.get("created_at").getAsString());
        result.addProperty("id", id);
        result.addProperty("id_str", String.valueOf(id));
        result.addProperty(extended ? "full_text" : "text", text);
        // The whole text is always given and truncated is always false. Without
        // tweet_mode=extended, Twitter cuts text longer than 140 characters and sets truncated.
        result.addProperty("truncated", false);
        JsonArray range = new JsonArray();
        range.add(0);
        range.add(text.codePointCount(0, text.length()));
        // The range always spans the whole text. Twitter starts it after the leading reply
        // mentions.
        result.add("display_text_range", range);
        result.add("entities", entities(status, text));
        result.addProperty("source", "<a href=\"https://wallaby.example\" rel=\"nofollow\">Wallaby</a>");
        JsonObject repliedTo = status.has("in_reply_to") ? byId(status.get("in_reply_to").getAsString()) : null;
        if (repliedTo != null) {
            JsonObject repliedUser = user(repliedTo.get("user").getAsString());
            result.addProperty("in_reply_to_status_id", repliedTo.get("id").getAsLong());
            result.addProperty("in_reply_to_status_id_str", repliedTo.get("id").getAsString());
            result.addProperty("in_reply_to_user_id", repliedUser.get("id").getAsLong());
            result.addProperty("in_reply_to_user_id_str", repliedUser.get("id").getAsString());
            result.addProperty("in_reply_to_screen_name", repliedUser.get("screen_name").getAsString());
        } else {
            for (String field : new String[] {"in_reply_to_status_id", "in_reply_to_status_id_str", "in_reply_to_user_id",
                    "in_reply_to_user_id_str", "in_reply_to_screen_name"}) {
                result.add(field, JsonNull.INSTANCE);
            }
        }
        result.add("user", renderUser(user(status.get("user").getAsString())));
        int retweets = 0;
        for (JsonElement other : _data.getAsJsonArray("statuses")) {
            if (other.getAsJsonObject().has("retweet_of") && other.getAsJsonObject().get("retweet_of").getAsLong() == id) {
                retweets++;
            }
        }
        int favorites = 0;
        for (String favorite : FAVORITES) {
            if (favorite.endsWith(":" + id)) {
                favorites++;
            }
        }
        String account = viewer == null ? null : viewer.get("screen_name").getAsString();
        result.addProperty("retweet_count", retweets);
        result.addProperty("favorite_count", favorites);
        result.addProperty("favorited", account != null && FAVORITES.contains(account + ":" + id));
        result.addProperty("retweeted", account != null && retweetedBy(status, account));
        // Every tweet is marked English, whereas Twitter detects the language of each tweet.
        result.addProperty("lang", "en");
        if (status.has("retweet_of")) {
            result.add("retweeted_status", render(byId(status.get("retweet_of").getAsString()), viewer, extended));
        }
        return result;
    }

    private static JsonObject entities(JsonObject status, String text) {
        JsonObject links = status.has("links") ? status.getAsJsonObject("links") : new JsonObject();
        JsonArray hashtags = new JsonArray();
        JsonArray mentions = new JsonArray();
        JsonArray urls = new JsonArray();
        Matcher matcher = HASHTAG.matcher(text);
        while (matcher.find()) {
            JsonObject hashtag = new JsonObject();
            hashtag.addProperty("text", matcher.group(1));
            hashtag.add("indices", indices(text, matcher.start(), matcher.end()));
            hashtags.add(hashtag);
        }
        matcher = MENTION.matcher(text);
        while (matcher.find()) {
            JsonObject user = user(matcher.group(1));
            if (user != null) {
                JsonObject mention = new JsonObject();
                mention.addProperty("screen_name", user.get("screen_name").getAsString());
                mention.addProperty("name", user.get("name").getAsString());
                mention.addProperty("id", user.get("id").getAsLong());
                mention.addProperty("id_str", user.get("id").getAsString());
                mention.add("indices", indices(text, matcher.start(), matcher.end()));
                mentions.add(mention);
            }
        }
        matcher = LINK.matcher(text);
        while (matcher.find()) {
            String link = matcher.group();
            String expanded = links.has(link) ? links.get(link).getAsString() : link;
            String display = expanded.replaceFirst("^https?://(www\\.)?", "");
            JsonObject url = new JsonObject();
            url.addProperty("url", link);
            url.addProperty("expanded_url", expanded);
            url.addProperty("display_url", display.length() > 26 ? display.substring(0, 25) + "\u2026" : display);
            url.add("indices", indices(text, matcher.start(), matcher.end()));
            urls.add(url);
        }
        JsonObject entities = new JsonObject();
        entities.add("hashtags", hashtags);
        // The symbols list is always empty, whereas Twitter lists the $cashtags found in the text.
        entities.add("symbols", new JsonArray());
        entities.add("user_mentions", mentions);
        entities.add("urls", urls);
        return entities;
    }

    private static JsonArray indices(String text, int start, int end) {
        JsonArray indices = new JsonArray();
        indices.add(text.codePointCount(0, start));
        indices.add(text.codePointCount(0, end));
        return indices;
    }

    private static JsonObject renderUser(JsonObject user) {
        String name = user.get("screen_name").getAsString();
        JsonObject result = new JsonObject();
        result.addProperty("id", user.get("id").getAsLong());
        result.addProperty("id_str", user.get("id").getAsString());
        result.addProperty("name", user.get("name").getAsString());
        result.addProperty("screen_name", name);
        result.addProperty("profile_image_url", "http://localhost/files/social/twitter/" + name + "_normal.png");
        result.addProperty("profile_image_url_https", "https://api.twitter.com/files/social/twitter/" + name + "_normal.png");
        // Every account is shown as neither protected nor verified, and the user object has no
        // follower or friend counts, unlike Twitter's.
        result.addProperty("protected", false);
        result.addProperty("verified", false);
        result.addProperty("created_at", user.get("created_at").getAsString());
        int count = 0;
        for (JsonElement status : _data.getAsJsonArray("statuses")) {
            if (status.getAsJsonObject().get("user").getAsString().equals(name)) {
                count++;
            }
        }
        result.addProperty("statuses_count", count);
        return result;
    }

    /** The text of a tweet; a retweet's is "RT @author: " and the retweeted text. */
    private static String text(JsonObject status) {
        if (status.has("retweet_of")) {
            JsonObject original = byId(status.get("retweet_of").getAsString());
            return "RT @" + original.get("user").getAsString() + ": " + original.get("text").getAsString();
        }
        return status.get("text").getAsString();
    }

    private static boolean retweetedBy(JsonObject status, String account) {
        for (JsonElement other : _data.getAsJsonArray("statuses")) {
            JsonObject retweet = other.getAsJsonObject();
            if (retweet.has("retweet_of") && retweet.get("retweet_of").getAsLong() == status.get("id").getAsLong()
                    && retweet.get("user").getAsString().equals(account)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject newStatus(String account) {
        long id = 0;
        for (JsonElement status : _data.getAsJsonArray("statuses")) {
            id = Math.max(id, status.getAsJsonObject().get("id").getAsLong());
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject status = new JsonObject();
        status.addProperty("id", id + 1);
        status.addProperty("user", account);
        status.addProperty("created_at", format.format(new Date()));
        _data.getAsJsonArray("statuses").add(status);
        return status;
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject app(String consumerKey) {
        for (JsonElement app : _data.getAsJsonArray("apps")) {
            if (app.getAsJsonObject().get("consumer_key").getAsString().equals(consumerKey)) {
                return app.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject user(String screenName) {
        for (JsonElement user : _data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("screen_name").getAsString().equalsIgnoreCase(screenName)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject userById(String id) {
        for (JsonElement user : _data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("id").getAsString().equals(id)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject byId(String id) {
        for (JsonElement status : _data.getAsJsonArray("statuses")) {
            if (status.getAsJsonObject().get("id").getAsString().equals(id)) {
                return status.getAsJsonObject();
            }
        }
        return null;
    }

    private static Answer error(int code, int errorCode, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", errorCode);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject result = new JsonObject();
        result.add("errors", errors);
        return new Answer(code, result);
    }

    private static final class Answer {
        final int code;
        final JsonElement json;
        final String form;

        Answer(int code, JsonElement json) {
            this.code = code;
            this.json = json;
            this.form = null;
        }

        Answer(JsonElement json) {
            this(200, json);
        }

        Answer(String form) {
            this.code = 200;
            this.json = null;
            this.form = form;
        }
    }
}
