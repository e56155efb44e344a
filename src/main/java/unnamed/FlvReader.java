package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream reader for FLV format files.
 */

public final class FlvReader 
extends TagReader {
	
	/**
	 * Fixed 11-byte tag header: type, 3-byte size, 3 timestamp bytes, 1 extended timestamp byte
	 * and 3 stream ID bytes.
	 */
	private static int tagHeaderSize = 11;
	
	private long tagCount = 0;
	private FlvHeader header;
	
	
	/**
	 * Creates a new FlvReader instance for the given InputStream.
	 */
	
	public FlvReader (InputStream input) {
		super(input);
	}
	
	/**
	 * Reads the next available FLV tag in the stream. Parsing errors are reported as Java exceptions.
	 * 
	 * @return	The next FLV tag available in the stream, or null for no tags remaining (end of stream)
	 * @throws FlvFormatException 
	 */
	
	public final FlvTag readTag() throws IOException, FlvFormatException {
		FlvTag tag = null;
		
		byte[] tempBuf = new byte[tagHeaderSize];
		
		// at end of stream no more tags can be read, so null is returned
		if (readFully(tempBuf, tagHeaderSize) > 0) {
			
			// a tag type of 0x44 is treated as a script tag
			byte type = (tempBuf[0] == 0x44) ? (byte) 0x12 : tempBuf[0];
			tempBuf[0] = type;
			
			// The header is pushed back so the tag constructor reads it again from the start.
			pushback.unread(tempBuf, 0, tagHeaderSize);

			switch (type) {
				case 18: tag = new ScriptTag(this); break;
				
				case 9: tag = new VideoTag(this); break;
				
				case 8: tag = new AudioTag(this); break;
					
				default: tag = new FlvTag(this); break;
			}

			// read away tag length footer
			byte[] tailLength = new byte[4];
			// Consumes the 4-byte previous-tag-size trailer after each tag without checking it.
			readFully(tailLength, tailLength.length);

			tagCount += 1;
		}

		return tag;
	}
	
	// methods below are used for the internal layer for the stream buffer 

	protected final int readHeader(FlvCodec codec) throws IOException {
		int bytesReadIn = 0;
		
		try {
			// Only one header is allowed per reader; readNext also calls this only once.
			if (header != null) throw new IllegalStateException("Attempted to read header twice");
			
			header = new FlvHeader(this);
			
			byte[] headerBytes = header.headerBytes;
			
			byte[] tailLength = new byte[4];
			
			byte[] payload = new byte[headerBytes.length + tailLength.length];
			
			System.arraycopy(headerBytes, 0, payload, 0, headerBytes.length);
			codec.write(payload);
			
			// Returns 9 for a valid header, which stops readNext from reading a body in the same
			// call.
			bytesReadIn = headerBytes.length;
		} catch (FlvFormatException ex) {
			throw new IOException ("Error reading FLV header: " + ex.getMessage() );
		}
		
		return bytesReadIn;
	}

	protected final int readBody(FlvCodec codec) throws IOException {
		int bytesReadIn = 0;
		
			// save current stream position
			mark(32 * 1024);
			
			try {
				FlvTag tag = readTag();
				
				if (tag == null) {
					return 0;
				} else if (tag.bodySize == 0) {
					// skip the empty tag and continue with the next one
					return readBody(codec);
				}
				
				byte[] header = tag.getBytes();
				int headerLength = header.length;
				
				byte[] data = tag.getBody();
				int dataLength = tag.getBodySize();
				
				byte[] payload = new byte[headerLength + dataLength];
				
				System.arraycopy(header, 0, payload, 0, headerLength);
				System.arraycopy(data, 0, payload, headerLength, dataLength);
				
				byte[] tailLength = new byte[4];
				
				byte[] tagged = new byte[payload.length + tailLength.length];
				System.arraycopy(payload, 0, tagged, 0, payload.length);
				
				bytesReadIn = payload.length;
				
				// update tail length
				int tagSize = payload.length;
				// The last three bytes hold the low 24 bits of tagSize; the first trailer byte
				// stays 0.
				tagged[tagged.length - 3] = (byte) ((tagSize >>> 16) & 0x000000ff);
				tagged[tagged.length - 2] = (byte) ((tagSize >>> 8) & 0x000000ff);
				tagged[tagged.length - 1] = (byte) (tagSize & 0x000000ff);
				codec.write(tagged);
			} catch (FlvFormatException ex) {
				// back up there if failure
				reset();
			}
		
		return bytesReadIn;
	}
	
}
