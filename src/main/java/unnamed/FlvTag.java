package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * FLV format tag.  Used internally in the FLV layer to represent details of
 * the FLV binary format, but largely defined in the spec as a header layouts.
 * 
 * <p>
 * Provides operations on creating FLV tags from underlying streams and
 * reading their own header details.
 */


public class FlvTag 
implements Cloneable {
	
	/**
	 * Null means the body is built lazily by buildBody when first requested.
	 */
	protected byte[] body;
	protected int bodySize = 0;
	
	private byte type = 0;
	public int timeStamp = 0;
	private byte[] rawHeader;
	
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	protected FlvTag () { }

	public FlvTag(PushbackTagStream buf) 
			throws IOException, FlvFormatException {
		// read header bytes
		byte[] head = new byte[11];
		if (buf.readFully(head, head.length) < 0) throw new EOFException();
		
		type = head[0];
		// The body size is read from the 24-bit field after the type byte.
		bodySize = FlvCodec.readUInt24(head);

		// timestamp is stored as 3 lower bytes followed by the upper byte
		this.timeStamp = (head[7] & 0xff) << 24 | (head[4] & 0xff) << 16 | 
				(head[5] & 0xff) << 8 | (head[6] & 0xff);
		
		// The subclass hook reads codec bytes right after the 11-byte header, before the body.
		byte[] extraHead = readHeaderBytes(buf);
		
		if (extraHead != null) {
			byte[] result = new byte[11 + extraHead.length];
			System.arraycopy(head, 0, result, 0, 11);
			System.arraycopy(extraHead, 0, result, 11, extraHead.length);
			
			this.rawHeader = result;
			// The size field counts the codec bytes, so for an AAC tag with size 100 the body
			// becomes 98.
			this.bodySize -= extraHead.length;	// prune off bytes not considered to be part of body
		} else {
			this.rawHeader = head;
		}

		// read data;
		if (bodySize < 0) { // prune body after negative values
			bodySize = 0;
		} else {
			this.body = new byte[bodySize];
			if (buf.readFully(body, body.length) < 0) throw new EOFException();
		}
	}
	
	protected byte[] readHeaderBytes(PushbackTagStream buf) throws IOException, FlvFormatException {
		return null;
	}
	
	/**
	 * Returns the raw bytes of the FLV tag.
	 * 
	 * @return Raw bytes of FLV tag in correct FLV format.
	 */
	
	public final byte[] getBytes() {
		byte[] result;
		
		// reconstruct the headers if this is a made up tag
		if (rawHeader == null) {
			byte[] extraHeader = buildHeaderBytes();
			int headLength = (extraHeader != null) ? extraHeader.length : 0;
			headLength += 11;

			result = new byte[headLength];
			result[0] = getType();

			// copy header to output
			int dataSize = headLength - 11 + getBodySize();
			
			FlvCodec.writeUInt24(dataSize, result, 1);
			
			int timestamp = this.timeStamp;
			// Same split as reading: byte 7 takes the top 8 bits and bytes 4 to 6 the lower 24.
			result[7] = (byte) ((timestamp >>> 24) & 0x000000ff);
			result[4] = (byte) ((timestamp >>> 16) & 0x000000ff);
			result[5] = (byte) ((timestamp >>> 8) & 0x000000ff);
			result[6] = (byte) (timestamp & 0x000000ff); 

			if (extraHeader != null) System.arraycopy(extraHeader, 0, result, 11, extraHeader.length);
		} else {
			// The stored array is returned directly, so changing it changes this tag.
			result = this.rawHeader;
		}

		return result;
	}
	
	protected byte[] buildHeaderBytes() {
		return null;
	}
		
	/**
	 * Get body (data) of FLV frame as raw bytes
	 * @return 	FLV data tag body as raw bytes. This is the uninterpreted part of the 
	 *				video, audio, or metadata frame itself. Does not include header.
	 */
	
	public final byte[] getBody () {
		if (body == null) setBody(buildBody());
		return body;
	}

	protected byte[] buildBody() {
		return new byte[0];
	}

	private void setBody (byte[] buf) {
		this.body = buf;
		this.bodySize = buf.length;
	}
	
	/**
	 * Return the size of the body (data) of this FLV tag. The value can be fetched
	 * without forcing a parsing of the body.
	 * 
	 * @return	Size of the body (data) of this FLV tag.
	 */
	
	public final int getBodySize () {
		// Calling this on a tag with a null body builds one, so bodySize becomes the built length.
		if (body == null) setBody(buildBody());
		return bodySize;
	}
	
	public byte getType() {
		return type;
	}
	
	public String toString() {
		return "FlvTag [type=" + type + ", bodySize=" + bodySize
				+ ", timeStamp=" + timeStamp + ", headerBytes="
				+ Arrays.toString(rawHeader) + ", bodyBytes="
				+ Arrays.toString(body) + "]";
	}
	
	// Creates a complete copy of the FLV tag
	public FlvTag copy() {	
		try {
			// A deep copy of the byte arrays means the copies do not share header or body buffers.
			FlvTag newObj = (FlvTag) super.clone();
			newObj.rawHeader = (rawHeader == null) ? null : rawHeader.clone();
			newObj.body = (body == null) ? null : body.clone();
			
			return newObj;
		} catch (CloneNotSupportedException ex) {
			throw new AssertionError(); // should never happen
		}
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(body);
		// equals and hashCode use the same fields, so equal tags hash alike.
		result = prime * result + bodySize;
		result = prime * result + Arrays.hashCode(rawHeader);
		result = prime * result + timeStamp;
		result = prime * result + type;
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof FlvTag))
			return false;
		FlvTag other = (FlvTag) obj;
		if (!Arrays.equals(body, other.body))
			return false;
		if (bodySize != other.bodySize)
			return false;
		if (!Arrays.equals(rawHeader, other.rawHeader))
			return false;
		if (timeStamp != other.timeStamp)
			return false;
		if (type != other.type)
			return false;
		return true;
	}
	
}
