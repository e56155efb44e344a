package unnamed;

/**
 * Class for errors in FLV structure
 */

public final class FlvFormatException extends FlvException {
	
	/**
	 * Fixed serial version ID for serialized form compatibility.
	 */
	private static final long serialVersionUID = -8517711661935465400L;
	
	/**
	 * Thrown when parsed FLV bytes do not match the expected layout.
	 */
	public FlvFormatException() {
		super();
	}
	
	public FlvFormatException(String msg) {
		super(msg);
	}
}
