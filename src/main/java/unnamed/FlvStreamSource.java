package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Relay for FLV streams. Reads the session's {@link #decoder} as FLV on its own thread, hands each
 * audio tag's format and data to {@link #listener}, and has the scheduler dispatch the values of
 * script tags (onMetaData) through {@link #metadataSink} when the stream reaches their timestamp.
 */
public final class FlvStreamSource extends StreamSource {

    /**
     * The format last handed to the listener, null until the first audio tag of a session.
     */
    private AudioFormat format;

    /**
     * The reader calls this on its own thread for every unit. Only type 8 (audio) and type 18
     * (script) tags go on to be decoded.
     */
    private final FlvCodec codec = new FlvCodec() {
        @Override
        public void write(byte[] data) throws IOException {
            // The file header, video and other tags carry nothing to relay.
            if (data[0] != 8 && data[0] != 18) return;

            try {
                FlvTag tag = new FlvReader(new ByteArrayInputStream(data)).readTag();

                // Only types 8 and 18 get this far, so a tag that is not audio is cast as a script
                // tag.
                if (tag instanceof AudioTag) onAudio((AudioTag) tag);
                else onScript((ScriptTag) tag);
            } catch (FlvFormatException e) {
                // write may throw only IOException. The message is kept, the cause is not.
                throw new IOException(e.getMessage());
            }
        }
    };

    @Override
    public void start() {
        final FlvReader reader = new FlvReader(decoder);
        // Cleared so the first audio tag of each session reports a format again.
        format = null;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 0 is the end of the stream: the decoder was closed by stop.
                    while (running && reader.readNext(codec) > 0) ;
                } catch (Exception e) {
                    // A stream that is not FLV, or a broken one, ends the relay.
                }
            }
        }, "StreamingProxy FlvStreamSource");
        // Daemon, so the reading thread never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Nothing to release: the proxy closes the decoder, which ends the reading thread.
     */
    @Override
    public void stop() {
    }

    private void onAudio(AudioTag tag) {
        // This is true only for an AAC sequence header. Such a header carries configuration, not
        // audio.
        boolean config = tag.codec == AudioTag.AudioCodec.AAC
                && tag.aacPacketType == AudioTag.AacPacketType.SequenceHeader;

        // AAC gives its format in a sequence header; MP3 in the flags of every tag.
        if (config || format == null) {
            // Only a sequence header's body goes in as codec configuration; any other tag passes
            // null.
            format = new AudioFormat(toCodec(tag.codec), toSampleRate(tag.sampleRate),
                    tag.channels == AudioTag.Channels.Stereo ? AudioFormat.ChannelMode.STEREO
                            : AudioFormat.ChannelMode.MONO, config ? tag.getBody() : null);
            listener.onFormat(format);
        }

        // Sequence headers are never passed on as audio data.
        if (!config) listener.onData(tag.getBody(), tag.getBodySize(), tag.timeStamp);
    }

    private void onScript(ScriptTag tag) {
        // Script values other than an ECMA array are dropped, as is all metadata when no sink is
        // set.
        if (metadataSink == null || !(tag.value instanceof EcmaArrayValue)) return;

        Map<String, Object> metadata = new LinkedHashMap<String, Object>();

        for (Map.Entry<String, Value> entry : ((EcmaArrayValue) tag.value).entries.entrySet()) {
            Value v = entry.getValue();

            // Values of other AMF types (objects, arrays, null, undefined) are left out of the
            // map.
            if (v instanceof NumberValue) metadata.put(entry.getKey(), ((NumberValue) v).value);
            else if (v instanceof BooleanValue) metadata.put(entry.getKey(), ((BooleanValue) v).value);
            else if (v instanceof StringValue) metadata.put(entry.getKey(), ((StringValue) v).value);
        }

        // lastTimestamp is the session's start, so the tag's time is an offset from it.
        long delay = lastTimestamp + tag.timeStamp - System.currentTimeMillis();
        // A tag that is already due gets a negative delay, which is clamped to 0. For example,
        // start 1000, tag 500, now 1700 gives -200, so it is dispatched at once.
        scheduler.schedule(new MetadataDispatchTask(this, metadata), Math.max(delay, 0), TimeUnit.MILLISECONDS);
    }

    private static AudioFormat.Codec toCodec(AudioTag.AudioCodec codec) {
        if (codec == AudioTag.AudioCodec.MP3) return AudioFormat.Codec.MP3;
        if (codec == AudioTag.AudioCodec.AAC) return AudioFormat.Codec.AAC;
        // Every codec other than MP3 and AAC maps to UNKNOWN.
        return AudioFormat.Codec.UNKNOWN;
    }

    private static AudioFormat.SampleRate toSampleRate(AudioTag.SampleRate rate) {
        if (rate == AudioTag.SampleRate.R22KHz) return AudioFormat.SampleRate.RATE_22K;
        if (rate == AudioTag.SampleRate.R44KHz) return AudioFormat.SampleRate.RATE_44K;
        // Every rate other than 22 and 44 kHz maps to UNKNOWN.
        return AudioFormat.SampleRate.UNKNOWN;
    }
}
