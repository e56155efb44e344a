package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Wallaby config server (virtual host localhost). Answers
 * GET /&lt;api version&gt;/apps/&lt;package&gt;/&lt;versionCode&gt;/config, signed the way
 * com.quavaren.volley.AuthRequest signs it, with the station config of that package:
 * stubs/data/config/&lt;package&gt;/&lt;n&gt;.json with the highest n not above the asked versionCode.
 * The clients and their secrets are in stubs/data/config/clients.properties. A missing or wrong
 * signature gets 401, an unknown package or version 404.
 */
class ConfigServer implements HttpHandler {
    private static final File CONFIGS = new File(StandInServer.DATA, "config");
    private static final Pattern PATH = Pattern.compile("/[^/]+/apps/([\\w.]+)/(\\d+)/config");
    private static final Pattern AUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getRawPath());
        if (!path.matches()) {
            StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
        } else if (!isSigned(exchange)) {
            StandInServer.send(exchange, 401, "text/plain; charset=utf-8", "Bad signature\n".getBytes(StandardCharsets.UTF_8));
        } else {
            File config = configFor(path.group(1), Integer.parseInt(path.group(2)));
            if (config == null) {
                StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "No config for this app\n".getBytes(StandardCharsets.UTF_8));
            } else {
                StandInServer.send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(config.toPath()));
            }
        }
    }

    /**
     * Checks the header {@code Authorization: JAAuth client_id="..", device_id="..", bodyhash="..",
     * mac=".."}: mac must be Base64(HMAC-SHA1(client secret, client_id \n device_id \n METHOD \n
     * path[?query] \n host \n port \n Base64(SHA1(body)) \n)).
     */
    private static boolean isSigned(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("JAAuth ")) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher field = AUTH_FIELD.matcher(authorization);
        while (field.find()) {
            fields.put(field.group(1), field.group(2));
        }
        Properties clients = new Properties();
        try (InputStream in = new FileInputStream(new File(CONFIGS, "clients.properties"))) {
            clients.load(in);
        }
        String clientId = fields.get("client_id");
        String secret = clientId == null ? null : clients.getProperty(clientId);
        if (secret == null || fields.get("mac") == null) {
            return false;
        }

        URI uri = exchange.getRequestURI();
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.toLowerCase(Locale.US);
        String port = exchange instanceof HttpsExchange ? "443" : "80";
        int colon = host.lastIndexOf(':');
        if (colon >= 0) {
            port = host.substring(colon + 1);
            host = host.substring(0, colon);
        }
        try {
            String bodyHash = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest(readAll(exchange.getRequestBody())));
            String normalized = clientId + "\n" + fields.get("device_id") + "\n" + exchange.getRequestMethod() + "\n"
                    + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + "\n"
                    + host + "\n" + port + "\n" + bodyHash + "\n";
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(fields.get("mac"));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The config of the package for the highest versionCode not above the asked one, or null. */
    private static File configFor(String packageName, int versionCode) {
        File[] files = new File(CONFIGS, packageName).listFiles();
        File best = null;
        int bestVersion = -1;
        for (File file : files != null ? files : new File[0]) {
            Matcher name = Pattern.compile("(\\d+)\\.json").matcher(file.getName());
            if (name.matches()) {
                int version = Integer.parseInt(name.group(1));
                if (version <= versionCode && version > bestVersion) {
                    best = file;
                    bestVersion = version;
                }
            }
        }
        return best;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
