/*
 * Tracks a connection through NOTREADY, READY, LISTENING, CONNECTED, STOPPING and ERROR, and
 * reports each change to the owning ProxyController when one is attached. shutdown, onConnected,
 * handleDisconnect and reportError hold stateLock while changing state; the set methods take no
 * lock and do nothing when already in the target state. READY, STOPPING and ERROR also call
 * releaseWaiter, which clears signaled and notifies one thread on waitLock. Subclasses supply the
 * transport through onStart, onRequest, send, onStop and getUri.
 */
package unnamed;

import java.net.URI;

public abstract class ConnectionStateMachine {
    private final Object waitLock = new Object();
    private final Object stateLock = new Object();
    public volatile State state = State.NOTREADY;
    public Owner owner = null;
    private volatile boolean signaled = true;

    public final void shutdown() {
        // Only a CONNECTED or LISTENING connection is moved to STOPPING and gets onStop; the
        // waiter is released in every case.
        boolean active = state == State.CONNECTED || state == State.LISTENING;

        if (active) {
            synchronized (stateLock) {
                setStopping();
            }
            // onStop is called outside stateLock, after the state is already STOPPING.
            onStop();
        }

        releaseWaiter();
    }

    public final void onConnected() {
        synchronized (stateLock) {
            // Only LISTENING moves to CONNECTED; a call in any other state is ignored.
            if (state == State.LISTENING && state != State.CONNECTED) {
                new StringBuilder("State Transition: ").append(state).append(" => ").append(State.CONNECTED);
                state = State.CONNECTED;

                if (owner != null) owner.server.updateState();
            }
        }
    }

    public final void handleDisconnect() {
        synchronized (stateLock) {
            // An ERROR state stays in place; any other state falls back to NOTREADY.
            if (state != State.ERROR) setNotReady();
        }
    }

    public final void reportError(Owner.ErrorType errorType) {
        synchronized (stateLock) {
            setError(errorType);
        }
    }

    /**
     * Sends only while CONNECTED; in any other state v is discarded.
     */
    public final void sendIfConnected(Object v) {
        boolean connected;

        synchronized (stateLock) {
            connected = state == State.CONNECTED;
        }

        if (connected) send(v);
    }

    private void releaseWaiter() {
        synchronized (waitLock) {
            signaled = false;
            waitLock.notify();
        }
    }

    public abstract void onStart();

    public abstract void onRequest(ChunkBuffer chunk);

    public abstract void send(Object v);

    public abstract void onStop();

    public abstract URI getUri();

    public final void setNotReady() {
        if (state != State.NOTREADY) {
            new StringBuilder("State Transition: ").append(state).append(" => ").append(State.NOTREADY);
            state = State.NOTREADY;
            if (owner != null) owner.server.updateState();
        }
    }

    public final void setReady() {
        if (state != State.READY) {
            new StringBuilder("State Transition: ").append(state).append(" => ").append(State.READY);
            state = State.READY;

            if (owner != null) {
                Owner o = owner;

                // Becoming READY stops the proxy server if it is running, then asks it to refresh
                // its state.
                if (o.server.state == ProxyController.ProxyState.RUNNING) o.server.stop();
                o.server.updateState();
            }

            releaseWaiter();
        }
    }

    public final void setStopping() {
        if (state != State.STOPPING) {
            new StringBuilder("State Transition: ").append(state).append(" => ").append(State.STOPPING);
            state = State.STOPPING;

            if (owner != null) {
                Owner o = owner;

                o.server.stop();
                o.server.updateState();
            }

            releaseWaiter();
        }
    }

    public final void setError(Owner.ErrorType errorType) {
        if (state != State.ERROR) {
            new StringBuilder("State Transition: ").append(state).append(" => ").append(State.ERROR)
                    .append(" (").append(errorType).append(")");
            state = State.ERROR;

            if (owner != null) {
                Owner o = owner;

                // Unlike the other transitions, an error stops the server and reports SERVER_ERROR
                // to it instead of calling updateState.
                o.server.stop();
                o.server.setError(ProxyController.DataFilter.ErrorReason.SERVER_ERROR);
            }

            releaseWaiter();
        }
    }

    public static final class Owner {
        public ProxyController server;

        public Owner(ProxyController client) {
            server = client;
        }

        public enum ErrorType {
            UNKNOWN,
            CREATE_PACKET,
            LISTEN_FAILED,
            NO_DATA_PROVIDER,
            OPEN_STREAM_SOCKET,
            RECEIVE_REQUEST,
            SEND_RESPONSE,
            WRONG_MEDIA_TYPE;
        }
    }

    public enum State {
        NOTREADY,
        READY,
        LISTENING,
        CONNECTED,
        STOPPING,
        ERROR
    }
}
