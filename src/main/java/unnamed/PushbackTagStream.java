package unnamed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * A read-once tag-based input stream abstraction for reading FLV format.
 * 
 * <p>
 * Allows parsing a FLV format in one sequential pass by using a PushbackInputStream.
 * 
 * @see			PushbackInputStream
 */

public abstract class PushbackTagStream extends InputStream {
	
	/**
	 * Counts the header read and each tag whose body read returned a positive size.
	 */
	private long position;
	private boolean headerRead = false;
	private boolean endOfStream = false;
	
	public PushbackInputStream pushback;
	// mark/reset go to this stream under the pushback, which supports neither
	private BufferedInputStream buffered;
	
	/**
	 * Creates a new PushbackTagStream for the given InputStream.
	 * 
	 */
	
	public PushbackTagStream (InputStream input) {
		super();
		
		// The 16 KiB pushback buffer bounds how many bytes can be unread at once; FlvReader
		// unreads an 11-byte tag header.
		pushback = new PushbackInputStream(buffered = new BufferedInputStream(input), 16*1024);
	}
	 
	public void close() throws IOException {
		try {
			if (pushback != null) pushback.close();
		} finally {
			super.close();
		}
	}
	
	public int read() throws IOException {
		return pushback.read();
	}

	public int read (byte[] b) throws IOException {
		return pushback.read(b);
	}

	public int available() throws IOException {
		return pushback.available();
	}
	
	public synchronized void mark (int readlimit) {
		buffered.mark (readlimit);
	}
	
	public boolean markSupported () {
		return buffered.markSupported();
	}
	
	public int read (byte[] b, int off, int len) throws IOException {
		return pushback.read(b, off, len);
	}
	
	/**
	 * Reads len bytes into buffer b.  This method always blocks until the complete
	 * length is available, or end of stream is detected.
	 * Returns -1 if end of stream or bytes read otherwise.
	 */
	public final int readFully (byte[] b, int len) throws IOException {
		int total = 0;
		int cur;
		
		int off = 0;
		
		int result = -1;
		
		// After reaching end of stream, the next call returns -1 and clears the flag, so the call
		// after that reads again.
		if (! endOfStream) {
			while (total < len) {
				cur = read (b, off + total, len - total);
				if (cur < 0) {
					endOfStream = true;
					break;
				} else {
					total += cur;
				}
			}
			// A partial read at end of stream still returns the count, so callers checking only
			// for -1 can accept short data.
			if (total > 0) result = total;

		} else {
			endOfStream = false;
		}
		
		return result;
	}
	
	public synchronized void reset() throws IOException {
		buffered.reset();
	}
	
	public long skip (long n) throws IOException {
		return pushback.skip(n);
	}
	
	/**
	 *  @return Size of tag read in bytes, or 0 for EOF
	 */
	public int readNext (FlvCodec reader) throws IOException {
		// A nonzero header size is returned by itself; the first tag body is read only on a later
		// call.
		int result = 0;
		
		// read FLV header if needed
		if (headerRead == false) {
			result = readHeader(reader);
			headerRead = true;
			position += 1;
		}
		
		if (result == 0) {
			result = readBody (reader);
			if (result > 0) position += 1;
		}
		
		return result;
	}
	
	protected abstract int readHeader(FlvCodec codec) throws IOException;
	protected abstract int readBody(FlvCodec codec) throws IOException;
}
