/*
 * Tests of FlvReader on FLV bytes built by the tag helpers. readNext passes the stream to an
 * FlvCodec one unit at a time and returns a length for each unit. readTag parses tags into
 * AudioTag and ScriptTag objects with their fields. The second test checks that a tag with no data
 * does not end reading.
 */
package unnamed;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * FLV tag parsing: the units handed to the codec, the audio and script tag fields, the empty tag.
 */
public class FlvReaderTest {
    /**
     * 'FLV', version 1, flags 4 (audio only), header size 9, then the 4-byte previous-tag-size of
     * 0 that comes before the first tag.
     */
    private static final byte[] HEADER = {'F', 'L', 'V', 1, 4, 0, 0, 0, 9, 0, 0, 0, 0};

    /**
     * Audio tag (type 8) with flags 0xAF: codec nibble 10 (AAC), rate bits 11 (44 kHz), 16-bit,
     * stereo. Packet type 0 marks the sequence header, and the body is 0x12, 0x10. The timestamp
     * needs the extended top byte.
     */
    private static final byte[] AAC_CONFIG = tag(8, 0x01020304, 0xAF, 0, 0x12, 0x10);
    /**
     * Flags 0x2E: codec nibble 2 (MP3), 44 kHz, 16-bit, mono bit 0. The body is 1, 2, 3.
     */
    private static final byte[] MP3_FRAME = tag(8, 40, 0x2E, 1, 2, 3);
    /**
     * Script tag (type 18) whose data is an AMF string name followed by an AMF string value.
     */
    private static final byte[] SCRIPT = tag(18, 0, concat(new StringValue("onMetaData").toBytes(),
            new StringValue("Test tone").toBytes()));

    @Test
    public void readNextHandsTheCodecEachUnitAsReadAndTagsCarryTheirFields() throws Exception {
        final List<byte[]> units = new ArrayList<byte[]>();
        // The type byte of this copy is changed, but the units are compared below with the
        // unchanged SCRIPT. So the codec must receive the tag with type 18.
        byte[] script44 = SCRIPT.clone();
        script44[0] = 0x44;
        FlvReader reader = new FlvReader(new ByteArrayInputStream(concat(HEADER, AAC_CONFIG, MP3_FRAME, script44)));
        FlvCodec codec = new FlvCodec() {
            @Override
            public void write(byte[] data) {
                units.add(data);
            }
        };

        // Return values are the header's 9 and each tag's length less 4. Meanwhile the codec
        // receives every byte, including the 4-byte size fields: for HEADER, 9 is returned for 13
        // bytes passed on. A return of 0 marks the end of the stream.
        assertEquals(9, reader.readNext(codec));
        assertEquals(AAC_CONFIG.length - 4, reader.readNext(codec));
        assertEquals(MP3_FRAME.length - 4, reader.readNext(codec));
        assertEquals(SCRIPT.length - 4, reader.readNext(codec));
        assertEquals(0, reader.readNext(codec));
        // a 0x44 tag reads as a script tag (18)
        assertArrayEquals(concat(HEADER, AAC_CONFIG, MP3_FRAME, SCRIPT), concat(units.toArray(new byte[0][])));

        // This reader has no FLV header, because readTag starts directly at a tag.
        reader = new FlvReader(new ByteArrayInputStream(concat(AAC_CONFIG, MP3_FRAME, SCRIPT)));
        AudioTag aac = (AudioTag) reader.readTag();
        assertEquals(AudioTag.AudioCodec.AAC, aac.codec);
        assertEquals(AudioTag.AacPacketType.SequenceHeader, aac.aacPacketType);
        assertEquals(AudioTag.SampleRate.R44KHz, aac.sampleRate);
        assertEquals(AudioTag.Channels.Stereo, aac.channels);
        // The full timestamp joins the low 24 bits at offset 4 with the extended byte at offset 7.
        assertEquals(0x01020304, aac.timeStamp);
        assertArrayEquals(new byte[] {0x12, 0x10}, aac.getBody());
        AudioTag mp3 = (AudioTag) reader.readTag();
        assertEquals(AudioTag.AudioCodec.MP3, mp3.codec);
        assertEquals(AudioTag.Channels.Mono, mp3.channels);
        assertArrayEquals(new byte[] {1, 2, 3}, mp3.getBody());
        ScriptTag script = (ScriptTag) reader.readTag();
        assertEquals("onMetaData", script.name);
        assertEquals(new StringValue("Test tone"), script.value);
        assertNull(reader.readTag());
    }

    @Test
    public void aTagWithoutBodyIsSkipped() throws Exception {
        // tag(8, 7) has no data at all. The second readNext must go on to the MP3 frame rather
        // than return 0.
        FlvReader reader = new FlvReader(new ByteArrayInputStream(concat(HEADER, tag(8, 7), MP3_FRAME)));
        FlvCodec codec = new FlvCodec();

        assertEquals(9, reader.readNext(codec));
        // reading goes on past the empty tag instead of stopping at it
        assertTrue(reader.readNext(codec) > 0);
    }

    /** An FLV tag of the given type, timestamp and data, with its previous-tag-size trailer. */
    private static byte[] tag(int type, int time, int... data) {
        // Narrows each int to a byte, so callers can write values such as 0xAF without casts.
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
        return tag(type, time, bytes);
    }

    private static byte[] tag(int type, int time, byte[] data) {
        // An 11-byte tag header, the data, then a 4-byte previous-tag-size trailer.
        byte[] t = new byte[11 + data.length + 4];
        t[0] = (byte) type;
        // Data size as 24 bits at offset 1, timestamp low 24 bits at offset 4, top timestamp byte
        // at offset 7. The stream id bytes 8 to 10 stay 0.
        FlvCodec.writeUInt24(data.length, t, 1);
        FlvCodec.writeUInt24(time, t, 4);
        t[7] = (byte) (time >>> 24);
        System.arraycopy(data, 0, t, 11, data.length);
        int size = 11 + data.length;
        // The trailer holds 11 + data length, but only its low two bytes are set. For MP3_FRAME
        // that is 11 + 4 = 15, stored as 0, 0, 0, 15.
        t[t.length - 2] = (byte) (size >> 8);
        t[t.length - 1] = (byte) size;
        return t;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
