/*
 * Parses each POST body as a JSON object. Request calls get the strategies from the data file,
 * filtered by permission type, excluded ids and creative type. Report calls get a match check on
 * the strategy and creative ids. Any other method or path gets a plain-text 404.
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

/**
 * Stand-in for the ad SDK's permission strategy server (virtual host permission.service.example),
 * answering from stubs/data/ads/strategies.json (the strategies and their creatives).
 * <ul>
 * <li>POST /strategy/request: for a known apiKey and appKey pair (stubs/data/ads/apps.properties,
 * else 401), the strategies for the asked permissionTypes, not in excludedStrategies, with only
 * their creatives of the asked creativeTypes; strategies left with none are dropped.</li>
 * <li>POST /strategy/report: {"code":200} for a strategyId with that creativeId, else 404; the
 * report is logged and kept (see {@link AdServer#keep}).</li>
 * </ul>
 */
class PermissionServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject call = "POST".equals(exchange.getRequestMethod())
                ? JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject() : null;
        JsonArray strategies = AdServer.load(new File(AdServer.ADS, "strategies.json")).getAsJsonArray("strategies");
        JsonObject reply = new JsonObject();
        if (call != null && path.equals("/strategy/request")) {
            if (!AdServer.isApp(AdServer.string(call, "apiKey"), AdServer.string(call, "appKey"))) {
                reply.addProperty("code", 401);
                reply.addProperty("description", "Unknown apiKey or appKey");
                AdServer.json(exchange, 401, reply);
                return;
            }
            JsonArray found = new JsonArray();
            for (JsonElement element : strategies) {
                JsonObject strategy = element.getAsJsonObject();
                if (contains(call.get("permissionTypes"), strategy.get("permissionType"))
                        && !contains(call.get("excludedStrategies"), strategy.get("id"))) {
                    JsonArray creatives = new JsonArray();
                    for (JsonElement creative : strategy.getAsJsonArray("creatives")) {
                        if (contains(call.get("creativeTypes"), creative.getAsJsonObject().get("type"))) {
                            creatives.add(creative);
                        }
                    }
                    if (creatives.size() > 0) {
                        strategy.add("creatives", creatives);
                        found.add(strategy);
                    }
                }
            }
            reply.add("strategies", found);
            AdServer.json(exchange, 200, reply);
        } else if (call != null && path.equals("/strategy/report")) {
            for (JsonElement element : strategies) {
                JsonObject strategy = element.getAsJsonObject();
                for (JsonElement creative : strategy.getAsJsonArray("creatives")) {
                    if (strategy.get("id").equals(call.get("strategyId")) && creative.getAsJsonObject().get("id").equals(call.get("creativeId"))) {
                        System.out.println("standin: strategy report " + call);
                        AdServer.keep("permission.service.example", call.toString());
                        reply.addProperty("code", 200);
                        reply.addProperty("description", "OK");
                        AdServer.json(exchange, 200, reply);
                        return;
                    }
                }
            }
            reply.addProperty("code", 404);
            reply.addProperty("description", "No such strategy or creative");
            AdServer.json(exchange, 404, reply);
        } else {
            StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean contains(JsonElement list, JsonElement value) {
        return list != null && list.isJsonArray() && value != null && list.getAsJsonArray().contains(value);
    }
}
