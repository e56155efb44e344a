/*
 * Base for sources that take raw bytes from the proxy and write them to a decoder. It has listener
 * callbacks for format and data, and a sink that forwards metadata maps as Android Bundles. accept
 * returns false and consumes nothing until a decoder is set.
 */
package unnamed;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public abstract class StreamSource implements ProxyController.DataFilter {
    public ScheduledExecutorService scheduler;
    public MetadataSink metadataSink;
    public boolean running;
    public Listener listener;
    public volatile BoundedBuffer decoder;
    public ThreadFactory threadFactory = new DelayedMetadataThreadFactory();
    public long lastTimestamp;

    @Override
    public final boolean accept(byte[] data, int length) {
        if (decoder == null) return false;

        decoder.write(data, length);

        return true;
    }

    public abstract void start();

    public abstract void stop();

    public interface Listener {
        void onFormat(AudioFormat f);

        void onData(byte[] data, int start, int end);
    }

    public static final class MetadataSink {
        private ProxyService.MetadataReceiver target;

        public MetadataSink(ProxyService.MetadataReceiver receiver) {
            target = receiver;
        }

        /**
         * Converts the map to a Bundle, then delivers it to the receiver given at construction.
         */
        public final void dispatchMetadata(Map<String, Object> map) {
            Bundle bundle = ProxyService.MetadataReceiver.toBundle(map);
            ProxyService.MetadataReceiver.deliverMetadata(target, bundle);
        }
    }
}
