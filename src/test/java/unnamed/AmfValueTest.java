/*
 * Round-trip tests of FlvCodec.readValue on AMF0 bytes built by hand with a DataOutputStream. The
 * first test builds an ECMA array whose entries are a number, a boolean, a string, a nested object
 * and a strict array. The parsed values must match, must re-encode to the same bytes and must
 * equal their copy. The second test expects an IOException for malformed input.
 */
package unnamed;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * AMF0 script values as FLV metadata carries them.
 */
public class AmfValueTest {

    @Test
    public void anOnMetaDataArrayReadsIntoValuesThatWriteTheSameBytes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 0x08 is the AMF0 ECMA array marker, followed by a 32-bit count. Each writeUTF below
        // gives a key its 16-bit length prefix.
        out.writeByte(0x08);
        out.writeInt(5);
        out.writeUTF("duration");
        out.writeByte(0x00);
        out.writeDouble(3.0);
        out.writeUTF("stereo");
        out.writeByte(0x01);
        out.writeByte(0);
        out.writeUTF("title");
        out.writeByte(0x02);
        out.writeUTF("Test tone");
        out.writeUTF("cue");
        // 0x03 opens a nested object. Its properties end with 0, 0, 9: an empty key followed by
        // the object-end type.
        out.writeByte(0x03);
        out.writeUTF("name");
        out.writeByte(0x02);
        out.writeUTF("a");
        out.write(new byte[] {0, 0, 9});
        out.writeUTF("list");
        // 0x0a is a strict array with a count of 2: a number 1.5 and a 0x05 null, with no keys.
        out.writeByte(0x0a);
        out.writeInt(2);
        out.writeByte(0x00);
        out.writeDouble(1.5);
        out.writeByte(0x05);
        // The outer ECMA array also ends with the 0, 0, 9 marker, even though its count is given
        // up front.
        out.write(new byte[] {0, 0, 9});

        EcmaArrayValue metadata = (EcmaArrayValue) FlvCodec.readValue(in(bytes.toByteArray()));

        assertEquals(3.0, ((NumberValue) metadata.entries.get("duration")).value, 0);
        assertEquals(false, ((BooleanValue) metadata.entries.get("stereo")).value);
        assertEquals("Test tone", ((StringValue) metadata.entries.get("title")).value);
        // Five entries: the nested object and the strict array count as one entry each, and the
        // end markers count as none.
        assertEquals(5, metadata.entries.size());
        assertArrayEquals(bytes.toByteArray(), metadata.toBytes());
        assertEquals(metadata, metadata.copy());
    }

    @Test
    public void anUnknownTypeOrANegativeArrayCountIsAnError() throws Exception {
        // The first input is type 0x0b, alone. The second is a strict array whose count 0xffffffff
        // reads as -1 as a signed int. fail() is reached only if readValue returns instead of
        // throwing.
        for (byte[] bytes : new byte[][] {{0x0b}, {0x0a, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff}}) {
            try {
                FlvCodec.readValue(in(bytes));
                fail();
            } catch (IOException expected) {
            }
        }
    }

    private static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }
}
