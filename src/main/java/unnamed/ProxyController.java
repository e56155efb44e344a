package unnamed;

import java.net.URI;
import java.util.concurrent.Executors;

/**
 * ProxyController coordinates the {@link StreamClient}, the relay and the local {@link ConnectionStateMachine} server.
 */
public final class ProxyController {

    /**
     * Relay that buffers client data for the server.
     */
    public StreamSource relay;

    /**
     * The current state of the proxy.
     * 
     * @see ProxyState
     */
    public volatile ProxyState state = ProxyState.NOT_RUNNING;

    // Client connection
    public StreamClient client;

    // Server response pipeline
    private ConnectionStateMachine server;

    /**
     * Passed to the server and the relay by wire(); stop() drains it.
     */
    private ChunkBuffer listener;

    private volatile boolean closed;

    /* Owner Interface Implementations */
    private final StreamClient.ProxyHolder clientListener = new StreamClient.ProxyHolder(this);
    /**
     * The owner wrappers are created once and handed to every client and server passed in, so
     * callbacks always reach this controller.
     */
    private final ConnectionStateMachine.Owner serverListener = new ConnectionStateMachine.Owner(this);

    /* Public API */
    public final void setClient(final StreamClient client) {
        // Each setter rewires, so the setters may be called in any order; wire() skips whatever is
        // still null.
        this.client = client;
        wire();
    }

    public final void setServer(final ConnectionStateMachine server) {
        this.server = server;
    wire();
    }

    public final void setRelay(final StreamSource relay) {
        this.relay = relay;
    wire();
    }
    
    public final void setListener(final ChunkBuffer listener) {
        this.listener = listener;
        wire();
    }
    
    /**
     * Starts proxying the given URI.
     * 
     * @param uri The URI to open, "http://..."
     * 
     * @return The proxied URL to use to access the proxy contents, or null on failure.
     * @see URI
     */
    public final String openUrl(final String uri) {
        String proxyUrl = null;

        try {
            final URI targetUri = new URI(uri);

            // start proxy and get new local URL
            final URI outUri = startProxy(targetUri);
            // A URI is returned only when the server actually reached LISTENING; otherwise the
            // result is null.
            if (outUri != null && this.server.state == ConnectionStateMachine.State.LISTENING) {
                proxyUrl = outUri.toString();
            }
        }
        catch (final Exception e) {
        	// Any failure, including a URI syntax error, turns into a null return after the state
        	// is recomputed.
        	updateState();
        }

        return proxyUrl;
    }

    /**
     * Stops the client, the relay and the server. Will cease acting as proxy for source.
     */
    public final void stop() {
        // The closed flag makes stop() run once per session, which matters because client.stop()
        // calls back into stop().
        if (!this.closed) {
            // Set before the client is stopped, so that callback finds the flag already set and
            // returns at once.
            this.closed = true;
            
            updateState();

            // close client
            this.client.stop();
            
            // The running flag is cleared before the scheduler shuts down, so any work it starts
            // sees the relay as stopping.
            this.relay.running = false;

            // close relay
            if (this.relay.scheduler != null) {
                this.relay.scheduler.shutdownNow();
            }

            try {

                if (this.relay.decoder != null) {
                    this.relay.decoder.close();
                    // Nulled so that a later stop() does not close the same decoder twice;
                    // startProxy creates a new one.
                    this.relay.decoder = null;
                }
            }
            catch (final Exception e) {
            }
            
            this.relay.stop();

            // close server
            this.server.shutdown();
            
            this.listener.drain();
            
            // Computed again after shutdown, because the client and server states changed during
            // the stop.
            updateState();
        }
    }

    /* Proxy Implementation */

    /**
     * Opens the given URI. Stops any running session, starts the relay and the client, and opens the local
     * server stream.
     * 
     * @param targetUri The "scheme://..." URI to open for the client stream.
     * 
     * @return The URI defining the local server stream to retrieve proxied response, or null on failure.
     * @see #client
     */
    private URI startProxy(final URI targetUri) {

        URI proxiedUri = null;

        try {
            // already running, stop and start over
            if (this.state == ProxyState.CONNECTING || this.state == ProxyState.SERVER_READY
                    || this.state == ProxyState.RUNNING) {

                // stop() does nothing if closed is still set from an earlier stop; closed is reset
                // only further down.
                this.stop();
            }
            
            // wait until stopped
            while (this.state != ProxyState.NOT_RUNNING && this.state != ProxyState.ERROR) {
                // tight loop until stop is complete
            }
            
            // reset closed
            this.closed = false;
            
            // start relay buffer
            this.relay.running = true;
            this.relay.scheduler = Executors.newSingleThreadScheduledExecutor(this.relay.threadFactory);
            // Each session gets a new 16384-byte buffer, matching the decoder that stop() closed.
            this.relay.decoder = new StreamBuffer(16384);
            this.relay.lastTimestamp = System.currentTimeMillis();
            this.relay.start();

            // point the client at the target and start it
            this.client.stop();
            this.client.uri = targetUri;
            final StreamClient.ClientState connecting = StreamClient.ClientState.CONNECTING;
            // The state is set here, before start(), so updateState sees CONNECTING while the
            // connection is opening.
            if (this.client.state != connecting) {
                new StringBuilder("State Transition: ").append(this.client.state).append(" => ").append(connecting);
                this.client.state = connecting;
                if (this.client.owner != null) {
                    this.client.owner.proxy.updateState();
                }
            }
            this.client.start();

            // open to listen (and proxy) for connections
            this.server.shutdown();
            final ConnectionStateMachine.State listening = ConnectionStateMachine.State.LISTENING;
            if (this.server.state != listening) {
                new StringBuilder("State Transition: ").append(this.server.state).append(" => ").append(listening);
                this.server.state = listening;
                if (this.server.owner != null) {
                    this.server.owner.server.updateState();
                }
            }
            this.server.onStart();

            // return proxied URI
            final URI localUri = this.server.getUri();
            // The target path is appended as-is to the local server URI; the query and fragment
            // are dropped.
            final String proxiedUrl = localUri.toString() + targetUri.getRawPath();
            proxiedUri = new URI(proxiedUrl);
        }
        catch (final Exception e) {
            updateState();
        }

        return proxiedUri;
    }
    
