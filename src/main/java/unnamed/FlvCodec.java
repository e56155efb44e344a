package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Byte-level helpers of the FLV layer (24-bit fields, AMF0 values), and the codec that a
 * {@link PushbackTagStream} hands each unit it reads.
 */

public class FlvCodec {
	
	/**
	 * Receives one unit as the reader rebuilt it: the 9-byte file header followed by its 4-byte
	 * trailer, or a whole tag (header and body) followed by its previous-tag-size trailer.
	 * Subclasses decode what they need; this one keeps nothing.
	 */
	public void write(byte[] data) throws IOException {
	}
	
	/**
	 * Reads a 24-bit big-endian value from a[1..3]; byte 0 is the type byte in front of it.
	 */
	public static int readUInt24(byte[] a) {
		// Masking each byte with 0xff stops sign extension, so the result is never negative. For
		// example, bytes 0x01 0x02 0x03 give 66051.
		return ((a[1] & 0xff) << 16) | ((a[2] & 0xff) << 8) | (a[3] & 0xff);
	}
	
	/**
	 * Writes the low 24 bits of value big-endian into dst[offset..offset+2].
	 */
	public static void writeUInt24(int value, byte[] dst, int offset) {
		// Bits above the low 24 are dropped. For example, 0x01020304 writes 0x02 0x03 0x04.
		dst[offset] = (byte) ((value >>> 16) & 0x000000ff);
		dst[offset + 1] = (byte) ((value >>> 8) & 0x000000ff);
		dst[offset + 2] = (byte) (value & 0x000000ff);
	}
	
	/**
	 * Reads one AMF0 value: the type byte picks the {@link Value} class, which reads its payload.
	 */
	public static Value readValue(DataInputStream input) throws IOException {
		int type = input.readUnsignedByte();
		Value value;
		
		switch (type) {
			case 0x00: value = new NumberValue(); break;
			case 0x01: value = new BooleanValue(); break;
			case 0x02: value = new StringValue(); break;
			case 0x03: value = new ObjectValue(); break;
			case 0x05: value = new NullValue(); break;
			case 0x06: value = new UndefinedValue(); break;
			case 0x08: value = new EcmaArrayValue(); break;
			case 0x09: value = new EndMarker(); break;
			case 0x0a: value = new ArrayValue(); break;
			
			// Any other type byte fails the whole read rather than skipping the value.
			default: throw new IOException("Unsupported AMF0 type: " + type);
		}
		
		// The type byte is already consumed, so the chosen class reads only its payload.
		value.read(input);
		return value;
	}
}
