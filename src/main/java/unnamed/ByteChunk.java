/*
 * Payload chunk whose array grows only when a larger size is requested; length tracks the last
 * requested size, not the array size.
 */
package unnamed;

public final class ByteChunk implements Chunk {
    byte[] data;
    private int length;

    ByteChunk() {
        allocate(512);
    }

    @Override
    public final byte[] getData() {
        return data;
    }

    @Override
    public final int getLength() {
        return length;
    }

    public final void allocate(int size) {
        if (data == null || data.length < size) data = new byte[size];
        length = size;
    }
}
