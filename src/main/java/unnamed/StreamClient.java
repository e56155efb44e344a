package unnamed;

import java.net.URI;

/**
 * Base class for a client stream.
 * 
 */
public abstract class StreamClient {

    public volatile ClientState state = ClientState.INITIAL;

    public ProxyHolder owner;

    public final Object lock = new Object();
    
    public String proxyName = "Example Streaming Proxy";

    public ProxyController.DataFilter listener;
    
    public URI uri;

    /**
     * Sets this client to the error state while holding the lock.
     * 
     * @param errorCode The reason for the error.
     */
    public final void fail(final ProxyHolder.UriError errorCode) {
        // Taking the lock keeps this error from interleaving with a stop() transition running on
        // another thread.
        synchronized (this.lock) {
            this.error(errorCode);
        }
    }
    
    public abstract void start();
    
    public abstract void release();

    /* Public */
    /**
     * Stops the client if it is connecting or connected.
     */
    public final void stop() {
        // This check is made without the lock; it is checked again under the lock before the state
        // changes.
        if ((this.state == ClientState.CONNECTED) || (this.state == ClientState.CONNECTING)
                || (this.state == ClientState.RECONNECTING)) {

            synchronized (this.lock) {
                final ClientState oldState = this.state;
                if (oldState != ClientState.STOPPING) {
                    this.state = ClientState.STOPPING;
                    new StringBuilder("State Transition: ").append(oldState).append(" => ").append(this.state);

                    if (this.owner != null) {
                        // The proxy runs stop() while this client still holds its lock; the
                        // proxy's closed flag keeps this from recursing.
                        this.owner.proxy.stop();
                        this.owner.proxy.updateState();
                    }
                }
            }

            // Resources are released outside the lock.
            this.release();
        }
    }

    /**
     * Sets this client to ClientState#ERROR and reports a client error to the owning proxy.
     * 
     * @param errorCode The reason for the error.
     * @see ProxyHolder.UriError
     */
    public final void error(final ProxyHolder.UriError errorCode) {
        final ClientState oldState = this.state;
        // Reports only once; repeated errors leave the proxy alone.
        if (oldState != ClientState.ERROR) {
            this.state = ClientState.ERROR;

            new StringBuilder("State Transition: ").append(oldState).append(" => ").append(this.state).append(" (")
                    .append(errorCode).append(")");

            if (this.owner != null) {
                // The proxy is stopped before it is marked ERROR, so the ERROR set afterwards is
                // the state it keeps.
                this.owner.proxy.stop();
                this.owner.proxy.setError(ProxyController.DataFilter.ErrorReason.CLIENT_ERROR);
            }
        }
    }
    
    /**
     * A wrapper around the ProxyController.
     */
    public static final class ProxyHolder {
        public ProxyController proxy;

        public ProxyHolder(final ProxyController proxy) {
            this.proxy = proxy;
        }
        
        /**
         * The constant codes used to describe an error in a {@link StreamClient}.
         */
        public enum UriError {
            /** An unknown error. */
            UNKNOWN,
            /** Errors due to a parse error, etc.*/
            MALFORMED_URI,
            UNSUPPORTED_URI,
            ENQUEUE_NEW_DATA;
        }
    }

    /**
     * The constant codes used to describe the current operational state of a client.
     */
    public enum ClientState {
        /** The default, prior client constructor state*/
        INITIAL,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        STOPPING,
        RECONNECTING,
        ERROR;
    }
}
