package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * What the social API stand-ins (Facebook, Twitter, Instagram, SoundCloud) share: their data under
 * stubs/data/social/, a request's parameters (query string and form body, url-encoded or
 * multipart, plain or gzip), JSON answers, new tokens, and the sign-in page each service shows.
 */
final class Social {
    static final File DATA = new File(StandInServer.DATA, "social");

    private static final SecureRandom RANDOM = new SecureRandom();

    private Social() {
    }

    /** The service's data file, stubs/data/social/&lt;name&gt;.json. */
    static JsonObject load(String name) throws IOException {
        byte[] json = Files.readAllBytes(new File(DATA, name + ".json").toPath());
        return new JsonParser().parse(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The query's parameters, then the body's (of a POST, PUT or PATCH); read once per request. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        // Only these methods carry a body; a GET's announced but empty body is not waited for.
        String method = exchange.getRequestMethod();
        byte[] body = method.equals("POST") || method.equals("PUT") || method.equals("PATCH") ? readAll(exchange.getRequestBody()) : new byte[0];
        if (body.length > 0 && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            parseMultipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), params);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    /** Adds the fields of "a=1&amp;b=2" (url-encoded) to params. */
    static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = decode(equals < 0 ? pair : pair.substring(0, equals));
            if (!name.isEmpty()) {
                params.put(name, equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String name = headers.replaceFirst("(?s).*name=\"([^\"]*)\".*", "$1");
            if (name.equals(headers)) {
                continue;
            }
            String value = part.substring(headerEnd + 4).replaceFirst("\r\n$", "");
            params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    /** Percent-encoding as OAuth and query strings use it (RFC 3986). */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The number a parameter holds, or the default when it is missing or not a number. */
    static int number(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A new random token of hex digits. */
    static String token() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return token.toString();
    }

    static void sendJson(HttpExchange exchange, int code, JsonElement json) throws IOException {
        StandInServer.send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        StandInServer.send(exchange, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        StandInServer.send(exchange, 302, null, new byte[0]);
    }

    /**
     * The service's sign-in page: a form posting "username" and "password" back to the same
     * address, with an error line when an earlier try failed.
     */
    static void sendSignInPage(HttpExchange exchange, String service, String what, String error) throws IOException {
        String html = "<!DOCTYPE html>\n<html><head><title>Sign in to " + service + "</title></head><body>\n"
                + "<h1>Sign in to " + service + "</h1>\n<p>" + escape(what) + "</p>\n"
                + (error == null ? "" : "<p class=\"error\">" + escape(error) + "</p>\n")
                + "<form method=\"post\" action=\"\">\n"
                + "<input name=\"username\" placeholder=\"Username or email\">\n"
                + "<input name=\"password\" type=\"password\" placeholder=\"Password\">\n"
                + "<button type=\"submit\">Sign in</button>\n</form>\n</body></html>\n";
        sendText(exchange, error == null ? 200 : 401, "text/html", html);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
