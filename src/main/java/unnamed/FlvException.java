package unnamed;

/**
 * Base class for errors in reading FLV streams
 */

public class FlvException extends Exception {
	
	/**
	 * Exception is Serializable, and a fixed id keeps serialized forms compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	public FlvException() {
		super();
	}
	
	public FlvException(String msg) {
		super(msg);
	}
}
