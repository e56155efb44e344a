/*
 * Checks key, then part, then maxResults, rereads the video data file on each request, filters and
 * optionally sorts it, and builds the response JSON by hand; every error goes through sendError's
 * shared JSON envelope.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the YouTube Data API v3 (virtual host www.googleapis.com), the search list that
 * com.quavaren.wallaby.YouTubeJsonRequest reads: GET /youtube/v3/search with part (must hold
 * "snippet" for the snippet to be sent), key (required, else 403), and the filters channelId and
 * q (words in the title or description), order=date (newest first; otherwise the data's order)
 * and maxResults (0-50, default 5). The videos are those of stubs/data/youtube/videos.json. Each
 * result has the API's shape: {"id":{"kind":"youtube#video","videoId":..},"snippet":{publishedAt,
 * channelId, title, description, thumbnails.default.url, channelTitle}}.
 */
class YouTubeServer implements HttpHandler {
    private static final File VIDEOS = new File(StandInServer.DATA, "youtube/videos.json");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"/youtube/v3/search".equals(exchange.getRequestURI().getPath())) {
            sendError(exchange, 404, "notFound", "Not Found");
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String part = query.get("part");
        if (query.get("key") == null || query.get("key").isEmpty()) {
            sendError(exchange, 403, "forbidden", "The request is missing a valid API key.");
            return;
        }
        if (part == null || part.isEmpty()) {
            sendError(exchange, 400, "required", "Required parameter: part");
            return;
        }
        int maxResults = 5;
        if (query.containsKey("maxResults")) {
            try {
                maxResults = Integer.parseInt(query.get("maxResults"));
            } catch (NumberFormatException e) {
                maxResults = -1;
            }
            if (maxResults < 0 || maxResults > 50) {
                sendError(exchange, 400, "invalidValue", "Invalid value for maxResults");
                return;
            }
        }
        boolean withSnippet = part.contains("snippet");
        String channelId = query.get("channelId");
        String q = query.get("q");

        List<JsonObject> videos = new ArrayList<>();
        try (Reader reader = new InputStreamReader(Files.newInputStream(VIDEOS.toPath()), StandardCharsets.UTF_8)) {
            for (JsonElement element : new JsonParser().parse(reader).getAsJsonArray()) {
                JsonObject video = element.getAsJsonObject();
                if (channelId != null && !channelId.equals(video.get("channelId").getAsString())) {
                    continue;
                }
                if (q != null && !matches(video, q)) {
                    continue;
                }
                videos.add(video);
            }
        }
        // Without order=date the data file's order is kept, unlike the real API, whose default
        // order is relevance.
        if ("date".equals(query.get("order"))) {
            // ISO 8601 times in UTC sort as text.
            videos.sort((a, b) -> b.get("publishedAt").getAsString().compareTo(a.get("publishedAt").getAsString()));
        }

        JsonArray items = new JsonArray();
        for (JsonObject video : videos.subList(0, Math.min(maxResults, videos.size()))) {
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#searchResult");
            JsonObject id = new JsonObject();
            // Every item gets the kind youtube#video, while the real API can also return channels
            // and playlists unless type=video is asked for.
            id.addProperty("kind", "youtube#video");
            id.addProperty("videoId", video.get("videoId").getAsString());
            item.add("id", id);
            if (withSnippet) {
                JsonObject snippet = new JsonObject();
                snippet.addProperty("publishedAt", video.get("publishedAt").getAsString());
                snippet.addProperty("channelId", video.get("channelId").getAsString());
                snippet.addProperty("title", video.get("title").getAsString());
                snippet.addProperty("description", video.get("description").getAsString());
                JsonObject thumbnail = new JsonObject();
                thumbnail.addProperty("url", video.get("thumbnail").getAsString());
                thumbnail.addProperty("width", 120);
                thumbnail.addProperty("height", 90);
                JsonObject thumbnails = new JsonObject();
                // Only the default size is sent, whereas the real API also gives medium and high
                // thumbnails.
                thumbnails.add("default", thumbnail);
                snippet.add("thumbnails", thumbnails);
                snippet.addProperty("channelTitle", video.get("channelTitle").getAsString());
                // Always none here; the real API reports live or upcoming broadcasts as such.
                snippet.addProperty("liveBroadcastContent", "none");
                item.add("snippet", snippet);
            }
            items.add(item);
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalResults", videos.size());
        pageInfo.addProperty("resultsPerPage", maxResults);
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "youtube#searchListResponse");
        answer.add("pageInfo", pageInfo);
        answer.add("items", items);
        StandInServer.send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean matches(JsonObject video, String q) {
        String text = (video.get("title").getAsString() + " " + video.get("description").getAsString()).toLowerCase(Locale.US);
        for (String word : q.toLowerCase(Locale.US).split("\\s+")) {
            if (!word.isEmpty() && !text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                query.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void sendError(HttpExchange exchange, int code, String reason, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("domain", "youtube.search");
        error.addProperty("reason", reason);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        body.add("errors", errors);
        JsonObject answer = new JsonObject();
        answer.add("error", body);
        StandInServer.send(exchange, code, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
