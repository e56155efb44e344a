/*
 * Answers geocoding lookups from a local list of places by matching address words to a city, state
 * or postal code. Google's service needs an API key and resolves addresses worldwide; here any key
 * parameter is ignored, and every result is placed in the United States.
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
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Google's Geocoding API (virtual host maps.googleapis.com), which
 * volley.GeocoderRequest asks: GET /maps/api/geocode/json?address=... answers from the places in
 * stubs/data/geocoding/places.json. A place matches when every word of the address is its city,
 * its state (short or long name) or its postal code; the answer has the API's shape (status "OK"
 * with results holding address_components and geometry.location, or "ZERO_RESULTS").
 */
class GoogleGeocoding implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Only the JSON output is served here. Google's service also offers /maps/api/geocode/xml,
        // which gets 404 from this handler.
        if (!exchange.getRequestURI().getPath().equals("/maps/api/geocode/json")) {
            StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> params = Social.params(exchange);
        String address = params.containsKey("address") ? params.get("address").toLowerCase(Locale.US) : "";
        JsonArray places = JsonParser.parseString(new String(Files.readAllBytes(
                new File(StandInServer.DATA, "geocoding/places.json").toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        JsonArray results = new JsonArray();
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            if (matches(address, place)) {
                results.add(result(place));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("status", address.trim().isEmpty() ? "INVALID_REQUEST" : results.size() > 0 ? "OK" : "ZERO_RESULTS");
        Social.sendJson(exchange, 200, answer);
    }

    private static boolean matches(String address, JsonObject place) {
        String city = place.get("city").getAsString().toLowerCase(Locale.US);
        String names = " " + city + " " + place.get("state").getAsString().toLowerCase(Locale.US) + " "
                + place.get("state_name").getAsString().toLowerCase(Locale.US) + " " + place.get("zip").getAsString() + " ";
        String[] words = address.split("[\\s,]+");
        boolean any = false;
        for (String word : words) {
            if (!word.isEmpty()) {
                any = true;
                if (!names.contains(" " + word + " ") && !city.contains(word)) {
                    return false;
                }
            }
        }
        return any;
    }

    private static JsonObject result(JsonObject place) {
        JsonArray components = new JsonArray();
        components.add(component(place.get("zip").getAsString(), place.get("zip").getAsString(), "postal_code"));
        components.add(component(place.get("city").getAsString(), place.get("city").getAsString(), "locality"));
        components.add(component(place.get("state_name").getAsString(), place.get("state").getAsString(), "administrative_area_level_1"));
        components.add(component("United States", "US", "country"));
        JsonObject location = new JsonObject();
        location.add("lat", place.get("lat"));
        location.add("lng", place.get("lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        geometry.addProperty("location_type", "APPROXIMATE");
        JsonObject result = new JsonObject();
        result.add("address_components", components);
        result.addProperty("formatted_address", place.get("city").getAsString() + ", " + place.get("state").getAsString() + " " + place.get("zip").getAsString() + ", USA");
        result.add("geometry", geometry);
        JsonArray types = new JsonArray();
        types.add("locality");
        types.add("political");
        result.add("types", types);
        return result;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonObject component = new JsonObject();
        component.addProperty("long_name", longName);
        component.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        component.add("types", types);
        return component;
    }
}
