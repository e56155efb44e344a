/*
 * Answers Instagram API v1 calls from a data file that is read on the first request and then kept,
 * so later edits to that file are not seen while the server runs.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Instagram API v1 (virtual host api.instagram.com), answering from
 * stubs/data/social/instagram.json: GET /v1/tags/{tag}/media/recent (the media whose caption
 * holds #tag), /v1/users/search?q= (the accounts whose user name or full name holds q, an exact
 * user name first) and /v1/users/{id}/media/recent (that account's media), newest first, at most
 * "count" (20). Each call needs a known access_token or client_id, as the API v1 took them.
 * Answers have the API's shape: {"meta":{"code":200},"data":[...]}, and an error's meta.
 */
class InstagramApi implements HttpHandler {
    private static final Pattern TAG_MEDIA = Pattern.compile("/v1/tags/([^/]+)/media/recent/?");
    private static final Pattern USER_MEDIA = Pattern.compile("/v1/users/([^/]+)/media/recent/?");
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");

    private static JsonObject _data;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = Social.params(exchange);
        String path = exchange.getRequestURI().getPath();
        synchronized (InstagramApi.class) {
            if (_data == null) {
                _data = Social.load("instagram");
            }
            if (!contains("tokens", params.get("access_token")) && !contains("clients", params.get("client_id"))) {
                error(exchange, 400, "OAuthParameterException", params.containsKey("access_token")
                        ? "The access_token provided is invalid." : "Missing client_id or access_token URL parameter.");
                return;
            }
            int count = Social.number(params.get("count"), 20);
            Matcher tag = TAG_MEDIA.matcher(path);
            Matcher user = USER_MEDIA.matcher(path);
            JsonArray data = new JsonArray();
            if (path.matches("/v1/users/search/?")) {
                String query = params.containsKey("q") ? params.get("q").toLowerCase(Locale.US) : "";
                List<JsonObject> found = new ArrayList<>();
                for (JsonElement element : _data.getAsJsonArray("users")) {
                    JsonObject account = element.getAsJsonObject();
                    if (!query.isEmpty() && (account.get("username").getAsString().toLowerCase(Locale.US).contains(query)
                            || account.get("full_name").getAsString().toLowerCase(Locale.US).contains(query))) {
                        found.add(account);
                    }
                }
                Collections.sort(found, (a, b) -> Boolean.compare(!a.get("username").getAsString().equalsIgnoreCase(query),
                        !b.get("username").getAsString().equalsIgnoreCase(query)));
                for (JsonObject account : found.subList(0, Math.min(count, found.size()))) {
                    data.add(renderUser(account));
                }
            } else if (tag.matches() || user.matches()) {
                if (user.matches() && userById(user.group(1)) == null) {
                    error(exchange, 400, "APINotFoundError", "this user does not exist");
                    return;
                }
                List<JsonObject> found = new ArrayList<>();
                for (JsonElement element : _data.getAsJsonArray("media")) {
                    JsonObject medium = element.getAsJsonObject();
                    if (tag.matches() ? tags(medium).contains(Social.decode(tag.group(1)).toLowerCase(Locale.US))
                            : medium.get("user").getAsString().equals(user.group(1))) {
                        found.add(medium);
                    }
                }
                Collections.sort(found, (a, b) -> Long.compare(b.get("created_time").getAsLong(), a.get("created_time").getAsLong()));
                for (JsonObject medium : found.subList(0, Math.min(count, found.size()))) {
                    data.add(render(medium));
                }
            } else {
                error(exchange, 404, "APINotFoundError", "invalid resource");
                return;
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("code", 200);
            JsonObject answer = new JsonObject();
            // Pagination is always an empty object, so no next_url is ever given and a client
            // cannot page past the first count items. The real API gave next_url when more items
            // remained.
            answer.add("pagination", new JsonObject());
            answer.add("meta", meta);
            answer.add("data", data);
            Social.sendJson(exchange, 200, answer);
        }
    }

    private static JsonObject render(JsonObject medium) {
        JsonObject user = renderUser(userById(medium.get("user").getAsString()));
        JsonObject result = new JsonObject();
        result.addProperty("id", medium.get("id").getAsString());
        result.addProperty("type", medium.get("type").getAsString());
        result.addProperty("created_time", medium.get("created_time").getAsString());
        result.addProperty("link", "https://www.instagram.com/p/" + medium.get("code").getAsString() + "/");
        JsonObject image = new JsonObject();
        image.addProperty("url", "http://localhost/files/social/instagram/" + medium.get("image").getAsString());
        image.addProperty("width", 640);
        image.addProperty("height", 640);
        JsonObject images = new JsonObject();
        // Only standard_resolution is given. The real API also gave thumbnail and low_resolution,
        // so a client that reads those finds nothing.
        images.add("standard_resolution", image);
        result.add("images", images);
        if (medium.has("caption")) {
            JsonObject caption = new JsonObject();
            caption.addProperty("id", medium.get("id").getAsString() + "_caption");
            caption.addProperty("text", medium.get("caption").getAsString());
            caption.addProperty("created_time", medium.get("created_time").getAsString());
            caption.add("from", user);
            result.add("caption", caption);
        } else {
            result.add("caption", JsonNull.INSTANCE);
        }
        JsonArray tags = new JsonArray();
        for (String tag : tags(medium)) {
            tags.add(tag);
        }
        result.add("tags", tags);
        result.add("user", user);
        return result;
    }

    private static List<String> tags(JsonObject medium) {
        List<String> tags = new ArrayList<>();
        if (medium.has("caption")) {
            Matcher matcher = HASHTAG.matcher(medium.get("caption").getAsString());
            while (matcher.find()) {
                tags.add(matcher.group(1).toLowerCase(Locale.US));
            }
        }
        return tags;
    }

    private static JsonObject renderUser(JsonObject account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.get("id").getAsString());
        user.addProperty("username", account.get("username").getAsString());
        user.addProperty("full_name", account.get("full_name").getAsString());
        user.addProperty("profile_picture", "http://localhost/files/social/instagram/user" + account.get("id").getAsString() + ".png");
        return user;
    }

    private static JsonObject userById(String id) {
        for (JsonElement user : _data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("id").getAsString().equals(id)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean contains(String list, String value) {
        for (JsonElement element : _data.getAsJsonArray(list)) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static void error(HttpExchange exchange, int code, String type, String message) throws IOException {
        JsonObject meta = new JsonObject();
        meta.addProperty("error_type", type);
        meta.addProperty("code", code);
        meta.addProperty("error_message", message);
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        Social.sendJson(exchange, code, answer);
    }
}
