package unnamed;

/**
 * The relay's input for one session: the bytes the client receives, read back as the stream the
 * relay decodes.
 */
public final class StreamBuffer extends BoundedBuffer {

    /**
     * The capacity goes to BoundedBuffer unchanged.
     */
    public StreamBuffer(int capacity) {
        super(capacity);
    }
}
