package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the Triton Digital loyalty service (virtual host loyalty.tritondigital.com): POST
 * an XML &lt;request site secret&gt; with one element per field to /&lt;partner&gt;/&lt;action&gt;;
 * the answer is &lt;response status="ok|not_found|error"&gt; with a &lt;member id email&gt;, a
 * &lt;site id name url&gt; or a &lt;message&gt;. Actions: site, login (email, password), register
 * (email, password or facebook_id, gender, zip, birthday, newsletter), facebook_login
 * (facebook_id; not_found for a Facebook user who is no member) and recover (email). The partners,
 * sites and secrets are in stubs/data/registration/sites.json ("triton"); members are those
 * registered with the site while the server runs, and only their own credentials log in.
 */
class TritonLoyaltyServer implements HttpHandler {
    /** Members by partner, site and lower-case e-mail. */
    private static final Map<String, Map<String, String>> MEMBERS = new HashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Element request;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            request = factory.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(Social.readAll(exchange.getRequestBody()))))
                    .getDocumentElement();
        } catch (Exception e) {
            send(exchange, 400, "error", "<message>The request is no XML document</message>");
            return;
        }
        JsonObject partner = path.length == 3 ? Auth0Tenant.sites().getAsJsonObject("triton").getAsJsonObject(path[1]) : null;
        JsonObject site = partner == null ? null : partner.getAsJsonObject(request.getAttribute("site"));
        if (partner == null || !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "error", "<message>Unknown partner</message>");
        } else if (site == null || !site.get("secret").getAsString().equals(request.getAttribute("secret"))) {
            send(exchange, 403, "error", "<message>Unknown site or wrong secret</message>");
        } else {
            synchronized (MEMBERS) {
                answer(exchange, path[1] + "/" + request.getAttribute("site") + "/", path[2], site, fields(request));
            }
        }
    }

    private static void answer(HttpExchange exchange, String sitePrefix, String action, JsonObject site, Map<String, String> fields) throws IOException {
        String email = fields.containsKey("email") ? fields.get("email").toLowerCase(Locale.US) : "";
        Map<String, String> member = MEMBERS.get(sitePrefix + email);
        switch (action) {
            case "site":
                send(exchange, 200, "ok", "<site id=\"" + attribute(sitePrefix.replaceFirst(".*/(.*)/$", "$1")) + "\" name=\""
                        + attribute(site.get("name").getAsString()) + "\" url=\"" + attribute(site.get("url").getAsString()) + "\"/>");
                break;
            case "login":
                if (member == null || !fields.containsKey("password") || !fields.get("password").equals(member.get("password"))) {
                    send(exchange, 200, "error", "<message>Wrong e-mail address or password.</message>");
                } else {
                    sendMember(exchange, member);
                }
                break;
            case "register":
                if (!email.matches("[^@\\s]+@[^@\\s]+") || fields.get("password") == null && fields.get("facebook_id") == null) {
                    send(exchange, 200, "error", "<message>An e-mail address and a password are required.</message>");
                } else if (member != null) {
                    send(exchange, 200, "error", "<message>This e-mail address is already registered.</message>");
                } else {
                    fields.put("id", Social.token().substring(0, 12));
                    MEMBERS.put(sitePrefix + email, fields);
                    sendMember(exchange, fields);
                }
                break;
            case "facebook_login":
                for (Map.Entry<String, Map<String, String>> entry : MEMBERS.entrySet()) {
                    if (entry.getKey().startsWith(sitePrefix) && entry.getValue().get("facebook_id") != null
                            && entry.getValue().get("facebook_id").equals(fields.get("facebook_id"))) {
                        sendMember(exchange, entry.getValue());
                        return;
                    }
                }
                send(exchange, 200, "not_found", "<message>No member with this Facebook account.</message>");
                break;
            case "recover":
                if (member == null) {
                    send(exchange, 200, "error", "<message>No member with this e-mail address.</message>");
                } else {
                    // No mail goes out; the reminder is only printed to standard output.
                    System.out.println("standin: Triton loyalty mails a password reminder to " + member.get("email"));
                    send(exchange, 200, "ok", "");
                }
                break;
            default:
                send(exchange, 404, "error", "<message>Unknown action " + attribute(action) + "</message>");
        }
    }

    /** The request's fields: the text of each child element of &lt;request&gt;. */
    private static Map<String, String> fields(Element request) {
        Map<String, String> fields = new HashMap<>();
        for (Node child = request.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                fields.put(child.getNodeName(), child.getTextContent().trim());
            }
        }
        return fields;
    }

    private static void sendMember(HttpExchange exchange, Map<String, String> member) throws IOException {
        send(exchange, 200, "ok", "<member id=\"" + attribute(member.get("id")) + "\" email=\"" + attribute(member.get("email")) + "\"/>");
    }

    private static void send(HttpExchange exchange, int code, String status, String content) throws IOException {
        Social.sendText(exchange, code, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response status=\"" + status + "\">"
                + content + "</response>\n");
    }

    private static String attribute(String value) {
        return Social.escape(String.valueOf(value));
    }
}
