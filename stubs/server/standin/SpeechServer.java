package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the speech (XVR) server that the voice client streams an answer to (virtual hosts
 * xvr.adserver.example, speech.vendor.example and voice.example, the SDK's and the client's
 * default addresses). It does NOT recognise speech. It takes POST /stream as
 * vallelin.xvrclientandroid.io.XVRNetwork sends it (the audio in HTTP chunks while the user
 * speaks, with the headers Content-Type: audio, Sample-Rate, Compression: flac or none, and
 * Phrases: the ad's action phrases, comma-joined) and reads the whole stream. A FLAC stream must
 * begin with "fLaC" and its metadata blocks, or it gets 400. If the stream holds audio (FLAC
 * frames after the metadata, or any bytes when uncompressed), the answer is the one that
 * stubs/data/speech/answers.txt gives for the request's Phrases: the data file says what the
 * listener said. Otherwise, or with no entry for those phrases, nothing was recognised. The answer
 * has the shape the client parses: {"recognition":{"nbest":[{"phrase":"..","confidence":"87"}]}},
 * or an empty nbest.
 */
class SpeechServer implements HttpHandler {
    private static final File ANSWERS = new File(StandInServer.DATA, "speech/answers.txt");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().startsWith("/stream")) {
            StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] audio = readAll(exchange.getRequestBody());
        boolean flac = "flac".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Compression"));
        int start = flac ? audioStart(audio) : 0;
        if (start < 0) {
            StandInServer.send(exchange, 400, "text/plain; charset=utf-8", "Not a FLAC stream\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String phrases = exchange.getRequestHeaders().getFirst("Phrases");
        String[] answer = audio.length > start ? answers().get(phrases == null ? "" : phrases.trim()) : null;
        String nbest = answer == null ? "" : "{\"phrase\":\"" + answer[0] + "\",\"confidence\":\"" + answer[1] + "\"}";
        StandInServer.send(exchange, 200, "application/json; charset=utf-8",
                ("{\"recognition\":{\"nbest\":[" + nbest + "]}}\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Where the audio frames begin: after "fLaC" and the metadata blocks, each a 4-byte header
     * (last-block flag, type, 24-bit length) and its body. An empty stream has none; -1 if the
     * stream is not FLAC.
     */
    static int audioStart(byte[] stream) {
        if (stream.length == 0) {
            return 0;
        }
        if (stream.length < 4 || !"fLaC".equals(new String(stream, 0, 4, StandardCharsets.US_ASCII))) {
            return -1;
        }
        int at = 4;
        boolean last = false;
        while (!last) {
            if (at + 4 > stream.length) {
                return -1;
            }
            last = (stream[at] & 0x80) != 0;
            at += 4 + ((stream[at + 1] & 0xff) << 16 | (stream[at + 2] & 0xff) << 8 | (stream[at + 3] & 0xff));
        }
        return at <= stream.length ? at : -1;
    }

    /** Lines "phrases = answer ; confidence" of the data file; # starts a comment. */
    private static Map<String, String[]> answers() throws IOException {
        Map<String, String[]> answers = new LinkedHashMap<>();
        for (String line : Files.readAllLines(ANSWERS.toPath(), StandardCharsets.UTF_8)) {
            line = line.replaceFirst("#.*", "");
            int equals = line.indexOf('=');
            int semicolon = line.lastIndexOf(';');
            if (equals > 0 && semicolon > equals) {
                answers.put(line.substring(0, equals).trim(), new String[] {
                        line.substring(equals + 1, semicolon).trim(), line.substring(semicolon + 1).trim()});
            }
        }
        return answers;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
