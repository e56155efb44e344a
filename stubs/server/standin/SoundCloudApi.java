/*
 * Each request has its parameters read, then runs under one class-wide lock. It goes either to the
 * token exchange or past a token or client_id check. It is then routed by /resolve or by the path
 * pattern to JSON renderers over the data loaded once.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SoundCloud API (virtual host api.soundcloud.com), answering from
 * stubs/data/social/soundcloud.json:
 * <ul>
 * <li>GET /resolve?url=https://soundcloud.com/{user}[/sets/{set} | /{track}]: a redirect to the
 * API address of that account, set or track;</li>
 * <li>GET /playlists/{id} (the set with its tracks), /tracks/{id}, /users/{id},
 * /users/{id}/tracks;</li>
 * <li>GET /tracks/{id}/stream: a redirect to the track's audio (served with byte ranges), for a
 * streamable track;</li>
 * <li>POST /oauth2/token: a code from {@link SoundCloudConnect} (grant_type authorization_code,
 * with the app's client_id, client_secret and redirect_uri) or a refresh token (grant_type
 * refresh_token) for an access token, which lasts an hour;</li>
 * <li>with oauth_token: GET /me, GET /me/favorites, PUT /me/favorites/{track id} (201; the track's
 * favoritings_count goes up once per account).</li>
 * </ul>
 * Public calls need a known client_id (or an oauth_token); a missing or unknown one gets 401, as
 * does a bad or expired token. Tracks show as the API gives them: kind "track", stream_url only
 * when streamable, created_at "yyyy/MM/dd HH:mm:ss +0000". Tokens and favorites stay in memory
 * while the server runs.
 */
class SoundCloudApi implements HttpHandler {
    /** Codes of {@link SoundCloudConnect}: code to client id, redirect URI and account id. */
    static final Map<String, String[]> CODES = new HashMap<>();
    /** Access tokens: token to account id and the time it expires. */
    private static final Map<String, Object[]> TOKENS = new HashMap<>();
    /** Refresh tokens: token to client id and account id. */
    private static final Map<String, String[]> REFRESH_TOKENS = new HashMap<>();
    /** "account id:track id" for each favorite. */
    private static final Set<String> FAVORITES = new HashSet<>();
    private static final Pattern RESOLVE = Pattern.compile("https?://(?:www\\.)?soundcloud\\.com/([^/?#]+)(?:/sets/([^/?#]+)|/([^/?#]+))?/?");
    private static final Pattern PATH = Pattern.compile("/(playlists|tracks|users|me)(?:/(\\d+))?(?:/(tracks|stream|favorites)(?:/(\\d+))?)?/?(?:\\.json)?");

