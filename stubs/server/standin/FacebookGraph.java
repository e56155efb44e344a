package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in for the Facebook Graph API (virtual host graph.facebook.com), as the Facebook SDK and
 * the app call it: single requests (GET, POST, DELETE; parameters in the query or the form body,
 * url-encoded, gzip or multipart) and batches (POST / with "batch"), on paths with or without a
 * version (/v2.9/...). Answers from stubs/data/social/facebook.json:
 * <ul>
 * <li>/oauth/access_token?client_id&amp;client_secret&amp;grant_type=client_credentials: the app token
 * "id|secret" of a known app;</li>
 * <li>/{page}/posts and /{page}/feed: the posts to that page (id or username) or person, newest
 * first, at most "limit" (25); POST /{page}/feed adds one, if the page lets visitors post;</li>
 * <li>/{id}: an app, page, person, post, comment or photo; /me: the signed-in person;</li>
 * <li>/{post}/comments (GET, POST), /{post}/likes (POST, DELETE), DELETE /{comment} (its
 * author only), /{id}/picture (a redirect to the picture).</li>
 * </ul>
 * Objects carry only the asked "fields" (nested as comments{from,message}) and their id; without
 * "fields", all of them. Reading needs an access token (the app token, or a person's token from
 * {@link FacebookDialogs}); writing needs a person's token with publish_actions. Changes stay in
 * memory while the server runs.
 */
