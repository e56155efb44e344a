/*
 * Holds the nine-byte FLV file header. The no-argument constructor encodes a default header:
 * signature, version 1, flags 0 and data offset 9. The stream constructor reads nine bytes, checks
 * the signature, and decodes the version, flags and big-endian offset. It keeps those bytes in
 * headerBytes and then consumes the four bytes that follow.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

/**
 * FLV File header.
 */

public final class FlvHeader {

	private byte[] signature = new byte[] { 'F', 'L', 'V' };
	private byte version = 1;
	private byte flags = 0;
	private int offset = 9;

	byte[] headerBytes;

	public FlvHeader() {
		headerBytes = new byte[9];

		headerBytes[0] = signature[0];
		headerBytes[1] = signature[1];
		headerBytes[2] = signature[2];

		headerBytes[3] = version;
		headerBytes[4] = flags;

		// Big-endian, so offset 9 encodes as 0, 0, 0, 9.
		headerBytes[5] = (byte) (offset >> 24);
		headerBytes[6] = (byte) ((offset >>> 16) & 0x000000ff);
		headerBytes[7] = (byte) ((offset >>> 8) & 0x000000ff);
		headerBytes[8] = (byte) (offset & 0x000000ff);
	}

	FlvHeader(PushbackTagStream input) throws IOException,
			FlvFormatException {
		byte[] data = new byte[9];
		int len = input.readFully(data, data.length);

		if (len < 0)
			throw new IOException("EOF on FLV stream");

		if ((data[0] != 'F') || (data[1] != 'L') || (data[2] != 'V'))
			throw new FlvFormatException("Invalid FLV signature: "
					+ Arrays.toString(data));

		signature[0] = data[0];
		signature[1] = data[1];
		signature[2] = data[2];
		version = data[3];
		flags = data[4];

		// data[5] needs no mask, because its sign-extended high bits are shifted out past bit 31.
		offset = (data[5] << 24) | ((data[6] & 0x000000ff) << 16)
				| ((data[7] & 0x000000ff) << 8) | (data[8] & 0x000000ff);
		headerBytes = data;
		
		// read away 0 length field
		byte[] padding = new byte[4];
		input.readFully(padding, padding.length);
	}

	public final String toString() {
		return "FlvHeader [signature=" + Arrays.toString(signature)
				+ ", version=" + version + ", flags=" + flags + ", offset="
				+ offset + ", headerBytes=" + Arrays.toString(headerBytes) + "]";
	}

}