    /**
     * Wire up all the callback objects
     */
    private void wire() {
        // initialize client callbacks
        if (this.client != null) {
            this.client.owner = this.clientListener;
            // Data from the client goes to the relay, so setRelay must be called for the client to
            // have a destination.
            this.client.listener = this.relay;
        }

        if (this.server != null) {
            this.server.owner = this.serverListener;
            this.server.onRequest(this.listener);
        }
        
        if (this.relay != null) {
            this.relay.listener = this.listener;
        }
    }

    /**
     * Updates the ProxyState state machine from the client and server states.
     * See {@link ProxyState} .
     */
    public final void updateState() {
        // Checks run in priority order: missing parts, then errors, then stopping, then the
        // combined client and server states.
        DataFilter.ErrorReason cause = DataFilter.ErrorReason.UNKNOWN;
        
        ProxyState nextState = this.state;
        
        // error cases
        if (this.server == null) {
            cause = DataFilter.ErrorReason.MISSING_SERVER;
            setError(cause);
            return;
        }
        else if (this.client == null) {
            cause = DataFilter.ErrorReason.MISSING_CLIENT;
            setError(cause);
            return;
        }
        else if (this.client.state == StreamClient.ClientState.ERROR) {
            cause = DataFilter.ErrorReason.CLIENT_ERROR;
            setError(cause);
            return;
        }
        else if (this.server.state == ConnectionStateMachine.State.ERROR) {
            cause = DataFilter.ErrorReason.SERVER_ERROR;
            setError(cause);
            return;
        }
        // safe cases
        else if (this.client.state == StreamClient.ClientState.STOPPING
                || this.server.state == ConnectionStateMachine.State.STOPPING) {
            nextState = ProxyState.STOPPING;
        }
        else if (this.client.state == StreamClient.ClientState.CONNECTED) {
            if (this.server.state == ConnectionStateMachine.State.CONNECTED) {
                nextState = ProxyState.RUNNING;
            }
            else if (this.server.state == ConnectionStateMachine.State.LISTENING
                    || this.server.state == ConnectionStateMachine.State.READY) {
                nextState = ProxyState.SERVER_READY;
            }
            else {
                nextState = ProxyState.CONNECTING;
            }
        }
        else if (this.server.state == ConnectionStateMachine.State.NOTREADY) {
            nextState = ProxyState.NOT_RUNNING;
        }
        else if (this.client.state == StreamClient.ClientState.CONNECTING) {
            nextState = ProxyState.CONNECTING;
        }
        else if (this.state == ProxyState.RUNNING) {
            // running previously, and the client disconnected
            nextState = ProxyState.STOPPING;
        }
        else {
            nextState = ProxyState.NOT_RUNNING;
        }
        
        // If nothing changed, the state is not written again.
        if (this.state == nextState)
            return;
        
        final ProxyState oldState = this.state;
        this.state = nextState;
        
        new StringBuilder("State Transition: ").append(oldState).append(" => ").append(this.state);
    }
    
    public final void setError(final DataFilter.ErrorReason cause) {

        final ProxyState oldState = this.state;
        // ERROR is sticky here; only updateState moves the proxy out of it.
        if (oldState != ProxyState.ERROR) {
            this.state = ProxyState.ERROR;

            new StringBuilder("State Transition: ").append(oldState).append(" => ").append(this.state).append(" (")
                    .append(cause).append(")");
        }
    }
    
    public enum ProxyState {
        NOT_RUNNING,
        CONNECTING,
        SERVER_READY,
        RUNNING,
        STOPPING,
        ERROR;
    }

    public interface DataFilter {
        public boolean accept(byte[] bytes, int len);
        
        public enum ErrorReason {
            UNKNOWN,
            MISSING_CLIENT,
            MISSING_SERVER,
            CLIENT_ERROR,
            SERVER_ERROR;
        }
    }
}
