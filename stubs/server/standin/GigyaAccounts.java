/*
 * Answers Gigya accounts calls from two in-memory maps. handle checks the apiKey, then the
 * signature, then the data-center host, in that order. It then runs call under one lock on
 * ACCOUNTS, which also covers REG_TOKENS because only call touches that map. call picks the
 * behaviour by the method path and builds its replies with ok, error, pending and accountInfo.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Gigya's accounts REST API (virtual host accounts.&lt;data center&gt;.gigya.com):
 * POST form requests to /accounts.&lt;method&gt; with apiKey, format=json, timestamp, nonce and sig
 * (the HMAC-SHA1 of the request's method, URL and sorted parameters, keyed with the site's Base64
 * secret), answered with a JSON object holding errorCode (0 for success), errorMessage and errorDetails. Methods:
 * initRegistration (a regToken), register (regToken, email, password, profile; the account is
 * pending until finalizeRegistration=true or accounts.finalizeRegistration), login (loginID,
 * password), getAccountInfo and setAccountInfo (by UID or the regToken of a pending account),
 * resetPassword (loginID) and logout (UID). The sites (apiKey, secret, data center) are in
 * stubs/data/registration/sites.json ("gigya"); accounts are those registered while the server
 * runs, and only their own credentials log in.
 */
