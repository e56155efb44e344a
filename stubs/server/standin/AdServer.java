package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ad SDK's ad server (virtual host xfp.adserver.example, the SDK's default
 * Config.xappLocationUrl) and its static host (static.adserver.example). It is not the ad service:
 * it serves the ads kept under stubs/data/ads/.
 * <ul>
 * <li>POST /rest/xapp_session/initialize: the apiKey and applicationKey must be a pair in
 * apps.properties (else 401); answers session.json with a new sessionKey and requestKey.</li>
 * <li>POST /rest/xapp_session/ad_request: the sessionKey must be one it gave out (else 401);
 * answers the ad &lt;name&gt;.json, where the name is the request's DFP ad unit, else its adName
 * (404 if there is no such ad), with a new requestKey.</li>
 * <li>POST /rest/xapp_session/ad_response: a known sessionKey gets {"success":true}; the result
 * is logged and kept (see {@link #keep}).</li>
 * <li>GET anything else: the file stubs/data/ads/files/&lt;path&gt; (creatives, pixels, the close
 * button image).</li>
 * </ul>
 */
class AdServer implements HttpHandler {
    static final File ADS = new File(StandInServer.DATA, "ads");
    private static final File FILES = new File(ADS, "files");

    /** The sessions given out: sessionKey to the app key it was started for. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            file(exchange, new File(FILES, path));
            return;
        }
        JsonObject call = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String session = string(call, "sessionKey");
        if (path.equals("/rest/xapp_session/initialize")) {
            if (!isApp(string(call, "apiKey"), string(call, "applicationKey"))) {
                error(exchange, 401, "Unknown apiKey or applicationKey");
                return;
            }
            JsonObject reply = load(new File(ADS, "session.json"));
            session = UUID.randomUUID().toString();
            SESSIONS.put(session, string(call, "applicationKey"));
            reply.addProperty("sessionKey", session);
            reply.addProperty("requestKey", UUID.randomUUID().toString());
            json(exchange, 200, reply);
        } else if (session == null || !SESSIONS.containsKey(session)) {
            error(exchange, 401, "Unknown sessionKey");
        } else if (path.equals("/rest/xapp_session/ad_request")) {
            JsonElement dfp = call.get("dfpRequest");
            String name = dfp != null && dfp.isJsonObject() ? string(dfp.getAsJsonObject(), "adUnit") : string(call, "adName");
            File ad = new File(ADS, name + ".json");
            if (name == null || !ad.isFile()) {
                error(exchange, 404, "No ad for " + name);
                return;
            }
            JsonObject reply = load(ad);
            reply.addProperty("requestKey", UUID.randomUUID().toString());
            json(exchange, 200, reply);
        } else if (path.equals("/rest/xapp_session/ad_response")) {
            System.out.println("standin: ad result " + call);
            keep("xfp.adserver.example", call.toString());
            JsonObject reply = new JsonObject();
            reply.addProperty("success", true);
            reply.addProperty("requestKey", string(call, "requestKey"));
            json(exchange, 200, reply);
        } else {
            error(exchange, 404, "Not found");
        }
    }

    /** True if the pair is in stubs/data/ads/apps.properties (apiKey = appKey), as the strategy server checks too. */
    static boolean isApp(String apiKey, String appKey) throws IOException {
        Properties apps = new Properties();
        try (InputStream in = new FileInputStream(new File(ADS, "apps.properties"))) {
            apps.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return apiKey != null && appKey != null && appKey.equals(apps.getProperty(apiKey));
    }

    /**
     * Keeps what a host was sent, one JSON text a line, in the system property
     * standin.received.&lt;host&gt;, where a test reads what the app sent: a system property, as the
     * server may run in another Robolectric sandbox (class loader) of the JVM than the test.
     */
    static void keep(String host, String json) {
        synchronized (System.getProperties()) {
            String key = "standin.received." + host;
            System.setProperty(key, System.getProperty(key, "") + json + "\n");
        }
    }

    static JsonObject load(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static void json(HttpExchange exchange, int code, JsonObject body) throws IOException {
        StandInServer.send(exchange, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("errorCode", String.valueOf(code));
        reply.addProperty("errorMessage", message);
        json(exchange, code, reply);
    }

    private static void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(FILES.getCanonicalPath() + File.separator)) {
            error(exchange, 404, "No such file");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        StandInServer.send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }
}
