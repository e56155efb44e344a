package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for SoundCloud's site (virtual host soundcloud.com) where an app connects an account:
 * /connect?client_id&amp;redirect_uri&amp;response_type=code shows a sign-in page for a known app
 * whose redirect_uri it is; only the accounts of stubs/data/social/soundcloud.json with a password
 * sign in, and are sent to redirect_uri?code=..., a one-time code that {@link SoundCloudApi} takes
 * at /oauth2/token.
 */
class SoundCloudConnect implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/connect")) {
            Social.sendText(exchange, 404, "text/plain", "Not found\n");
            return;
        }
        Map<String, String> params = Social.params(exchange);
        synchronized (SoundCloudApi.class) {
            JsonObject data = SoundCloudApi.data();
            JsonObject client = SoundCloudApi.client(params.get("client_id"));
            String redirect = params.get("redirect_uri");
            if (client == null || !client.get("redirect_uri").getAsString().equals(redirect) || !"code".equals(params.get("response_type"))) {
                Social.sendText(exchange, 400, "text/html", "<html><body><p>This app cannot connect: unknown client or redirect_uri.</p></body></html>\n");
                return;
            }
            String what = "Connect your SoundCloud account to the app.";
            if (!"POST".equals(exchange.getRequestMethod())) {
                Social.sendSignInPage(exchange, "SoundCloud", what, null);
                return;
            }
            JsonObject account = null;
            for (JsonElement user : data.getAsJsonArray("users")) {
                JsonObject candidate = user.getAsJsonObject();
                if (candidate.has("password") && candidate.get("permalink").getAsString().equalsIgnoreCase(String.valueOf(params.get("username")))
                        && candidate.get("password").getAsString().equals(params.get("password"))) {
                    account = candidate;
                }
            }
            if (account == null) {
                Social.sendSignInPage(exchange, "SoundCloud", what, "Wrong user name or password.");
                return;
            }
            String code = Social.token();
            SoundCloudApi.CODES.put(code, new String[] {params.get("client_id"), redirect, account.get("id").getAsString()});
            // Any state parameter of the request is dropped, because the redirect carries only
            // code. An OAuth 2 authorization endpoint such as SoundCloud's returns state unchanged
            // beside the code.
            Social.redirect(exchange, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        }
    }
}
