package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the stations' SHOUTcast/Icecast stream hosts, at /files/streams/&lt;station&gt;-&lt;kbps&gt;.mp3
 * or .aac: an endless live stream of silent MP3 (or ADTS AAC) frames sent in real time. A client
 * that asks for in-band metadata ({@code Icy-MetaData: 1}) gets {@code icy-metaint} and, as a
 * SHOUTcast server sends it, a StreamTitle block whenever the song changes (an empty block
 * otherwise). The songs come from stubs/data/streams/&lt;station&gt;.txt, one "Artist - Title" a line,
 * each playing SONG_MILLIS of wall-clock time in turn, so every listener hears the same song. A file
 * that exists there (a .pls or .m3u playlist) is served as a static file.
 */
class IcyStream implements HttpHandler {
    private static final long SONG_MILLIS = 5000;
    private static final File TITLES = new File(StandInServer.DATA, "streams");
    private static final Pattern NAME = Pattern.compile("/files/streams/([^-/.]+)(?:-(\\d+))?\\.(mp3|aac)");
    /** MPEG-1 Layer III bitrates (kbps) by header index. */
    private static final int[] MP3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /** One silent AAC-LC mono frame (1024 samples at 44.1 kHz) with its ADTS header. */
    private static final byte[] AAC_FRAME = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x01, 0x7F, (byte) 0xFC, 0x01, 0x40, 0x20, 0x07};

    private final HttpHandler _files = new StaticFiles();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher name = NAME.matcher(path);
        if (new File(StandInServer.DATA, path.substring(1)).isFile() || !name.matches()) {
            _files.handle(exchange);
            return;
        }
        File titleFile = new File(TITLES, name.group(1) + ".txt");
        List<String> titles = titleFile.isFile() ? Files.readAllLines(titleFile.toPath(), StandardCharsets.UTF_8) : null;
        boolean isAac = "aac".equals(name.group(3));
        byte[] second = isAac ? aacSecond() : mp3Second(name.group(2) == null ? 128 : Integer.parseInt(name.group(2)));
        boolean withMetadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));

        exchange.getResponseHeaders().set("Content-Type", isAac ? "audio/aac" : "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", name.group(1));
        if (withMetadata) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(second.length));
        }
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        // A length of 0 makes HttpServer send this endless body chunked, unlike a SHOUTcast or
        // Icecast server, which sends the raw stream until the connection closes.
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        String lastTitle = null;
        // Ends when the listener goes away (the write fails).
        try {
            while (true) {
                long start = System.currentTimeMillis();
                out.write(second);
                if (withMetadata) {
                    String title = titles == null || titles.isEmpty() ? null : titleAt(titles, start);
                    out.write(metadataBlock(title == null || title.equals(lastTitle) ? null : "StreamTitle='" + title + "';"));
                    lastTitle = title;
                }
                out.flush();
                Thread.sleep(Math.max(0, 1000 - (System.currentTimeMillis() - start)));
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stops.
        }
    }

    /** The song that a station with these songs plays at the given time (TuneGenie asks it too). */
    static String titleAt(List<String> titles, long time) {
        return titles.get((int) (time / SONG_MILLIS % titles.size()));
    }

    /** A length byte (in 16-byte units) and the text padded with zeros; just a 0 for no text. */
    private static byte[] metadataBlock(String text) {
        if (text == null) {
            return new byte[] {0};
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int units = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    /** One second of silent MPEG-1 Layer III frames, mono 44.1 kHz, at the given bitrate. */
    private static byte[] mp3Second(int kbps) {
        int index = 9;
        for (int i = 1; i < MP3_KBPS.length; i++) {
            if (MP3_KBPS[i] == kbps) {
                index = i;
            }
        }
        byte[] frame = new byte[144000 * MP3_KBPS[index] / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        frame[3] = (byte) 0xC0;
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        for (int i = 0; i < 44100 / 1152 + 1; i++) {
            second.write(frame, 0, frame.length);
        }
        return second.toByteArray();
    }

    private static byte[] aacSecond() {
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        for (int i = 0; i < 44100 / 1024 + 1; i++) {
            second.write(AAC_FRAME, 0, AAC_FRAME.length);
        }
        return second.toByteArray();
    }
}
