/*
 * A byte array plus the count of its bytes in use.
 */
package unnamed;

public interface Chunk {

    byte[] getData();

    int getLength();
}
