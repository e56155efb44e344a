package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers the app calls (the config server, feed and stream hosts, social
 * and weather APIs...). One program listening on 127.0.0.1 port 80 (http) and 443 (https, with the
 * self-signed certificate in stubs/server/keystore.p12); each request goes by its Host header to the
 * handler of that virtual host, which answers from the data under stubs/data/. Any host serves the
 * files under stubs/data/files/ at /files/&lt;path&gt;. Paths are relative to the project folder.
 * <p>
 * Start: {@code java -cp <test classes> standin.StandInServer}; tests call {@link #ensureStarted()}.
 */
public class StandInServer {
    /** The data the stand-ins answer from. */
    public static final File DATA = new File("stubs/data");

    private static final File KEYSTORE = new File("stubs/server/keystore.p12");
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    /** Virtual hosts: a host name (as in stubs/hosts) and its handler. Add one line per host. */
    private static final Map<String, HttpHandler> HOSTS = new HashMap<>();
    static {
        HOSTS.put("localhost", new ConfigServer());
        HOSTS.put("xvr.adserver.example", new SpeechServer());
        HOSTS.put("speech.vendor.example", new SpeechServer());
        HOSTS.put("voice.example", new SpeechServer());
        HOSTS.put("graph.facebook.com", new FacebookGraph());
        HOSTS.put("m.facebook.com", new FacebookDialogs());
        HOSTS.put("api.twitter.com", new TwitterApi());
        HOSTS.put("api.instagram.com", new InstagramApi());
        HOSTS.put("api.soundcloud.com", new SoundCloudApi());
        HOSTS.put("soundcloud.com", new SoundCloudConnect());
        HOSTS.put("www.googleapis.com", new YouTubeServer());
        HOSTS.put("wallaby.auth0.com", new Auth0Tenant());
        HOSTS.put("accounts.us1.gigya.com", new GigyaAccounts());
        HOSTS.put("loyalty.tritondigital.com", new TritonLoyaltyServer());
        HOSTS.put("xfp.adserver.example", new AdServer());
        HOSTS.put("static.adserver.example", new AdServer());
        HOSTS.put("permission.service.example", new PermissionServer());
        HOSTS.put("logs-01.loggly.com", new LogglyServer());
        HOSTS.put("ax.phobos.apple.com.edgesuite.net", new ItunesSearch());
        HOSTS.put("api.tunegenie.com", new TuneGenie());
        HOSTS.put("maps.googleapis.com", new GoogleGeocoding());
        HOSTS.put("api.openweathermap.org", new OpenWeatherMap());
        HOSTS.put("openweathermap.org", new OpenWeatherMap());
    }

    private static final HttpHandler FILES = new StaticFiles();
    /** The stations' live streams (and their playlists), at /files/streams/ on any host. */
    private static final HttpHandler STREAMS = new IcyStream();

    private static boolean _started;

    public static void main(String[] args) throws IOException {
        ensureStarted();
        System.out.println("stand-in server: http://127.0.0.1:80 and https://127.0.0.1:443, data in " + DATA.getAbsolutePath());
    }

    /**
     * Starts the server once per JVM. If port 80 is taken by another running stand-in server, that
     * one is used.
     */
    public static synchronized void ensureStarted() throws IOException {
        // Each Robolectric sandbox loads its own copy of this class: the server runs once, in the
        // JVM's own class loader, so it outlives the sandbox that asked first.
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (StandInServer.class.getClassLoader() != system) {
            try {
                system.loadClass(StandInServer.class.getName()).getMethod("ensureStarted").invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
            return;
        }
        if (_started) {
            return;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        } catch (BindException e) {
            if (!isRunning()) {
                throw e;
            }
            _started = true;
            return;
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StandInServer::route);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "standin");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        _started = true;
    }

    /** True if a stand-in server answers on http://localhost/ (it marks its answers "Server: standin"). */
    private static boolean isRunning() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/").openConnection();
            return "standin".equals(connection.getHeaderField("Server"));
        } catch (IOException e) {
            return false;
        }
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keyStore, KEYSTORE_PASSWORD);
            // The first provider's TLS: under Robolectric that is Conscrypt, which also breaks the
            // JDK's own TLS classes once it is installed.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void route(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
        try {
            exchange.getResponseHeaders().set("Server", "standin");
            String path = exchange.getRequestURI().getPath();
            HttpHandler handler = path.startsWith("/files/streams/") ? STREAMS : path.startsWith("/files/") ? FILES : HOSTS.get(host);
            if (handler != null) {
                handler.handle(exchange);
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", ("No stand-in for host " + host + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            System.out.println("standin: " + exchange.getRequestMethod() + " " + host + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
            exchange.close();
        }
    }

    /** Sends a whole answer; {@code type} may be null. */
    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        boolean hasBody = body.length > 0 && !"HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, hasBody ? body.length : -1);
        if (hasBody) {
            exchange.getResponseBody().write(body);
        }
    }
}
