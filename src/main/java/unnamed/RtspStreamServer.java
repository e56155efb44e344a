/*
 * Serves one RTSP player on a loopback TCP socket and sends audio to it as RTP over UDP. onStart
 * opens the listener and starts an accept thread, which reads requests line by line and answers
 * each in respond. A SETUP request opens the UDP socket and records the player's port. A PLAY
 * request marks the server connected and starts a second thread that takes chunks from the buffer
 * and sends them. onStop closes every socket and interrupts the sender, which ends both threads.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

/**
 * Local RTSP server of the proxied audio. It answers one player's OPTIONS, DESCRIBE (with the SDP of
 * its {@link RtpStreamBuffer}), SETUP (RTP over UDP to the player's client_port) and PLAY, then sends
 * the buffer's RTP packets until TEARDOWN, the player going or the proxy stopping.
 */
public final class RtspStreamServer extends ConnectionStateMachine {
    /**
     * Passed to buildSdp as the track name. A player can then address the track under the
     * Content-Base URL sent with DESCRIBE.
     */
    private static final String TRACK = "trackID=0";

    private volatile ServerSocket serverSocket;
    private volatile Socket socket;
    private volatile DatagramSocket rtpSocket;
    private volatile InetSocketAddress rtpTarget;
    private volatile Thread sending;
    private RtpStreamBuffer buffer;

    @Override
    public void onStart() {
        final ServerSocket listening;

        try {
            // Port 0 lets the system choose a free port, which getUri reads back. The backlog of 1
            // and the loopback address limit the server to one local player.
            listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            reportError(Owner.ErrorType.LISTEN_FAILED);
            return;
        }

        serverSocket = listening;
        // Cleared so that a PLAY sent before this session's SETUP gets 455 and does not reuse a
        // socket from an earlier session.
        rtpSocket = null;
        startThread(new Runnable() {
            @Override
            public void run() {
                accept(listening);
            }
        });
    }

    @Override
    public void onRequest(ChunkBuffer chunk) {
        buffer = (RtpStreamBuffer) chunk;
        // The buffer makes this server READY when the first format arrives.
        if (buffer != null) buffer.holder = new RtpStreamBuffer.SourceHolder(this);
    }

    @Override
    public void send(Object v) {
        Chunk chunk = (Chunk) v;
        DatagramPacket packet;

        try {
            // The constructor throws IllegalArgumentException for a length beyond the data or an
            // unsupported address type; this is reported as CREATE_PACKET.
            packet = new DatagramPacket(chunk.getData(), chunk.getLength(), rtpTarget);
        } catch (IllegalArgumentException e) {
            reportError(Owner.ErrorType.CREATE_PACKET);
            return;
        }

        try {
            // A failed send is taken to mean the player has gone.
            rtpSocket.send(packet);
        } catch (IOException e) {
            handleDisconnect();
        }
    }

    @Override
    public void onStop() {
        // Closing the TCP sockets ends a blocked accept or readLine in the accept thread.
        close(serverSocket);
        close(socket);
        if (rtpSocket != null) rtpSocket.close();
        // ends a wait for chunks
        if (sending != null) sending.interrupt();
        // Nothing is left running, so the server is no longer stopping.
        handleDisconnect();
    }

