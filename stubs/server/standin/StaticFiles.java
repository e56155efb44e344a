package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the static file hosts (feeds, images, audio, video): serves stubs/data/files/&lt;path&gt;
 * at /files/&lt;path&gt; on any host, with a single byte range (Range header, 206) when asked.
 */
class StaticFiles implements HttpHandler {
    private static final File ROOT = new File(StandInServer.DATA, "files");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(ROOT, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(ROOT.getCanonicalPath() + File.separator)) {
            StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "No such file\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        // Anything but one plain range ("bytes=a-b", "bytes=a-", "bytes=-n") gets the whole file.
        if (matcher != null && matcher.matches() && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
            if (matcher.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(matcher.group(2)));
            } else {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(matcher.group(2)));
                }
            }
            // A range whose last byte comes before its first, such as bytes=5-3, reaches this
            // check as start 5 and end 3 and gets 416. An HTTP server that follows the byte-range
            // standard treats such a header as invalid, ignores it and sends the whole file with
            // 200.
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                StandInServer.send(exchange, 416, null, new byte[0]);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        long count = end - start + 1;
        boolean hasBody = count > 0 && !"HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, hasBody ? count : -1);
        if (hasBody) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(start);
                OutputStream out = exchange.getResponseBody();
                byte[] buffer = new byte[65536];
                while (count > 0) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (read < 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    count -= read;
                }
            }
        }
    }

    private static String contentType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        if (type == null) {
            return "application/octet-stream";
        }
        return type.startsWith("text/") || type.endsWith("/xml") || type.endsWith("/json") ? type + "; charset=utf-8" : type;
    }
}
