package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Client for streams served over HTTP: reads the response body of {@link #uri} on its own thread and
 * hands the bytes to {@link #listener} (the relay).
 */
public final class HttpStreamClient extends StreamClient {

    /**
     * Volatile because release runs on a different thread from receive.
     */
    private volatile HttpURLConnection connection;

    @Override
    public final void start() {
        // Read once, so a later change to uri does not affect this run.
        final URI target = this.uri;

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(target);
            }
        }, "StreamingProxy HttpStreamClient");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Closes the connection; the client is then DISCONNECTED, which ends its stop.
     */
    @Override
    public final void release() {
        // Taken and cleared together, so disconnect acts on one snapshot of the field.
        final HttpURLConnection c = this.connection;
        this.connection = null;

        if (c != null) {
            c.disconnect();
        }

        // The read loop checks the state before each read, so it stops at its next turn.
        this.state = ClientState.DISCONNECTED;
    }

    private void receive(final URI target) {
        // A URI with no scheme fails here as well, because equalsIgnoreCase(null) is false.
        if (!"http".equalsIgnoreCase(target.getScheme()) && !"https".equalsIgnoreCase(target.getScheme())) {
            fail(ProxyHolder.UriError.UNSUPPORTED_URI);
            return;
        }

        try {
            // toURL throws IllegalArgumentException for a URI that is not absolute. That case is
            // reported as MALFORMED_URI.
            final HttpURLConnection c = (HttpURLConnection) target.toURL().openConnection();
            this.connection = c;
            final InputStream input = c.getInputStream();

            // The check and the move to CONNECTED happen under the lock, so a stop that comes in
            // between is not lost.
            synchronized (this.lock) {
                // stop() may have come while connecting
                if (this.state != ClientState.CONNECTING) {
                    c.disconnect();
                    return;
                }
                this.state = ClientState.CONNECTED;
            }

            if (this.owner != null) {
                this.owner.proxy.updateState();
            }

            final byte[] buffer = new byte[4096];
            int count;

            // read returns -1 at the end of the stream. A released client stops before its next
            // read.
            while (this.state == ClientState.CONNECTED && (count = input.read(buffer)) >= 0) {
                if (!this.listener.accept(buffer, count)) {
                    // no relay input: the proxy is not running
                    if (this.state == ClientState.CONNECTED) {
                        fail(ProxyHolder.UriError.ENQUEUE_NEW_DATA);
                    }
                    return;
                }
            }

            // The origin ended the stream.
            synchronized (this.lock) {
                // The client is already released or failed, so the state is not updated a second
                // time.
                if (this.state != ClientState.CONNECTED) {
                    return;
                }
                this.state = ClientState.DISCONNECTED;
            }

            if (this.owner != null) {
                this.owner.proxy.updateState();
            }
        }
        catch (final IllegalArgumentException e) {
            fail(ProxyHolder.UriError.MALFORMED_URI);
        }
        catch (final IOException e) {
            // A connection closed by stop() is no error.
            if (this.state == ClientState.CONNECTING || this.state == ClientState.CONNECTED) {
                fail(ProxyHolder.UriError.UNKNOWN);
            }
        }
    }
}
