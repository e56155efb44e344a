package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for Loggly's HTTP input (virtual host logs-01.loggly.com): POST
 * /inputs/&lt;token&gt;/tag/&lt;tags&gt; with a form body is one log event; it answers
 * {"response":"ok"} as Loggly does, prints the event and keeps it as JSON, with its tags under
 * "tags" (see {@link AdServer#keep}).
 */
class LogglyServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !path.matches("/inputs/[^/]+/tag/[^/]+/?")) {
            StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> event = Social.params(exchange);
        event.put("tags", path.replaceFirst(".*/tag/", ""));
        System.out.println("standin: loggly " + event);
        AdServer.keep("logs-01.loggly.com", new Gson().toJson(event));
        StandInServer.send(exchange, 200, "application/json", "{\"response\" : \"ok\"}".getBytes(StandardCharsets.UTF_8));
    }
}
