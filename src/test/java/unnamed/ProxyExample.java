package unnamed;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import standin.StandInServer;

/**
 * Example of the stream proxy (not a test; run with {@code mvn -q test -Dtest=ProxyExample}): proxies
 * the stand-in server's FLV stream, reads the audio the proxy serves over HTTP, as a player would,
 * until the stream goes quiet, and prints what it got.
 */
public class ProxyExample {

    @Test
    public void run() throws Exception {
        StandInServer.ensureStarted();

        ProxyController proxy = new ProxyController();
        proxy.setClient(new HttpStreamClient());
        proxy.setRelay(new FlvStreamSource());
        proxy.setServer(new HttpStreamServer());
        proxy.setListener(new AudioChunkBuffer());
        String url = proxy.openUrl("http://localhost/files/proxy/tone.flv");
        System.out.println("proxy: " + url + " (" + proxy.state + ")");

        HttpURLConnection player = (HttpURLConnection) new URL(url).openConnection();
        // With a 2 s read timeout, the loop below ends on silence as well as at the end of the
        // stream.
        player.setReadTimeout(2000);
        InputStream audio = player.getInputStream();
        // getResponseCode comes after getInputStream, so it reports the connection already opened.
        System.out.println("player: " + player.getResponseCode() + ", " + player.getContentType());
        long total = 0;
        try {
            byte[] buffer = new byte[4096];
            // total counts every byte until the end of the stream or 2 s without data.
            for (int count; (count = audio.read(buffer)) >= 0; ) total += count;
        } catch (SocketTimeoutException quiet) {
            // a live stream has no end; the file's has come
        }
        System.out.println("player: " + total + " bytes of audio (" + proxy.state + ")");

        proxy.stop();
        // The state printed is whatever stop leaves behind.
        System.out.println("proxy: " + proxy.state);
    }
}
