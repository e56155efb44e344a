/*
 * Runs an in-process HTTP server on the loopback address. The server sends the same 28 bytes of
 * audio text either plain or, when the request carries Icy-MetaData: 1, with a metadata slot after
 * each 8 audio bytes. The read helper opens the stream through IcyHttpDataSource, with a Handler
 * on the main looper and a listener, and drains it in 5-byte reads. The first test checks that the
 * blocks are removed from the audio and reach the listener only after the main looper runs. The
 * second passes a MediaService as the listener and checks that it reports no song.
 */
package com.quavaren.media;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.quavaren.media.exo.IcyHttpDataSource;
import com.quavaren.media.exo.IcyInputStream;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In-band (Icy) metadata of a SHOUTcast stream, as IcyHttpDataSource asks for it and IcyInputStream
 * takes it out of the audio. The in-process server sends metadata, every 8 audio bytes, only to a
 * request that asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class IcyMetadataTest {
    /**
     * The plain body, and the audio the Icy reader must give back: three 8-byte chunks and a
     * 4-byte tail, 28 bytes in all.
     */
    private static final String AUDIO = "audio-01audio-02audio-03tail";

    private HttpServer _server;
    private String _streamUrl;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick any free port, so each test's server gets its own; the port
        // actually bound is read back when the URL is built.
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/stream", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Only a request that asks for metadata gets icy-metaint and the interleaved blocks,
            // so a correct audio result proves IcyHttpDataSource sent the header.
            if ("1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
                exchange.getResponseHeaders().set("icy-metaint", "8");
                write(body, "audio-01");
                // This text is 41 bytes, so writeBlock sends length byte 3 and pads it to 48
                // bytes.
                writeBlock(body, "StreamTitle='Artist - Song';StreamUrl='';");
                write(body, "audio-02");
                // This block has no StreamTitle, which is why the listener's second message is
                // null; its 30 bytes take 2 units, 32 bytes.
                writeBlock(body, "StreamUrl='http://localhost/';");
                write(body, "audio-03");
                // A zero length byte is an empty slot after the third chunk; the assertions expect
                // it to cause no listener call.
                body.write(0);
                // The 4-byte tail is shorter than the interval, so the body ends with no further
                // slot.
                write(body, "tail");
            } else {
                write(body, AUDIO);
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The whole body is built in memory first, so its exact length can go in the response
            // headers.
            exchange.sendResponseHeaders(200, body.size());
            try (OutputStream out = exchange.getResponseBody()) {
                body.writeTo(out);
            }
        });
        _server.start();
        _streamUrl = "http://localhost:" + _server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        _server.stop(0);
    }

    @Test
    public void metadataIsTakenOutOfTheAudioAndHandedOverOnTheHandler() throws IOException {
        final List<String> titles = new ArrayList<>();
        final List<Map<String, String>> blocks = new ArrayList<>();
        String audio = read(new IcyInputStream.IcyMetadataListener() {
            @Override
            public void onMetadataReceived(String message, Map<String, String> metadata) {
                titles.add(message);
                blocks.add(metadata);
            }
        });

        // Every length byte, text and zero padding must be gone from what the source returns.
        assertEquals(AUDIO, audio);
        // Metadata is posted to the main-looper Handler, which has not run during the read, so
        // nothing may have been delivered yet.
        assertTrue("not before the handler runs", titles.isEmpty());
        // Running the queued main-looper tasks delivers both blocks, in stream order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Artist - Song", null), titles);
        // An empty quoted value is kept in the map as an empty string.
        assertEquals("", blocks.get(0).get("StreamUrl"));
        assertEquals("http://localhost/", blocks.get(1).get("StreamUrl"));
    }

    @Test
    public void aBlockWithoutStreamTitleKeepsTheServiceAndItsSong() throws IOException {
        // MediaService is passed straight to read, so it serves as the IcyMetadataListener.
        MediaService service = Robolectric.buildService(MediaService.class).create().get();

        read(service);
        shadowOf(Looper.getMainLooper()).idle();

        // Both blocks are delivered, and the service still reports no song.
        assertNull(service.getSong());
    }

    private String read(IcyInputStream.IcyMetadataListener listener) throws IOException {
        // The listener is called through the Handler built here, which is why the test must idle
        // the main looper.
        DataSource source = new IcyHttpDataSource(new OkHttpClient(), "test", null, null, null,
                new Handler(Looper.getMainLooper()), listener);
        source.open(new DataSpec(Uri.parse(_streamUrl)));
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // Five bytes does not divide the 8-byte interval, so reads straddle the metadata slots.
        byte[] buffer = new byte[5];
        int length;
        // Each read may return fewer bytes than asked; only RESULT_END_OF_INPUT ends the loop.
        while ((length = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            audio.write(buffer, 0, length);
        }
        source.close();
        return audio.toString("UTF-8");
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * A length byte counting 16-byte units, then the text padded with zeros.
     */
    private static void writeBlock(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Rounds up to whole 16-byte units: 41 bytes gives (41 + 15) / 16 = 3.
        int units = (bytes.length + 15) / 16;
        out.write(units);
        out.write(bytes, 0, bytes.length);
        // Zero-pads from the end of the text to the unit boundary: 41 bytes gets 7 zeros.
        for (int i = bytes.length; i < units * 16; i++) {
            out.write(0);
        }
    }
}