    private static JsonObject _data;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = Social.params(exchange);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        synchronized (SoundCloudApi.class) {
            JsonObject data = data();
            if (path.equals("/oauth2/token")) {
                token(exchange, params);
                return;
            }
            JsonObject account = null;
            if (params.containsKey("oauth_token")) {
                Object[] token = TOKENS.get(params.get("oauth_token"));
                if (token == null || (Long) token[1] < System.currentTimeMillis()) {
                    error(exchange, 401, "401 - Unauthorized");
                    return;
                }
                account = byId(data.getAsJsonArray("users"), (String) token[0]);
            } else if (client(params.get("client_id")) == null) {
                error(exchange, 401, "401 - Unauthorized");
                return;
            }
            if (path.equals("/resolve")) {
                Matcher url = RESOLVE.matcher(params.containsKey("url") ? params.get("url") : "");
                JsonObject user = url.matches() ? byField(data.getAsJsonArray("users"), "permalink", url.group(1)) : null;
                String location = null;
                if (user != null && url.group(2) != null) {
                    JsonObject set = byOwner(data.getAsJsonArray("playlists"), user, url.group(2));
                    location = set == null ? null : "/playlists/" + set.get("id").getAsString();
                } else if (user != null && url.group(3) != null) {
                    JsonObject track = byOwner(data.getAsJsonArray("tracks"), user, url.group(3));
                    location = track == null ? null : "/tracks/" + track.get("id").getAsString();
                } else if (user != null) {
                    location = "/users/" + user.get("id").getAsString();
                }
                if (location == null) {
                    error(exchange, 404, "404 - Not Found");
                } else {
                    String query = exchange.getRequestURI().getRawQuery().replaceAll("(^|&)url=[^&]*", "").replaceFirst("^&", "");
                    Social.redirect(exchange, "https://api.soundcloud.com" + location + (query.isEmpty() ? "" : "?" + query));
                }
                return;
            }
            Matcher matcher = PATH.matcher(path);
            if (!matcher.matches() || matcher.group(1).equals("me") && matcher.group(2) != null) {
                error(exchange, 404, "404 - Not Found");
                return;
            }
            String kind = matcher.group(1);
            String sub = matcher.group(3);
            if (kind.equals("me")) {
                if (account == null) {
                    error(exchange, 401, "401 - Unauthorized");
                    return;
                }
                if (sub == null && "GET".equals(method)) {
                    Social.sendJson(exchange, 200, renderUser(account));
                } else if ("favorites".equals(sub) && matcher.group(4) == null && "GET".equals(method)) {
                    JsonArray favorites = new JsonArray();
                    for (JsonElement track : data.getAsJsonArray("tracks")) {
                        if (FAVORITES.contains(account.get("id").getAsString() + ":" + track.getAsJsonObject().get("id").getAsString())) {
                            favorites.add(renderTrack(track.getAsJsonObject()));
                        }
                    }
                    Social.sendJson(exchange, 200, favorites);
                } else if ("favorites".equals(sub) && matcher.group(4) != null && "PUT".equals(method)) {
                    JsonObject track = byId(data.getAsJsonArray("tracks"), matcher.group(4));
                    if (track == null) {
                        error(exchange, 404, "404 - Not Found");
                        return;
                    }
                    if (FAVORITES.add(account.get("id").getAsString() + ":" + track.get("id").getAsString())) {
                        track.addProperty("favoritings_count", track.get("favoritings_count").getAsInt() + 1);
                    }
                    JsonObject status = new JsonObject();
                    status.addProperty("status", "201 - Created");
                    Social.sendJson(exchange, 201, status);
                } else {
                    error(exchange, 404, "404 - Not Found");
                }
                return;
            }
            JsonObject node = byId(data.getAsJsonArray(kind), matcher.group(2));
            if (node == null || !"GET".equals(method) && !"HEAD".equals(method)) {
                error(exchange, 404, "404 - Not Found");
            } else if (sub == null) {
                Social.sendJson(exchange, 200, kind.equals("playlists") ? renderPlaylist(node) : kind.equals("tracks") ? renderTrack(node) : renderUser(node));
            } else if (kind.equals("users") && sub.equals("tracks")) {
                // All of the user's tracks come back in one array, as do the favorites above. The
                // limit, offset and linked_partitioning parameters are ignored here, while the API
                // pages these lists.
                JsonArray tracks = new JsonArray();
                for (JsonElement track : data.getAsJsonArray("tracks")) {
                    if (track.getAsJsonObject().get("user").getAsString().equals(node.get("id").getAsString())) {
                        tracks.add(renderTrack(track.getAsJsonObject()));
                    }
                }
                Social.sendJson(exchange, 200, tracks);
            } else if (kind.equals("tracks") && sub.equals("stream") && node.has("audio")) {
                // Redirects to audio on the same API host, where the API sends the client to a
                // separate media host.
                Social.redirect(exchange, "https://api.soundcloud.com/files/social/soundcloud/" + node.get("audio").getAsString());
            } else {
                error(exchange, 404, "404 - Not Found");
            }
        }
    }

    private static void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject client = client(params.get("client_id"));
        if (client == null || !client.get("client_secret").getAsString().equals(params.get("client_secret"))) {
            error(exchange, 401, "invalid_client");
            return;
        }
        String accountId;
        if ("authorization_code".equals(params.get("grant_type"))) {
            String[] code = CODES.remove(String.valueOf(params.get("code")));
            if (code == null || !code[0].equals(params.get("client_id")) || !code[1].equals(params.get("redirect_uri"))) {
                error(exchange, 401, "invalid_grant");
                return;
            }
            accountId = code[2];
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            String[] refresh = REFRESH_TOKENS.remove(String.valueOf(params.get("refresh_token")));
            if (refresh == null || !refresh[0].equals(params.get("client_id"))) {
                error(exchange, 401, "invalid_grant");
                return;
            }
            accountId = refresh[1];
        } else {
            error(exchange, 400, "unsupported_grant_type");
            return;
        }
        String access = Social.token();
        String refresh = Social.token();
        TOKENS.put(access, new Object[] {accountId, System.currentTimeMillis() + 3600 * 1000L});
        REFRESH_TOKENS.put(refresh, new String[] {params.get("client_id"), accountId});
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("expires_in", 3600);
        token.addProperty("scope", "*");
        token.addProperty("refresh_token", refresh);
        Social.sendJson(exchange, 200, token);
    }

    /**
     * Playlists carry only these fields, without the API's artwork_url or description.
     */
    private static JsonObject renderPlaylist(JsonObject set) {
        JsonObject user = byId(_data.getAsJsonArray("users"), set.get("user").getAsString());
        JsonArray tracks = new JsonArray();
        long duration = 0;
        for (JsonElement id : set.getAsJsonArray("tracks")) {
            JsonObject track = byId(_data.getAsJsonArray("tracks"), id.getAsString());
            tracks.add(renderTrack(track));
            duration += track.get("duration").getAsLong();
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "playlist");
        result.addProperty("id", set.get("id").getAsLong());
        result.addProperty("title", set.get("title").getAsString());
        result.addProperty("permalink", set.get("permalink").getAsString());
        result.addProperty("permalink_url", "https://soundcloud.com/" + user.get("permalink").getAsString() + "/sets/" + set.get("permalink").getAsString());
        result.addProperty("uri", "https://api.soundcloud.com/playlists/" + set.get("id").getAsString());
        result.addProperty("duration", duration);
        result.addProperty("track_count", tracks.size());
        result.add("user", renderUser(user));
        result.add("tracks", tracks);
        return result;
    }

    /**
     * Tracks carry only these fields, without the API's artwork_url, waveform_url, genre or
     * description.
     */
    private static JsonObject renderTrack(JsonObject track) {
        JsonObject user = byId(_data.getAsJsonArray("users"), track.get("user").getAsString());
        String id = track.get("id").getAsString();
        JsonObject result = new JsonObject();
        result.addProperty("kind", "track");
        result.addProperty("id", track.get("id").getAsLong());
        result.addProperty("title", track.get("title").getAsString());
        result.addProperty("created_at", track.get("created_at").getAsString());
        result.addProperty("duration", track.get("duration").getAsLong());
        result.addProperty("permalink", track.get("permalink").getAsString());
        result.addProperty("permalink_url", "https://soundcloud.com/" + user.get("permalink").getAsString() + "/" + track.get("permalink").getAsString());
        result.addProperty("uri", "https://api.soundcloud.com/tracks/" + id);
        result.addProperty("streamable", track.has("audio"));
        if (track.has("audio")) {
            result.addProperty("stream_url", "https://api.soundcloud.com/tracks/" + id + "/stream");
        }
        result.addProperty("playback_count", track.get("playback_count").getAsInt());
        result.addProperty("favoritings_count", track.get("favoritings_count").getAsInt());
        result.add("user", renderUser(user));
        return result;
    }

    /**
     * Users carry only these fields, without the API's avatar_url, followers_count or track_count.
     */
    private static JsonObject renderUser(JsonObject user) {
        JsonObject result = new JsonObject();
        result.addProperty("kind", "user");
        result.addProperty("id", user.get("id").getAsLong());
        result.addProperty("permalink", user.get("permalink").getAsString());
        result.addProperty("username", user.get("username").getAsString());
        result.addProperty("permalink_url", "https://soundcloud.com/" + user.get("permalink").getAsString());
        result.addProperty("uri", "https://api.soundcloud.com/users/" + user.get("id").getAsString());
        return result;
    }

    static synchronized JsonObject data() throws IOException {
        if (_data == null) {
            _data = Social.load("soundcloud");
        }
        return _data;
    }

    static JsonObject client(String clientId) {
        for (JsonElement client : _data.getAsJsonArray("clients")) {
            if (client.getAsJsonObject().get("client_id").getAsString().equals(clientId)) {
                return client.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject byField(JsonArray nodes, String field, String value) {
        for (JsonElement node : nodes) {
            if (node.getAsJsonObject().has(field) && node.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value)) {
                return node.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject byId(JsonArray nodes, String id) {
        return id == null ? null : byField(nodes, "id", id);
    }

    private static JsonObject byOwner(JsonArray nodes, JsonObject user, String permalink) {
        for (JsonElement node : nodes) {
            JsonObject candidate = node.getAsJsonObject();
            if (candidate.get("user").getAsString().equals(user.get("id").getAsString())
                    && candidate.get("permalink").getAsString().equalsIgnoreCase(permalink)) {
                return candidate;
            }
        }
        return null;
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error_message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject answer = new JsonObject();
        answer.add("errors", errors);
        Social.sendJson(exchange, code, answer);
    }
}
