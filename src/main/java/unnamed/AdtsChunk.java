/*
 * Holds a chunk made of a fixed 12-byte header followed by payload, where the header starts as a
 * copy of a static template. setFrameLength rewrites bytes 2-3 and setTimestamp rewrites bytes 4-7
 * for each chunk. The array only grows, and it keeps the header when it does.
 */
package unnamed;

public final class AdtsChunk implements Chunk {
    private static final byte[] template;

    // Builds the 12-byte header template copied into every new chunk.
    static {
        AdtsChunk c = new AdtsChunk(0, false);
        c.data[0] = (byte) ((c.data[0] & 0x3F) | 0x80);
        c.data[0] = (byte) ((c.data[0] & 0xDF) | 0x0);
        c.data[0] = (byte) ((c.data[0] & 0xEF) | 0x0);
        c.data[0] = (byte) ((c.data[0] & 0xF0) | 0x0);
        c.data[1] = (byte) ((c.data[1] & 0x80) | 0x80);

        c.data[1] = (byte) ((c.data[1] & 0x480) | 0x61);
        c.setFrameLength((short) 0);
        c.setTimestamp(0);
        c.data[8] = (byte) 0;
        c.data[9] = (byte) ((0 >> 8) & 0xff);
        c.data[10] = (byte) ((0 >> 16) & 0xff);
        c.data[11] = (byte) (0 & 0xff);

        template = new byte[12];
        System.arraycopy(c.data, 0, template, 0, 12);
    }

    public byte[] data;
    private int length;

    AdtsChunk() {
        this(512, true);
    }

    /**
     * With start 0 and no copy, the static initializer gets a bare 12-byte array to build the
     * template in; the public constructor copies the finished template.
     */
    private AdtsChunk(int start, boolean copyTemplate) {
        ensureCapacity(start);

        if (copyTemplate) System.arraycopy(template, 0, data, 0, 12);
    }

    public final void setFrameLength(short n) {
        data[2] = (byte) (n >> 8);
        data[3] = (byte) (n & 0xff);
    }

    public final void setTimestamp(int timestamp) {
        data[4] = (byte) (timestamp >> 24);
        data[5] = (byte) (timestamp >> 16);
        data[6] = (byte) (timestamp >> 8);
        data[7] = (byte) (timestamp & 0xff);
    }

    @Override
    public final byte[] getData() {
        return data;
    }

    @Override
    public final int getLength() {
        return length;
    }

    /**
     * Sizes the chunk to n plus the 12 header bytes, so 512 gives length 524. A larger array is
     * allocated only when needed and carries over just the header, so earlier payload bytes are
     * not kept.
     */
    public final void ensureCapacity(int n) {
        byte[] previous = data;

        n += 12;
        if (data == null || data.length < n) {
            data = new byte[n];
            if (previous != null) System.arraycopy(previous, 0, data, 0, 12);
        }

        length = n;
    }
}
