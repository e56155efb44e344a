/*
 * Answers an iTunes-style search from the station song lists, keeping songs that hold every word
 * of the term, up to the limit.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Stand-in for the iTunes search API (ax.phobos.apple.com.edgesuite.net), which the player asks for
 * album art. It searches the songs the stations play (stubs/data/streams/*.txt, "Artist - Title" a
 * line): a song matches when every word of the term is in its artist or title. Each song's art is
 * a placeholder under stubs/data/files/art/&lt;slug&gt;/.
 */
class ItunesSearch implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String term = "";
        int limit = 50;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            String value = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
            if (parts[0].equals("term")) {
                term = value.toLowerCase(Locale.US);
            } else if (parts[0].equals("limit")) {
                // Only term and limit are read, so media, entity and country are ignored, and the
                // limit is not capped, unlike the API's maximum of 200.
                limit = Integer.parseInt(value);
            }
        }
        JsonArray results = new JsonArray();
        File[] stations = new File(StandInServer.DATA, "streams").listFiles((dir, name) -> name.endsWith(".txt"));
        for (File station : stations == null ? new File[0] : stations) {
            for (String line : Files.readAllLines(station.toPath(), StandardCharsets.UTF_8)) {
                String[] song = line.split(" - ", 2);
                if (song.length == 2 && results.size() < limit && matches(term, line.toLowerCase(Locale.US))) {
                    String slug = line.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
                    JsonObject result = new JsonObject();
                    result.addProperty("artistName", song[0].trim());
                    result.addProperty("trackName", song[1].trim());
                    result.addProperty("artworkUrl100", "http://localhost/files/art/" + slug + "/100x100bb.png");
                    results.add(result);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCount", results.size());
        answer.add("results", results);
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean matches(String term, String song) {
        for (String word : term.split("\\s+")) {
            if (!word.isEmpty() && !song.contains(word)) {
                return false;
            }
        }
        return !term.trim().isEmpty();
    }
}