class FacebookGraph implements HttpHandler {
    /** The tokens people got from the login dialog: token to person id and granted permissions. */
    static final Map<String, String[]> USER_TOKENS = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());

    private static JsonObject _data;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = Social.params(exchange);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        // A batch of any size is run here, and an entry's "name" and references to earlier results
        // are ignored, while the Graph API caps a batch at 50 requests and resolves such
        // references between entries.
        if ("POST".equals(method) && params.containsKey("batch") && path.replaceFirst("^/(v\\d+\\.\\d+/?)?", "").isEmpty()) {
            Social.sendJson(exchange, 200, batch(params));
            return;
        }
        Answer answer;
        synchronized (FacebookGraph.class) {
            answer = answer(method, path, params);
        }
        if (answer.location != null) {
            Social.redirect(exchange, answer.location);
        } else {
            Social.sendJson(exchange, answer.code, answer.body);
        }
    }

    /** Each request of the batch in turn; an entry without a token takes the batch's. */
    private JsonArray batch(Map<String, String> params) {
        JsonArray answers = new JsonArray();
        for (JsonElement element : new JsonParser().parse(params.get("batch")).getAsJsonArray()) {
            JsonObject request = element.getAsJsonObject();
            String url = request.get("relative_url").getAsString();
            int query = url.indexOf('?');
            Map<String, String> requestParams = new LinkedHashMap<>();
            if (params.containsKey("access_token")) {
                requestParams.put("access_token", params.get("access_token"));
            }
            Social.parseForm(query < 0 ? null : url.substring(query + 1), requestParams);
            if (request.has("body")) {
                Social.parseForm(request.get("body").getAsString(), requestParams);
            }
            String method = request.has("method") ? request.get("method").getAsString().toUpperCase(Locale.US) : "GET";
            Answer answer;
            synchronized (FacebookGraph.class) {
                answer = answer(method, "/" + (query < 0 ? url : url.substring(0, query)).replaceFirst("^/", ""), requestParams);
            }
            JsonObject result = new JsonObject();
            result.addProperty("code", answer.code);
            JsonArray headers = new JsonArray();
            JsonObject contentType = new JsonObject();
            contentType.addProperty("name", "Content-Type");
            contentType.addProperty("value", "text/javascript; charset=UTF-8");
            headers.add(contentType);
            result.add("headers", headers);
            result.addProperty("body", answer.body.toString());
            answers.add(result);
        }
        return answers;
    }

    private Answer answer(String method, String path, Map<String, String> params) throws RuntimeException {
        JsonObject data;
        try {
            data = data();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<String> parts = new ArrayList<>(Arrays.asList(path.replaceFirst("^/(v\\d+\\.\\d+)?/?", "").split("/")));
        parts.remove("");
        // Only the client_credentials grant is served; the Graph API's token endpoint also
        // exchanges login codes and, with fb_exchange_token, long-lived person tokens.
        if (parts.size() == 2 && parts.get(0).equals("oauth") && parts.get(1).equals("access_token")) {
            return appToken(data, params);
        }
        if (parts.isEmpty() || parts.size() > 2) {
            return error(400, 2500, "Unknown path components: " + path);
        }
        JsonObject viewer = null;
        Set<String> permissions = Collections.emptySet();
        // The token is read only from the access_token parameter, whereas the Graph API also
        // accepts it in an Authorization header.
        String token = params.get("access_token");
        JsonObject node = parts.get(0).equals("me") ? null : find(data, parts.get(0));
        boolean isApp = node != null && "app".equals(kind(data, node));
        boolean isPicture = parts.size() == 2 && parts.get(1).equals("picture");
        if (token != null && !token.isEmpty()) {
            String[] user = USER_TOKENS.get(token);
            if (user != null) {
                viewer = byId(data.getAsJsonArray("users"), user[0]);
                // Person tokens are never expired or revoked here, although the login dialog
                // states an expires_in; the Graph API refuses an expired token with code 190.
                permissions = new HashSet<>(Arrays.asList(user[1].split(",")));
            } else if (!isAppToken(data, token)) {
                return error(400, 190, "Invalid OAuth access token.");
            }
        } else if (!(isApp && parts.size() == 1) && !isPicture) {
            return error(400, 104, "An access token is required to request this resource.");
        }
        if (parts.get(0).equals("me")) {
            if (viewer == null) {
                return error(400, 2500, "An active access token must be used to query information about the current user.");
            }
            node = viewer;
        }
        if (node == null) {
            return error(404, 803, "(#803) Some of the aliases you requested do not exist: " + parts.get(0));
        }
        String kind = kind(data, node);
        String edge = parts.size() == 2 ? parts.get(1) : null;
        boolean canWrite = viewer != null && permissions.contains("publish_actions");

        if (edge == null && "GET".equals(method)) {
            return new Answer(200, render(data, kind, node, params.get("fields"), viewer));
        }
        if (edge == null && "DELETE".equals(method) && kind.equals("comment")) {
            if (!canWrite || !node.get("from").getAsString().equals(viewer.get("id").getAsString())) {
                return error(403, 200, "(#200) Permissions error");
            }
            for (JsonElement post : data.getAsJsonArray("posts")) {
                post.getAsJsonObject().getAsJsonArray("comments").remove(node);
            }
            return success();
        }
        if ("picture".equals(edge)) {
            String id = node.get("id").getAsString();
            // Every picture request is redirected, and type, width, height and redirect=false are
            // ignored; the Graph API chooses the size from them and, with redirect=false, answers
            // JSON instead of redirecting.
            return new Answer("/files/social/facebook/" + (new File(Social.DATA.getParentFile(), "files/social/facebook/" + id + ".png").isFile() ? id : "user") + ".png");
        }
        if ((kind.equals("page") || kind.equals("user")) && ("posts".equals(edge) || "feed".equals(edge))) {
            if ("POST".equals(method) && "feed".equals(edge)) {
                // Only pages take new feed posts here, while the Graph API, given publish_actions,
                // also let a person post to their own feed through /me/feed.
                if (!canWrite || !kind.equals("page") || !node.get("can_post").getAsBoolean()) {
                    return error(403, 200, "(#200) The user hasn't authorized the application to perform this action");
                }
                // A message is required here, whereas the Graph API also takes a feed post that
                // has only a link attachment.
                String message = params.get("message");
                if (message == null || message.trim().isEmpty()) {
                    return error(400, 100, "(#100) Missing message or attachment");
                }
                JsonObject post = new JsonObject();
                String pageId = node.get("id").getAsString();
                post.addProperty("id", pageId + "_" + (5000 + data.getAsJsonArray("posts").size() + 1));
                post.addProperty("to", pageId);
                post.addProperty("from", viewer.get("id").getAsString());
                post.addProperty("type", "status");
                post.addProperty("created_time", now());
                post.addProperty("message", message);
                post.add("likes", new JsonArray());
                post.add("comments", new JsonArray());
                data.getAsJsonArray("posts").add(post);
                return idAnswer(post);
            }
            if (!"GET".equals(method)) {
                return error(400, 100, "(#100) Unsupported method");
            }
            List<JsonObject> posts = new ArrayList<>();
            for (JsonElement post : data.getAsJsonArray("posts")) {
                if (post.getAsJsonObject().get("to").getAsString().equals(node.get("id").getAsString())) {
                    posts.add(post.getAsJsonObject());
                }
            }
            // ISO dates of one zone sort as text: newest first.
            Collections.sort(posts, (a, b) -> b.get("created_time").getAsString().compareTo(a.get("created_time").getAsString()));
            // The answer holds only "data", with no paging cursors or next link, so posts beyond
            // limit cannot be fetched; the Graph API adds a paging object to reach them.
            return new Answer(200, list(data, "post", posts, Social.number(params.get("limit"), 25), params.get("fields"), viewer));
        }
        if (kind.equals("post") && "comments".equals(edge)) {
            JsonArray comments = node.getAsJsonArray("comments");
            if ("POST".equals(method)) {
                if (!canWrite) {
                    return error(403, 200, "(#200) The user hasn't authorized the application to perform this action");
                }
                JsonObject comment = new JsonObject();
                comment.addProperty("id", node.get("id").getAsString() + "_" + (comments.size() + 1 + deletedCount(node)));
                comment.addProperty("from", viewer.get("id").getAsString());
                comment.addProperty("message", params.containsKey("message") ? params.get("message") : "");
                comment.addProperty("created_time", now());
                comments.add(comment);
                return idAnswer(comment);
            }
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement comment : comments) {
                list.add(comment.getAsJsonObject());
            }
            return new Answer(200, list(data, "comment", list, Social.number(params.get("limit"), 25), params.get("fields"), viewer));
        }
        if (kind.equals("post") && "likes".equals(edge)) {
            JsonArray likes = node.getAsJsonArray("likes");
            if ("GET".equals(method)) {
                return new Answer(200, render(data, kind, node, "likes", viewer).get("likes"));
            }
            if (!canWrite) {
                return error(403, 200, "(#200) The user hasn't authorized the application to perform this action");
            }
            JsonPrimitive user = new JsonPrimitive(viewer.get("id").getAsString());
            likes.remove(user);
            if (!"DELETE".equals(method)) {
                likes.add(user);
            }
            return success();
        }
        return error(400, 2500, "Unknown path components: " + path);
    }

    private static int deletedCount(JsonObject post) {
        // Comment ids go on from the highest one given, also after deletions.
        int highest = 0;
        for (JsonElement comment : post.getAsJsonArray("comments")) {
            String id = comment.getAsJsonObject().get("id").getAsString();
            highest = Math.max(highest, Social.number(id.substring(id.lastIndexOf('_') + 1), 0));
        }
        return Math.max(0, highest - post.getAsJsonArray("comments").size());
    }

    private static Answer appToken(JsonObject data, Map<String, String> params) {
        JsonObject app = byId(data.getAsJsonArray("apps"), params.get("client_id"));
        if (app == null || !"client_credentials".equals(params.get("grant_type"))) {
            return error(400, 101, "Error validating application. Invalid application ID.");
        }
        if (!app.get("secret").getAsString().equals(params.get("client_secret"))) {
            return error(400, 1, "Error validating client secret.");
        }
        JsonObject token = new JsonObject();
        token.addProperty("access_token", app.get("id").getAsString() + "|" + app.get("secret").getAsString());
        token.addProperty("token_type", "bearer");
        return new Answer(200, token);
    }

    private static boolean isAppToken(JsonObject data, String token) {
        for (JsonElement app : data.getAsJsonArray("apps")) {
            String id = app.getAsJsonObject().get("id").getAsString();
            if (token.equals(id + "|" + app.getAsJsonObject().get("secret").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** The node of that id (or page username), wherever it is in the data. */
    private static JsonObject find(JsonObject data, String id) {
        for (String kind : new String[] {"apps", "pages", "users", "posts", "photos"}) {
            for (JsonElement element : data.getAsJsonArray(kind)) {
                JsonObject node = element.getAsJsonObject();
                if (node.get("id").getAsString().equals(id) || node.has("username") && node.get("username").getAsString().equalsIgnoreCase(id)) {
                    return node;
                }
            }
        }
        for (JsonElement post : data.getAsJsonArray("posts")) {
            JsonObject comment = byId(post.getAsJsonObject().getAsJsonArray("comments"), id);
            if (comment != null) {
                return comment;
            }
        }
        return null;
    }

    private static String kind(JsonObject data, JsonObject node) {
        if (data.getAsJsonArray("apps").contains(node)) {
            return "app";
        } else if (data.getAsJsonArray("pages").contains(node)) {
            return "page";
        } else if (data.getAsJsonArray("users").contains(node)) {
            return "user";
        } else if (data.getAsJsonArray("posts").contains(node)) {
            return "post";
        } else if (data.getAsJsonArray("photos").contains(node)) {
            return "photo";
        }
        return "comment";
    }

    private static JsonObject byId(JsonArray nodes, String id) {
        for (JsonElement node : nodes) {
            if (node.getAsJsonObject().get("id").getAsString().equals(id)) {
                return node.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject list(JsonObject data, String kind, List<JsonObject> nodes, int limit, String fields, JsonObject viewer) {
        JsonArray list = new JsonArray();
        for (JsonObject node : nodes.subList(0, Math.min(Math.max(limit, 0), nodes.size()))) {
            list.add(render(data, kind, node, fields, viewer));
        }
        JsonObject result = new JsonObject();
        result.add("data", list);
        return result;
    }

    /** The node as the Graph API shows it: the asked fields (all without a fields parameter) and id. */
    private static JsonObject render(JsonObject data, String kind, JsonObject node, String fields, JsonObject viewer) {
        JsonObject full = new JsonObject();
        for (Map.Entry<String, JsonElement> field : node.entrySet()) {
            String name = field.getKey();
            // The email field is never returned here, while the Graph API gives it for the
            // signed-in person when the token holds the email permission.
            if (name.equals("secret") || name.equals("password") || name.equals("email") || name.equals("to")) {
                continue;
            }
            if (name.equals("from")) {
                JsonObject from = find(data, field.getValue().getAsString());
                JsonObject author = new JsonObject();
                author.addProperty("id", from.get("id").getAsString());
                author.addProperty("name", from.get("name").getAsString());
                full.add("from", author);
            } else if (name.equals("likes")) {
                JsonArray likes = new JsonArray();
                for (JsonElement id : field.getValue().getAsJsonArray()) {
                    JsonObject user = find(data, id.getAsString());
                    JsonObject like = new JsonObject();
                    like.addProperty("id", user.get("id").getAsString());
                    like.addProperty("name", user.get("name").getAsString());
                    likes.add(like);
                }
                JsonObject connection = new JsonObject();
                connection.add("data", likes);
                full.add("likes", connection);
            } else if (name.equals("comments")) {
                full.add("comments", new JsonObject());
            } else if (name.equals("shares")) {
                JsonObject shares = new JsonObject();
                shares.addProperty("count", field.getValue().getAsInt());
                full.add("shares", shares);
            } else {
                full.add(name, field.getValue());
            }
        }
        if (kind.equals("user")) {
            full.addProperty("link", "https://www.facebook.com/" + node.get("id").getAsString());
        } else if (kind.equals("comment")) {
            full.addProperty("can_remove", viewer != null && viewer.get("id").getAsString().equals(node.get("from").getAsString()));
        }
        Map<String, String> asked = parseFields(fields);
        if (full.has("comments")) {
            List<JsonObject> comments = new ArrayList<>();
            for (JsonElement comment : node.getAsJsonArray("comments")) {
                comments.add(comment.getAsJsonObject());
            }
            // Nested comments always list every comment with no limit or paging, unlike the Graph
            // API, which pages nested connections as well.
            full.add("comments", list(data, "comment", comments, Integer.MAX_VALUE, asked == null ? null : asked.get("comments"), viewer));
        }
        if (asked == null) {
            return full;
        }
        JsonObject result = new JsonObject();
        for (String name : asked.keySet()) {
            if (full.has(name)) {
                result.add(name, full.get(name));
            }
        }
        result.add("id", full.get("id"));
        return result;
    }

    /** "a,b{c,d},e" gives a, b (with "c,d") and e; null when no fields are asked. */
    private static Map<String, String> parseFields(String fields) {
        // Field modifiers are not parsed: "comments.limit(5){message}" yields the name
        // "comments.limit(5)", which matches no field, while the Graph API understands modifiers
        // such as limit and summary.
        if (fields == null || fields.trim().isEmpty()) {
            return null;
        }
        Map<String, String> result = new LinkedHashMap<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String field = fields.substring(start, i).trim();
                int brace = field.indexOf('{');
                result.put(brace < 0 ? field : field.substring(0, brace), brace < 0 ? null : field.substring(brace + 1, field.length() - 1));
                start = i + 1;
            }
        }
        return result;
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static synchronized JsonObject data() throws IOException {
        if (_data == null) {
            _data = Social.load("facebook");
        }
        return _data;
    }

    private static Answer idAnswer(JsonObject node) {
        JsonObject id = new JsonObject();
        id.add("id", node.get("id"));
        return new Answer(200, id);
    }

    private static Answer success() {
        JsonObject success = new JsonObject();
        success.addProperty("success", true);
        return new Answer(200, success);
    }

    private static Answer error(int status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        // Only codes 190 and 104 get the OAuthException type here, while the Graph API also uses
        // it for others such as (#200) permission errors; the stub's error object also lacks the
        // fbtrace_id the Graph API includes.
        error.addProperty("type", code == 190 || code == 104 ? "OAuthException" : "GraphMethodException");
        error.addProperty("code", code);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return new Answer(status, body);
    }

    private static final class Answer {
        final int code;
        final JsonElement body;
        final String location;

        Answer(int code, JsonElement body) {
            this.code = code;
            this.body = body;
            this.location = null;
        }

        Answer(String location) {
            this.code = 302;
            this.body = new JsonObject();
            this.location = location;
        }
    }
}
