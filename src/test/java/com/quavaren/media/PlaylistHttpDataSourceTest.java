/*
 * Serves one plain stream and three playlists from an in-process HTTP server. Each test opens a
 * playlist URL through a PlaylistHttpDataSource, which wraps an IcyHttpDataSource, and reads until
 * end of input. A .pls whose first entry answers 404 must fall through to its second. An .m3u must
 * skip its header, EXTINF comment and blank line. A playlist whose only entry fails must raise an
 * HttpDataSourceException of the open type.
 */
package com.quavaren.media;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.quavaren.media.exo.IcyHttpDataSource;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * A station link may be a .pls or .m3u playlist: PlaylistHttpDataSource plays the first entry that
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistHttpDataSourceTest {
    private HttpServer _server;
    private String _base;

    @Before
    public void startServer() throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.start();
        // The server is started and its port read first, because the playlist bodies below embed
        // _base; contexts added afterwards are still served.
        _base = "http://localhost:" + _server.getAddress().getPort();
        serve("/stream", "audio/mpeg", "the stream");
        // The type tells the playlist kind, whatever the name.
        serve("/radio", "audio/x-scpls", "[playlist]\nFile1=" + _base + "/gone\nTitle1=Old\nFile2=" + _base
                + "/stream\nNumberOfEntries=2\n");
        // Served as text/plain, so only the .m3u ending can mark this body as a playlist.
        serve("/radio.m3u", "text/plain", "#EXTM3U\n#EXTINF:-1,Station\n\n" + _base + "/stream\n");
        // Its one entry has no context on the server, so opening it gets 404.
        serve("/dead.pls", "text/plain", "[playlist]\nFile1=" + _base + "/gone\n");
    }

    @After
    public void stopServer() {
        _server.stop(0);
    }

    @Test
    public void plsPlaysTheFirstEntryThatOpens() throws IOException {
        // File1 answers 404, so the stream is reached through File2; the Title1 and
        // NumberOfEntries lines are not opened as entries.
        assertEquals("the stream", read(_base + "/radio"));
    }

    @Test
    public void m3uEntriesSkipCommentsAndBlankLines() throws IOException {
        assertEquals("the stream", read(_base + "/radio.m3u"));
    }

    @Test
    public void aPlaylistWithNoWorkingEntryFails() throws IOException {
        try {
            read(_base + "/dead.pls");
            // fail throws AssertionError, which the catch below does not take, so returning from
            // read fails the test.
            fail();
        } catch (HttpDataSource.HttpDataSourceException e) {
            // The failure must be reported as an open error, not a read error.
            assertEquals(HttpDataSource.HttpDataSourceException.TYPE_OPEN, e.type);
        }
    }

    private String read(String url) throws IOException {
        OkHttpClient client = new OkHttpClient();
        HttpDataSource source = new PlaylistHttpDataSource(client, "test", null,
                new IcyHttpDataSource(client, "test", null, null, null, null, null));
        source.open(new DataSpec(Uri.parse(url)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four-byte reads make the 10-byte body take at least three calls.
        byte[] buffer = new byte[4];
        int length;
        while ((length = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            out.write(buffer, 0, length);
        }
        source.close();
        return out.toString("UTF-8");
    }

    private void serve(String path, final String type, String text) {
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // Any other path (/gone) is answered 404 by the server.
        _server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body length is fixed beforehand, so it is sent with an exact Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
