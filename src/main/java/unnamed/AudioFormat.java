/*
 * Final-field description of a stream's codec, sample rate, channel layout and codec config bytes,
 * with enums that carry their numeric values.
 */
package unnamed;

public final class AudioFormat {
    public final Codec codec;
    public final SampleRate sampleRate;
    public final ChannelMode channels;
    public final byte[] config;

    public AudioFormat(Codec codec, SampleRate sampleRate, ChannelMode channels, byte[] config) {
        this.codec = codec;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.config = config;
    }

    public enum ChannelMode {
        UNKNOWN(0),
        MONO(1),
        STEREO(2);
        public final int count;

        ChannelMode(int count) {
            this.count = count;
        }
    }

    public enum SampleRate {
        UNKNOWN(0),
        RATE_22K(22050),
        RATE_44K(44100);
        public final float perMillisecond;
        public final int value;

        SampleRate(int value) {
            this.value = value;
            // Samples per millisecond, used to turn a millisecond position into a sample count:
            // 44100 gives 44.1, and UNKNOWN gives 0.
            perMillisecond = this.value / 1000f;
        }
    }

    public enum Codec {
        UNKNOWN,
        MP3,
        AAC
    }
}