    @Override
    public URI getUri() {
        ServerSocket s = serverSocket;
        return URI.create("rtsp://" + s.getInetAddress().getHostAddress() + ":" + s.getLocalPort());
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
        // Kept in a field so onStop can close it and unblock the request loop.
        socket = s;

        // Set by onRequest; with no buffer there is nothing to serve, so the connection is closed.
        if (buffer == null) {
            close(s);
            reportError(Owner.ErrorType.NO_DATA_PROVIDER);
            return;
        }

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
            OutputStream out = s.getOutputStream();
            String line;

            while ((line = in.readLine()) != null) {
                if (line.length() == 0) continue;

                String method = line.split(" ")[0];
                String target = line.split(" ").length > 1 ? line.split(" ")[1] : "";
                // A missing CSeq header makes the response echo "0".
                String sequence = "0";
                String transport = "";

                // Headers run until a blank line or the end of input. A header without a colon
                // gives an empty name, because indexOf -1 is clamped to 0, so it is ignored.
                for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
                    String name = header.substring(0, Math.max(header.indexOf(':'), 0)).trim();
                    String value = header.substring(header.indexOf(':') + 1).trim();

                    if (name.equalsIgnoreCase("CSeq")) sequence = value;
                    else if (name.equalsIgnoreCase("Transport")) transport = value;
                }

                if (!respond(s, out, method, target, sequence, transport)) break;
            }
        } catch (IOException e) {
            // Reported only while the state is still LISTENING; in any other state a read failure
            // just ends the session.
            if (state == State.LISTENING) reportError(Owner.ErrorType.RECEIVE_REQUEST);
        }

        close(s);
        // Only a session that reached PLAY is CONNECTED; leaving that state here stops the sender
        // loop.
        if (state == State.CONNECTED) handleDisconnect();
    }

    /**
     * Answers one request; false ends the session.
     */
    private boolean respond(Socket s, OutputStream out, String method, String target, String sequence,
            String transport) throws IOException {
        String status = "200 OK";
        String headers = "";
        String body = "";

        if (method.equals("OPTIONS")) {
            headers = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
        } else if (method.equals("DESCRIBE")) {
            // Waits for the stream's format; null when the proxy stops first.
            body = buffer.buildSdp(TRACK);
            if (body == null) return false;
            headers = "Content-Base: " + target + "/\r\nContent-Type: application/sdp\r\n";
        } else if (method.equals("SETUP")) {
            int at = transport.indexOf("client_port=");
            if (at < 0) {
                status = "461 Unsupported Transport";
            } else {
                // "client_port=" is 12 characters, so "client_port=5000-5001;..." gives
                // "5000-5001", which is split on '-' or ';' to 5000.
                int port = Integer.parseInt(transport.substring(at + 12).split("[-;]")[0]);

                try {
                    rtpSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                } catch (IOException e) {
                    reportError(Owner.ErrorType.OPEN_STREAM_SOCKET);
                    return false;
                }

                // RTP goes to the same host as the RTSP connection, at the port the player named.
                rtpTarget = new InetSocketAddress(s.getInetAddress(), port);
                int local = rtpSocket.getLocalPort();
                // With player port 5000 and local port 40000, this gives
                // "client_port=5000-5001;server_port=40000-40001".
                headers = "Transport: RTP/AVP;unicast;client_port=" + port + "-" + (port + 1) + ";server_port="
                        + local + "-" + (local + 1) + "\r\nSession: 1\r\n";
            }
        } else if (method.equals("PLAY")) {
            // PLAY is refused until a SETUP has opened the UDP socket.
            if (rtpSocket == null) status = "455 Method Not Valid In This State";
            else headers = "Session: 1\r\n";
        } else if (method.equals("TEARDOWN")) {
            headers = "Session: 1\r\n";
        } else {
            status = "501 Not Implemented";
        }

        // Only DESCRIBE fills the body, so every other response has Content-Length 0.
        byte[] content = body.getBytes("US-ASCII");
        try {
            out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + sequence + "\r\n" + headers + "Content-Length: "
                    + content.length + "\r\n\r\n").getBytes("US-ASCII"));
            out.write(content);
        } catch (IOException e) {
            reportError(Owner.ErrorType.SEND_RESPONSE);
            return false;
        }

        // The sender starts only after the PLAY response has been written, so the player has its
        // answer before packets arrive.
        if (method.equals("PLAY") && rtpSocket != null) {
            onConnected();
            startThread(new Runnable() {
                @Override
                public void run() {
                    sendPackets();
                }
            });
        }

        // After TEARDOWN is answered, false ends the request loop, which closes the socket.
        return !method.equals("TEARDOWN");
    }

    private void sendPackets() {
        RtpStreamBuffer chunks = buffer;
        // Recorded so that onStop can interrupt a wait inside takeChunk.
        sending = Thread.currentThread();

        // A null chunk is skipped, and the loop checks the state again before taking the next
        // chunk.
        while (state == State.CONNECTED) {
            Chunk chunk = chunks.takeChunk();

            if (chunk != null) {
                sendIfConnected(chunk);
                // The chunk goes back to the buffer once sent, whether or not the send went
                // through.
                chunks.recycle(chunk);
            }
        }
    }

    private static void startThread(Runnable target) {
        // Daemon threads do not keep the process alive after the proxy is left running.
        Thread thread = new Thread(target, "StreamingProxy RtspStreamServer");
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
