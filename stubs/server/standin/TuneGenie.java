/*
 * Answers a station's now-playing song from a line of a local titles file, chosen by the stream's
 * clock, rather than from the service's own data.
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for TuneGenie's track API (api.tunegenie.com), which the player asks what a station
 * plays now. /v1/music/track/?station=&lt;station&gt; answers the song the station's stand-in stream
 * (IcyStream) plays at this moment, with its song link and slugs; adding sslg and aslg asks for
 * that song's artwork. /mx/songs/&lt;slug&gt; is the song's info page.
 */
class TuneGenie implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/mx/songs/")) {
            String page = "<html><body><h1>" + path.substring("/mx/songs/".length()) + "</h1></body></html>";
            StandInServer.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        File titles = new File(StandInServer.DATA, "streams/" + query.get("station") + ".txt");
        if (!path.startsWith("/v1/music/track") || !titles.isFile()) {
            StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "No such station\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> songs = Files.readAllLines(titles.toPath(), StandardCharsets.UTF_8);
        JsonObject answer = new JsonObject();
        if (query.containsKey("sslg")) {
            for (String song : songs) {
                String[] parts = song.split(" - ", 2);
                if (slug(parts[0]).equals(query.get("aslg")) && slug(parts[1]).equals(query.get("sslg"))) {
                    JsonObject response = new JsonObject();
                    response.addProperty("artwork", "http://localhost/files/art/" + slug(song) + "/600x600bb.png");
                    answer.add("response", response);
                }
            }
        } else {
            String[] parts = IcyStream.titleAt(songs, System.currentTimeMillis()).split(" - ", 2);
            JsonObject meta = new JsonObject();
            meta.addProperty("base_url", "http://api.tunegenie.com");
            answer.add("meta", meta);
            JsonObject track = new JsonObject();
            track.addProperty("artist", parts[0]);
            track.addProperty("song", parts[1]);
            track.addProperty("songlink", "/songs/" + slug(parts[0] + " - " + parts[1]));
            track.addProperty("aslg", slug(parts[0]));
            track.addProperty("sslg", slug(parts[1]));
            JsonArray response = new JsonArray();
            response.add(track);
            answer.add("response", response);
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The song's art folder name, as ItunesSearch gives it: lower case, runs of other signs a dash. */
    private static String slug(String text) {
        return text.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
    }
}
