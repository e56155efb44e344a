/*
 * Runnable that hands a captured metadata map to the source's sink, checking at run time that the
 * source is still running and has a sink.
 */
package unnamed;

import java.util.Map;

public final class MetadataDispatchTask implements Runnable {
    private StreamSource source;
    private Map metadata;

    public MetadataDispatchTask(StreamSource source, Map metadata) {
        this.source = source;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        if (source.running && source.metadataSink != null) source.metadataSink.dispatchMetadata(metadata);
    }
}