class GigyaAccounts implements HttpHandler {
    /** Accounts by UID: UID, email, password, profile, isRegistered. */
    private static final Map<String, JsonObject> ACCOUNTS = new HashMap<>();
    /** Registration tokens given out, and the account registering with each (null before register). */
    private static final Map<String, String> REG_TOKENS = new HashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
        String method = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = Social.params(exchange);
        JsonObject site = Auth0Tenant.sites().getAsJsonObject("gigya").getAsJsonObject(String.valueOf(params.get("apiKey")));
        JsonObject answer;
        if (site == null) {
            answer = error(400093, "Invalid ApiKey parameter", null);
        } else if (!signature(site.get("secret").getAsString(), "https://" + host + "/" + method, params).equals(params.get("sig"))) {
            answer = error(403003, "Invalid request signature", null);
        } else if (!host.equals("accounts." + site.get("data_center").getAsString() + ".gigya.com")) {
            answer = error(301001, "Invalid data center", "The site is in data center " + site.get("data_center").getAsString());
        } else {
            synchronized (ACCOUNTS) {
                answer = call(method, params);
            }
        }
        answer.addProperty("callId", Social.token());
        Social.sendJson(exchange, 200, answer);
    }

    /** The signature of a request: "POST&", the encoded URL, "&" and the encoded, sorted parameters but sig. */
    private static String signature(String secret, String url, Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
            if (!param.getKey().equals("sig")) {
                query.append(query.length() > 0 ? "&" : "").append(param.getKey()).append('=').append(Social.encode(param.getValue()));
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(secret), "HmacSHA1"));
            byte[] base = ("POST&" + Social.encode(url) + "&" + Social.encode(query.toString())).getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(mac.doFinal(base));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject call(String method, Map<String, String> params) {
        String regToken = params.get("regToken");
        JsonObject account = params.containsKey("UID") ? ACCOUNTS.get(params.get("UID"))
                : regToken != null && REG_TOKENS.get(regToken) != null ? ACCOUNTS.get(REG_TOKENS.get(regToken)) : null;
        switch (method) {
            case "accounts.initRegistration": {
                JsonObject answer = ok();
                String token = Social.token();
                REG_TOKENS.put(token, null);
                answer.addProperty("regToken", token);
                return answer;
            }
            case "accounts.register": {
                String email = String.valueOf(params.get("email"));
                if (regToken == null || !REG_TOKENS.containsKey(regToken) || REG_TOKENS.get(regToken) != null) {
                    return error(400006, "Invalid parameter value", "Invalid regToken");
                }
                if (!email.matches("[^@\\s]+@[^@\\s]+") || params.get("password") == null || params.get("password").isEmpty()) {
                    return error(400009, "Validation error", "Email and password are required");
                }
                if (byEmail(email) != null) {
                    return error(400003, "Unique identifier exists", "This email is already registered");
                }
                JsonObject profile = object(params.get("profile"));
                profile.addProperty("email", email);
                account = new JsonObject();
                account.addProperty("UID", Social.token());
                account.addProperty("email", email);
                account.addProperty("password", params.get("password"));
                account.add("profile", profile);
                account.addProperty("isRegistered", false);
                ACCOUNTS.put(account.get("UID").getAsString(), account);
                REG_TOKENS.put(regToken, account.get("UID").getAsString());
                return "true".equals(params.get("finalizeRegistration")) ? finalize(regToken, account) : pending(regToken);
            }
            case "accounts.finalizeRegistration":
                return account == null || regToken == null ? error(400006, "Invalid parameter value", "Invalid regToken") : finalize(regToken, account);
            case "accounts.login": {
                JsonObject member = byEmail(String.valueOf(params.get("loginID")));
                if (member == null || !member.get("password").getAsString().equals(params.get("password"))) {
                    return error(403042, "Invalid LoginID", "invalid loginID or password");
                }
                if (!member.get("isRegistered").getAsBoolean()) {
                    String token = Social.token();
                    REG_TOKENS.put(token, member.get("UID").getAsString());
                    return pending(token);
                }
                return accountInfo(member);
            }
            case "accounts.getAccountInfo":
                return account == null ? error(403005, "Unauthorized user", null) : accountInfo(account);
            case "accounts.setAccountInfo":
                if (account == null) {
                    return error(403005, "Unauthorized user", null);
                }
                for (Map.Entry<String, JsonElement> field : object(params.get("profile")).entrySet()) {
                    account.getAsJsonObject("profile").add(field.getKey(), field.getValue());
                }
                return ok();
            case "accounts.resetPassword": {
                JsonObject member = byEmail(String.valueOf(params.get("loginID")));
                if (member == null) {
                    return error(403047, "Login ID does not exist", "No account with this login ID");
                }
                // Where Gigya's resetPassword sends the user a reset email, this stub only prints
                // the address to standard output and leaves the account unchanged.
                System.out.println("standin: Gigya mails a password reset link to " + member.get("email").getAsString());
                return ok();
            }
            case "accounts.logout":
                return account == null ? error(403005, "Unauthorized user", null) : ok();
            default:
                return error(400096, "Not supported", "Unknown method " + method);
        }
    }

    private static JsonObject finalize(String regToken, JsonObject account) {
        account.addProperty("isRegistered", true);
        REG_TOKENS.remove(regToken);
        return accountInfo(account);
    }

    private static JsonObject pending(String regToken) {
        JsonObject answer = error(206001, "Account Pending Registration", "The account is not registered until its registration is finalized");
        answer.addProperty("regToken", regToken);
        return answer;
    }

    private static JsonObject accountInfo(JsonObject account) {
        JsonObject answer = ok();
        answer.addProperty("UID", account.get("UID").getAsString());
        answer.addProperty("isRegistered", account.get("isRegistered").getAsBoolean());
        answer.add("profile", account.get("profile"));
        return answer;
    }

    private static JsonObject byEmail(String email) {
        for (JsonObject account : ACCOUNTS.values()) {
            if (account.get("email").getAsString().equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    private static JsonObject object(String json) {
        try {
            JsonElement element = json == null ? null : new JsonParser().parse(json);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (JsonSyntaxException e) {
            return new JsonObject();
        }
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", 0);
        answer.addProperty("statusCode", 200);
        answer.addProperty("statusReason", "OK");
        return answer;
    }

    private static JsonObject error(int code, String message, String details) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", code);
        answer.addProperty("errorMessage", message);
        if (details != null) {
            answer.addProperty("errorDetails", details);
        }
        answer.addProperty("statusCode", code == 206001 ? 206 : code / 1000);
        return answer;
    }
}
