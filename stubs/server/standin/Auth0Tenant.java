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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for an Auth0 tenant (virtual host: the tenant's domain, e.g. wallaby.auth0.com), the
 * database-connection endpoints the Auth0 Android SDK 1.x calls with JSON bodies:
 * /dbconnections/signup (a new account), /oauth/ro (log in with e-mail and password: id, access and
 * refresh tokens), /tokeninfo (the profile of an id token), /delegation (a new id token for a
 * refresh token) and /dbconnections/change_password. The tenants, their client ids and connections
 * are in stubs/data/registration/sites.json ("auth0"); accounts are those signed up while the
 * server runs, and only their own credentials log in. Errors are Auth0's JSON error bodies.
 */
class Auth0Tenant implements HttpHandler {
    /** Accounts by tenant, connection and lower-case e-mail: user_id, email, password, user_metadata. */
    private static final Map<String, JsonObject> ACCOUNTS = new HashMap<>();
    /** Id and refresh tokens given out, and their accounts. */
    private static final Map<String, JsonObject> ID_TOKENS = new HashMap<>();
    private static final Map<String, JsonObject> REFRESH_TOKENS = new HashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
        String path = exchange.getRequestURI().getPath();
        String body = new String(Social.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JsonObject request = body.trim().startsWith("{") ? new JsonParser().parse(body).getAsJsonObject() : new JsonObject();
        JsonObject tenant = sites().getAsJsonObject("auth0").getAsJsonObject(host);
        if (tenant == null || !"POST".equals(exchange.getRequestMethod())) {
            Social.sendText(exchange, 404, "text/plain", "Not found\n");
            return;
        }
        synchronized (ACCOUNTS) {
            switch (path) {
                case "/dbconnections/signup":
                    signUp(exchange, tenant, host, request);
                    break;
                case "/oauth/ro":
                    logIn(exchange, tenant, host, request);
                    break;
                case "/tokeninfo":
                    tokenInfo(exchange, request);
                    break;
                case "/delegation":
                    delegation(exchange, tenant, request);
                    break;
                case "/dbconnections/change_password":
                    if (!knowsClient(exchange, tenant, request, true)) {
                        return;
                    }
                    // This stub only prints the reset notice to standard output and mails nothing,
                    // unlike Auth0, which e-mails the user a link to reset the password.
                    Social.sendText(exchange, 200, "text/plain", "We've just sent you an email to reset your password.");
                    System.out.println("standin: Auth0 " + host + " mails a password reset link to " + text(request, "email"));
                    break;
                default:
                    sendError(exchange, 404, "not_found", "Not found");
            }
        }
    }

    private static void signUp(HttpExchange exchange, JsonObject tenant, String host, JsonObject request) throws IOException {
        if (!knowsClient(exchange, tenant, request, true)) {
            return;
        }
        String email = text(request, "email");
        String password = text(request, "password");
        // Only empty values are refused here, while an Auth0 database connection can also enforce
        // a password policy and reject a weak password at sign-up.
        if (email.isEmpty() || password.isEmpty()) {
            sendError(exchange, 400, "invalid_signup", "Invalid sign up");
            return;
        }
        String key = host + "/" + text(request, "connection") + "/" + email.toLowerCase(Locale.US);
        if (ACCOUNTS.containsKey(key)) {
            sendError(exchange, 400, "user_exists", "The user already exists.");
            return;
        }
        JsonObject account = new JsonObject();
        account.addProperty("user_id", "auth0|" + Social.token().substring(0, 24));
        account.addProperty("email", email);
        account.addProperty("password", password);
        account.addProperty("connection", text(request, "connection"));
        account.addProperty("created_at", now());
        account.add("user_metadata", request.has("user_metadata") ? request.get("user_metadata") : new JsonObject());
        ACCOUNTS.put(key, account);
        JsonObject answer = new JsonObject();
        answer.addProperty("_id", account.get("user_id").getAsString().substring(6));
        answer.addProperty("email", email);
        answer.addProperty("email_verified", false);
        Social.sendJson(exchange, 200, answer);
    }

    private static void logIn(HttpExchange exchange, JsonObject tenant, String host, JsonObject request) throws IOException {
        if (!knowsClient(exchange, tenant, request, true)) {
            return;
        }
        JsonObject account = ACCOUNTS.get(host + "/" + text(request, "connection") + "/" + text(request, "username").toLowerCase(Locale.US));
        if (!"password".equals(text(request, "grant_type"))) {
            sendError(exchange, 400, "unsupported_grant_type", "Unsupported grant type: " + text(request, "grant_type"));
        } else if (account == null || !account.get("password").getAsString().equals(text(request, "password"))) {
            sendError(exchange, 401, "invalid_user_password", "Wrong email or password.");
        } else {
            JsonObject credentials = new JsonObject();
            String idToken = Social.token();
            // Id tokens kept in this map never expire while the server runs, whereas Auth0's id
            // tokens carry an expiry time after which they are refused.
            ID_TOKENS.put(idToken, account);
            credentials.addProperty("id_token", idToken);
            // The access token is not stored anywhere, so no endpoint of this file ever accepts
            // it; Auth0 accepts its access token at /userinfo, which this stub does not serve.
            credentials.addProperty("access_token", Social.token());
            credentials.addProperty("token_type", "bearer");
            if (text(request, "scope").contains("offline_access")) {
                String refreshToken = Social.token();
                REFRESH_TOKENS.put(refreshToken, account);
                credentials.addProperty("refresh_token", refreshToken);
            }
            Social.sendJson(exchange, 200, credentials);
        }
    }

    private static void tokenInfo(HttpExchange exchange, JsonObject request) throws IOException {
        // Neither the tenant nor the client is checked: an id token given out on one tenant host
        // gives its profile on any other, unlike Auth0, where a token is only valid for the tenant
        // that issued it.
        JsonObject account = ID_TOKENS.get(text(request, "id_token"));
        if (account == null) {
            sendError(exchange, 401, "invalid_token", "Invalid token");
            return;
        }
        JsonObject profile = new JsonObject();
        String email = account.get("email").getAsString();
        profile.addProperty("user_id", account.get("user_id").getAsString());
        profile.addProperty("email", email);
        profile.addProperty("email_verified", false);
        profile.addProperty("name", email);
        profile.addProperty("nickname", email.replaceFirst("@.*", ""));
        profile.addProperty("created_at", account.get("created_at").getAsString());
        profile.add("user_metadata", account.get("user_metadata"));
        profile.add("app_metadata", new JsonObject());
        JsonObject identity = new JsonObject();
        identity.addProperty("provider", "auth0");
        identity.addProperty("user_id", account.get("user_id").getAsString().substring(6));
        identity.addProperty("connection", account.get("connection").getAsString());
        identity.addProperty("isSocial", false);
        JsonArray identities = new JsonArray();
        identities.add(identity);
        profile.add("identities", identities);
        Social.sendJson(exchange, 200, profile);
    }

    private static void delegation(HttpExchange exchange, JsonObject tenant, JsonObject request) throws IOException {
        if (!knowsClient(exchange, tenant, request, false)) {
            return;
        }
        // The grant_type and api_type fields are ignored, and a refresh token works for any client
        // or tenant; Auth0's /delegation requires the JWT-bearer grant type and binds a refresh
        // token to the client it was issued to.
        JsonObject account = REFRESH_TOKENS.get(text(request, "refresh_token"));
        if (account == null) {
            sendError(exchange, 401, "unauthorized", "invalid refresh token");
            return;
        }
        String idToken = Social.token();
        ID_TOKENS.put(idToken, account);
        JsonObject delegation = new JsonObject();
        delegation.addProperty("id_token", idToken);
        delegation.addProperty("token_type", "Bearer");
        // This expires_in is a fixed figure; the new id token is never actually expired by this
        // stub.
        delegation.addProperty("expires_in", 36000);
        Social.sendJson(exchange, 200, delegation);
    }

    /** True if the request names a client id (and, where asked, a connection) of the tenant; else answers the error. */
    private static boolean knowsClient(HttpExchange exchange, JsonObject tenant, JsonObject request, boolean needsConnection) throws IOException {
        if (!contains(tenant.getAsJsonArray("clients"), text(request, "client_id"))) {
            sendError(exchange, 401, "invalid_client", "Unknown client: " + text(request, "client_id"));
            return false;
        }
        if (needsConnection && !contains(tenant.getAsJsonArray("connections"), text(request, "connection"))) {
            sendError(exchange, 400, "invalid_connection", "The connection does not exist: " + text(request, "connection"));
            return false;
        }
        return true;
    }

    private static void sendError(HttpExchange exchange, int status, String error, String description) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("error_description", description);
        Social.sendJson(exchange, status, answer);
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsString() : "";
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The sign-in services' sites and clients, stubs/data/registration/sites.json. */
    static JsonObject sites() throws IOException {
        byte[] json = Files.readAllBytes(new File(StandInServer.DATA, "registration/sites.json").toPath());
        return new JsonParser().parse(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
