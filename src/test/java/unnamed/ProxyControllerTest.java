/*
 * Robolectric tests of ProxyController relaying the FLV file served by StandInServer. setUp gives
 * the controller an HttpStreamClient and reads the expected MP3 frames straight from the file on
 * disk. Each test then sets a relay, a server and a listener, calls openUrl to get the proxy's
 * local URL, and reads what comes out over HTTP or over RTSP with RTP. tearDown stops the proxy
 * after every test.
 */
package unnamed;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The proxy job: an FLV stream from the stand-in server in, its audio out of the proxy's local server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyControllerTest {
    /**
     * The proxy's own URL must end with this URL's path.
     */
    private static final String STREAM = "http://localhost/files/proxy/tone.flv";

    private final ProxyController proxy = new ProxyController();
    private List<byte[]> frames;

    @Before
    public void setUp() throws IOException {
        StandInServer.ensureStarted();
        // The expected audio is cut from the same file on disk, so the comparisons do not rely on
        // the proxy's own FLV parsing.
        frames = mp3FramesOf(Files.readAllBytes(Paths.get("stubs/data/files/proxy/tone.flv")));
        proxy.setClient(new HttpStreamClient());
    }

    @After
    public void tearDown() {
        // This runs even after a test has already stopped the proxy itself, so stop is called a
        // second time then.
        proxy.stop();
    }

    @Test(timeout = 60000)
    public void servesTheStreamsAudioAndMetadataOverHttpAgainAfterStop() throws Exception {
        FlvStreamSource relay = new FlvStreamSource();
        final BlockingQueue<Bundle> metadata = new LinkedBlockingQueue<Bundle>();
        // The receiver puts each metadata Bundle on a queue, so the test thread can wait for it
        // with a timeout.
        relay.metadataSink = new StreamSource.MetadataSink(new ProxyService.MetadataReceiver() {
            @Override
            public void onMetadataReceived(Bundle values) {
                metadata.add(values);
            }
        });
        proxy.setRelay(relay);
        proxy.setServer(new HttpStreamServer());
        proxy.setListener(new AudioChunkBuffer());
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // The expected HTTP body is the MP3 frames back to back, without FLV headers or audio
        // flags bytes.
        for (byte[] frame : frames) audio.write(frame);

        // Two sessions on one controller: after stop and NOT_RUNNING, a second openUrl must serve
        // the whole stream again.
        for (int session = 0; session < 2; session++) {
            String url = proxy.openUrl(STREAM);
            assertTrue(url, url.startsWith("http://") && url.endsWith("/files/proxy/tone.flv"));

            HttpURLConnection player = (HttpURLConnection) new URL(url).openConnection();
            player.setReadTimeout(10000);
            assertEquals("audio/mpeg", player.getContentType());
            byte[] served = new byte[audio.size()];
            // readFully asks for exactly the expected size. If the proxy sends less, the 10 s read
            // timeout or an early end makes it throw.
            new DataInputStream(player.getInputStream()).readFully(served);
            assertArrayEquals(audio.toByteArray(), served);
            // poll returns null after 10 s, and getString on null then fails the test.
            assertEquals("Test tone", metadata.poll(10, TimeUnit.SECONDS).getString("title"));
            player.disconnect();

            proxy.stop();
            assertEquals(ProxyController.ProxyState.NOT_RUNNING, proxy.state);
        }
    }

    @Test(timeout = 60000)
    public void servesTheStreamsAudioAsRtpOverRtsp() throws Exception {
        proxy.setRelay(new FlvStreamSource());
        proxy.setServer(new RtspStreamServer());
        // Chunk size equals the input size, and each chunk copies the frame after a 12-byte gap
        // left for the RTP header. The type line is the SDP rtpmap attribute for payload 97, built
        // from the format's sample rate.
        proxy.setListener(new RtpStreamBuffer() {
            @Override
            protected int computeChunkSize(int size) {
                return size;
            }

            @Override
            protected void fillChunk(byte[] src, int count, byte[] dst) {
                System.arraycopy(src, 0, dst, 12, count);
            }

            @Override
            protected String getMimeType() {
                return "a=rtpmap:97 MPA/" + format.sampleRate.value + "\r\n";
            }
        });
        String url = proxy.openUrl(STREAM);
        URI uri = URI.create(url);
        assertEquals("rtsp", uri.getScheme());

        try (Socket rtsp = new Socket(uri.getHost(), uri.getPort());
                DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            BufferedReader in = new BufferedReader(new InputStreamReader(rtsp.getInputStream(), "US-ASCII"));
            OutputStream out = rtsp.getOutputStream();
            // DESCRIBE, SETUP and PLAY go out in that order with CSeq 1 to 3, and PLAY names
            // session 1. The SDP must announce payload 97 and end with the 22050 Hz rtpmap line.
            String sdp = request(in, out, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 1\r\n");
            assertTrue(sdp, sdp.contains("m=audio 0 RTP/AVP 97\r\n") && sdp.endsWith("a=rtpmap:97 MPA/22050\r\n"));
            int port = rtp.getLocalPort();
            request(in, out, "SETUP " + url + "/trackID=0 RTSP/1.0\r\nCSeq: 2\r\nTransport: RTP/AVP;unicast;client_port="
                    + port + "-" + (port + 1) + "\r\n");
            request(in, out, "PLAY " + url + " RTSP/1.0\r\nCSeq: 3\r\nSession: 1\r\n");

            rtp.setSoTimeout(10000);
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            rtp.receive(packet);
            // Only the received length is kept, so the payload slice below stops at the end of the
            // datagram.
            byte[] p = Arrays.copyOf(packet.getData(), packet.getLength());
            // RTP version 2, payload type 97, sequence 0 and timestamp 0, then the first frame
            assertEquals(0x80, p[0] & 0xff);
            assertEquals(97, p[1] & 0x7f);
            // Bytes 2 to 7 are the sequence number and the timestamp, all zero for the first
            // packet. Bytes 8 to 11, the SSRC, are not checked.
            assertArrayEquals(new byte[6], Arrays.copyOfRange(p, 2, 8));
            assertArrayEquals(frames.get(0), Arrays.copyOfRange(p, 12, p.length));
        }
    }

    @Test(timeout = 60000)
    public void aStreamThatCannotBeOpenedPutsTheProxyInError() throws Exception {
        proxy.setRelay(new FlvStreamSource());
        proxy.setServer(new HttpStreamServer());
        proxy.setListener(new AudioChunkBuffer());

        // A path the server does not have. The loop waits until the state turns to ERROR, and only
        // the 60 s timeout ends it otherwise.
        proxy.openUrl("http://localhost/files/proxy/missing.flv");
        while (proxy.state != ProxyController.ProxyState.ERROR) Thread.sleep(20);
    }

    /** Sends an RTSP request, checks for 200 OK and returns the body. */
    private static String request(BufferedReader in, OutputStream out, String request) throws IOException {
        // The extra CRLF is the empty line that ends the request headers.
        out.write((request + "\r\n").getBytes("US-ASCII"));
        assertEquals("RTSP/1.0 200 OK", in.readLine());
        int length = 0;
        for (String header = in.readLine(); !header.isEmpty(); header = in.readLine()) {
            // "Content-Length:" is 15 characters, so the rest of the line, trimmed, is the length.
            // Headers are read until the first empty line.
            if (header.startsWith("Content-Length:")) length = Integer.parseInt(header.substring(15).trim());
        }
        char[] body = new char[length];
        // A read may return fewer characters than asked, so it loops until the body is complete.
        // In US-ASCII, characters and bytes count the same.
        for (int read = 0; read < length; ) read += in.read(body, read, length - read);
        return new String(body);
    }

    /** The MP3 frames of the FLV file's audio tags (each body after its one flags byte). */
    private static List<byte[]> mp3FramesOf(byte[] flv) {
        List<byte[]> frames = new ArrayList<byte[]>();
        // 13 skips the 9-byte header and the first previous-tag-size. Each step moves past an
        // 11-byte tag header, the data and the 4-byte trailer.
        for (int at = 13; at + 11 <= flv.length; ) {
            int size = (flv[at + 1] & 0xff) << 16 | (flv[at + 2] & 0xff) << 8 | (flv[at + 3] & 0xff);
            // Only audio tags (type 8) count. The frame runs from after the 11-byte header and its
            // 1 flags byte up to the end of the tag data.
            if (flv[at] == 8) frames.add(Arrays.copyOfRange(flv, at + 12, at + 11 + size));
            at += 11 + size + 4;
        }
        return frames;
    }
}
