package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Facebook's web dialogs (virtual host m.facebook.com, where the Facebook SDK's
 * WebDialog goes when the Facebook app is not installed): /dialog/oauth (the login dialog), and
 * /dialog/feed and /dialog/share (the share dialog's web fallbacks, for a link given as "link" or
 * "href"), with or without a version in the path. Each
 * shows a sign-in form; only the people of stubs/data/social/facebook.json sign in (by email and
 * password). Then the login dialog redirects to redirect_uri (fbconnect://success) with a new
 * access token for the asked scope in the fragment, as the SDK reads it: access_token,
 * expires_in, granted_scopes, denied_scopes, signed_request (whose payload holds user_id; signed
 * with the app secret), state and e2e. The share dialogs post the link to the person's timeline
 * and redirect with post_id. An unknown app (client_id or app_id) gets an error page.
 */
class FacebookDialogs implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String dialog = exchange.getRequestURI().getPath().replaceFirst("^/(v\\d+\\.\\d+/)?dialog/", "");
        Map<String, String> params = Social.params(exchange);
        JsonObject app;
        synchronized (FacebookGraph.class) {
            JsonObject data = FacebookGraph.data();
            String appId = params.containsKey("client_id") ? params.get("client_id") : params.get("app_id");
            app = null;
            for (JsonElement candidate : data.getAsJsonArray("apps")) {
                if (candidate.getAsJsonObject().get("id").getAsString().equals(appId)) {
                    app = candidate.getAsJsonObject();
                }
            }
        }
        if (!dialog.equals("oauth") && !dialog.equals("share") && !dialog.equals("feed")) {
            Social.sendText(exchange, 404, "text/plain", "Not found\n");
            return;
        }
        if (app == null) {
            Social.sendText(exchange, 400, "text/html", "<html><body><p>Invalid App ID: the app is not set up.</p></body></html>\n");
            return;
        }
        String link = params.containsKey("href") ? params.get("href") : params.get("link");
        String what = dialog.equals("oauth") ? app.get("name").getAsString() + " asks for: " + params.get("scope") : "Share " + link;
        if (!"POST".equals(exchange.getRequestMethod())) {
            Social.sendSignInPage(exchange, "Facebook", what, null);
            return;
        }
        JsonObject user = null;
        synchronized (FacebookGraph.class) {
            for (JsonElement candidate : FacebookGraph.data().getAsJsonArray("users")) {
                JsonObject person = candidate.getAsJsonObject();
                if (person.get("email").getAsString().equalsIgnoreCase(String.valueOf(params.get("username")))
                        && person.get("password").getAsString().equals(params.get("password"))) {
                    user = person;
                }
            }
        }
        if (user == null) {
            Social.sendSignInPage(exchange, "Facebook", what, "The email or password you entered is incorrect.");
            return;
        }
        String redirect = params.containsKey("redirect_uri") ? params.get("redirect_uri") : "fbconnect://success";
        String userId = user.get("id").getAsString();
        if (!dialog.equals("oauth")) {
            Social.redirect(exchange, redirect + "?post_id=" + Social.encode(share(userId, link)));
            return;
        }
        String scope = params.containsKey("scope") ? params.get("scope") : "public_profile";
        // A random string, unlike a Facebook token. It never expires here, although expires_in
        // claims 60 days (5184000 s).
        String token = Social.token();
        FacebookGraph.USER_TOKENS.put(token, new String[] {userId, scope});
        StringBuilder fragment = new StringBuilder("access_token=").append(token)
                .append("&expires_in=5184000")
                .append("&granted_scopes=").append(Social.encode(scope))
                .append("&denied_scopes=")
                .append("&signed_request=").append(Social.encode(signedRequest(app.get("secret").getAsString(), userId)));
        for (String passed : new String[] {"state", "e2e"}) {
            if (params.containsKey(passed)) {
                fragment.append('&').append(passed).append('=').append(Social.encode(params.get(passed)));
            }
        }
        Social.redirect(exchange, redirect + "#" + fragment);
    }

    /** Puts the link on the person's timeline; the new post's id. */
    private static String share(String userId, String link) throws IOException {
        synchronized (FacebookGraph.class) {
            JsonArray posts = FacebookGraph.data().getAsJsonArray("posts");
            JsonObject post = new JsonObject();
            String id = userId + "_" + (5000 + posts.size() + 1);
            post.addProperty("id", id);
            post.addProperty("to", userId);
            post.addProperty("from", userId);
            post.addProperty("type", "link");
            post.addProperty("created_time", FacebookGraph.now());
            post.addProperty("link", link == null ? "" : link);
            post.add("likes", new JsonArray());
            post.add("comments", new JsonArray());
            posts.add(post);
            return id;
        }
    }

    /** "signature.payload": the payload (Base64 JSON) holds user_id, the signature is its HMAC-SHA256 with the app secret. */
    private static String signedRequest(String secret, String userId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("algorithm", "HMAC-SHA256");
        payload.addProperty("issued_at", System.currentTimeMillis() / 1000);
        payload.addProperty("user_id", userId);
        String encoded = Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(encoded.getBytes(StandardCharsets.US_ASCII))) + "." + encoded;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
