package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

/**
 * Local HTTP server of the proxied audio. It answers one player connection with the bytes of its
 * {@link AudioChunkBuffer}, typed by {@link AudioChunkBuffer#getMimeType()}, until the player goes
 * or the proxy stops.
 */
public final class HttpStreamServer extends ConnectionStateMachine {
    /**
     * Volatile because the accept thread sets these fields and onStop reads them from another
     * thread.
     */
    private volatile ServerSocket serverSocket;
    private volatile Socket socket;
    private volatile OutputStream output;
    private volatile Thread serving;
    private AudioChunkBuffer buffer;

    @Override
    public void onStart() {
        final ServerSocket listening;

        try {
            // Port 0 lets the system pick a free port. Backlog 1 and the loopback address limit
            // connections to one player on this device.
            listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            reportError(Owner.ErrorType.LISTEN_FAILED);
            return;
        }

        serverSocket = listening;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                accept(listening);
            }
        }, "StreamingProxy HttpStreamServer");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onRequest(ChunkBuffer chunk) {
        // The caller must pass an AudioChunkBuffer or null; any other type fails this cast.
        buffer = (AudioChunkBuffer) chunk;
        // The buffer makes this server READY when the first format arrives.
        if (buffer != null) buffer.holder = new AudioChunkBuffer.StreamHolder(this);
    }

    @Override
    public void send(Object v) {
        Chunk chunk = (Chunk) v;

        try {
            output.write(chunk.getData(), 0, chunk.getLength());
        } catch (IOException e) {
            // the player has gone
            handleDisconnect();
        }
    }

    @Override
    public void onStop() {
        // Closing the server socket makes a blocked accept throw, which ends the accept thread.
        close(serverSocket);
        // Closing the socket ends any read or write blocked on the player.
        close(socket);
        // ends a wait for the format or for chunks
        if (serving != null) serving.interrupt();
        // Nothing is left running, so the server is no longer stopping.
        handleDisconnect();
    }

    @Override
    public URI getUri() {
        ServerSocket s = serverSocket;
        // The port is the one the system chose in onStart.
        return URI.create("http://" + s.getInetAddress().getHostAddress() + ":" + s.getLocalPort());
    }

    private void accept(ServerSocket listening) {
        Socket s;

        try {
            s = listening.accept();
        } catch (IOException e) {
            // closed by onStop
            return;
        }

        // One player per session.
        close(listening);
        socket = s;
        // Kept so onStop can interrupt this thread while it waits.
        serving = Thread.currentThread();

        try {
            // The request's content is ignored; only its end matters.
            readRequest(s.getInputStream());
        } catch (IOException e) {
            close(s);
            reportError(Owner.ErrorType.RECEIVE_REQUEST);
            return;
        }

        AudioChunkBuffer chunks = buffer;
        if (chunks == null) {
            close(s);
            reportError(Owner.ErrorType.NO_DATA_PROVIDER);
            return;
        }

        onConnected();

        // Waits for the stream's format; null when the proxy stops first or the codec is neither AAC nor MP3.
        String type = chunks.getMimeType();
        if (type == null) {
            close(s);
            // After a stop the null is expected, so an error is reported only while still
            // CONNECTED.
            if (state == State.CONNECTED) reportError(Owner.ErrorType.WRONG_MEDIA_TYPE);
            return;
        }

        try {
            OutputStream out = s.getOutputStream();
            // HTTP/1.0 with Connection: close and no Content-Length, so the player reads the body
            // until the socket closes.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
            // Set only after the header is written, so audio never goes out ahead of the header.
            output = out;
        } catch (IOException e) {
            close(s);
            reportError(Owner.ErrorType.SEND_RESPONSE);
            return;
        }

        while (state == State.CONNECTED) {
            // takeChunk may return null, for example after an interrupt; the loop then checks the
            // state again.
            Chunk chunk = chunks.takeChunk();

            if (chunk != null) {
                sendIfConnected(chunk);
                chunks.recycle(chunk);
            }
        }

        close(s);
    }

    /**
     * Reads the request up to its blank line; every request gets the stream.
     */
    private static void readRequest(InputStream input) throws IOException {
        int last = 0;
        int c;

        while ((c = input.read()) >= 0) {
            // Carriage returns are skipped, so both "\r\n\r\n" and "\n\n" end the request.
            if (c == '\n' && last == '\n') return;
            if (c != '\r') last = c;
        }

        // A stream that closes before the blank line counts as a failed request.
        throw new IOException("Request ended early");
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
