/*
 * Serves icon files by name. For the weather path it checks the key and the coordinates, then
 * answers from the station nearest by flat-earth distance.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for OpenWeatherMap's current weather API 2.5 (virtual host api.openweathermap.org) and
 * its icons (openweathermap.org/img/w/&lt;icon&gt;.png), which WeatherFragment asks. GET
 * /data/2.5/weather?lat=&amp;lon=&amp;appid= needs the app's key (settings_weather_api_key:
 * standin-weather-key; another gives the API's 401) and answers, as the API does, with the weather
 * station nearest to lat/lon among stubs/data/weather/current.json, in the API's shape (coord,
 * weather[], main.temp in kelvin, name, id, cod). Icons come from stubs/data/weather/icons/.
 */
class OpenWeatherMap implements HttpHandler {
    static final String API_KEY = "standin-weather-key";
    private static final Pattern ICON = Pattern.compile("/img/w/(\\w+)\\.png");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher icon = ICON.matcher(path);
        if (icon.matches()) {
            File file = new File(StandInServer.DATA, "weather/icons/" + icon.group(1) + ".png");
            if (file.isFile()) {
                StandInServer.send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        if (!path.equals("/data/2.5/weather")) {
            error(exchange, 404, "Internal error");
            return;
        }
        Map<String, String> params = Social.params(exchange);
        if (!API_KEY.equals(params.get("appid"))) {
            error(exchange, 401, "Invalid API key. Please see http://openweathermap.org/faq#error401 for more info.");
            return;
        }
        double lat;
        double lon;
        try {
            // Any number is accepted, so a latitude beyond ±90 gets no 400 as it would from the
            // API. The units, lang and q parameters are ignored, so temperatures never switch to
            // Celsius or Fahrenheit as the API's do.
            lat = Double.parseDouble(params.get("lat"));
            lon = Double.parseDouble(params.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            error(exchange, 400, "wrong latitude");
            return;
        }
        JsonArray stations = JsonParser.parseString(new String(Files.readAllBytes(
                new File(StandInServer.DATA, "weather/current.json").toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement element : stations) {
            JsonObject station = element.getAsJsonObject();
            double dLat = station.get("lat").getAsDouble() - lat;
            double dLon = (station.get("lon").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < best) {
                best = distance;
                nearest = station;
            }
        }
        JsonObject coord = new JsonObject();
        coord.addProperty("lon", lon);
        coord.addProperty("lat", lat);
        JsonArray weather = new JsonArray();
        weather.add(nearest.get("weather"));
        JsonObject main = new JsonObject();
        main.add("temp", nearest.get("temp"));
        // Humidity is a fixed 60 here rather than a measured value.
        main.addProperty("humidity", 60);
        JsonObject answer = new JsonObject();
        answer.add("coord", coord);
        answer.add("weather", weather);
        answer.addProperty("base", "stations");
        answer.add("main", main);
        answer.addProperty("dt", System.currentTimeMillis() / 1000);
        answer.add("id", nearest.get("id"));
        answer.add("name", nearest.get("name"));
        answer.addProperty("cod", 200);
        Social.sendJson(exchange, 200, answer);
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("cod", code);
        answer.addProperty("message", message);
        Social.sendJson(exchange, code, answer);
    }
}
