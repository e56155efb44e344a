/*
 * Adds no members; everything comes from FlvCodec.
 */
package unnamed;

public final class MetaTag extends FlvCodec {
	
}
