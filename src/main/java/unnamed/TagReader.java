package unnamed;

import java.io.InputStream;

/**
 * A {@link PushbackTagStream} that reads the tags of one container format.
 */

public abstract class TagReader 
extends PushbackTagStream {
	
	/**
	 * The input goes to PushbackTagStream unchanged.
	 */
	public TagReader (InputStream input) {
		super(input);
	}
}
