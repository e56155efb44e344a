/*
 * Threaded tests of StreamBuffer and AudioChunkBuffer. In each test a helper thread makes the
 * blocking call, the test spins until that thread is in WAITING state, and only then acts. This
 * way the wait-and-release path is what gets checked. The 10 s timeouts end any test that
 * deadlocks.
 */
package unnamed;

import org.junit.Test;

import java.io.DataInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The buffers between client, relay and server: the stream buffer's capacity and close, and the audio
 * buffer's wait for a format.
 */
public class BufferBoundsTest {

    @Test(timeout = 10000)
    public void aFullStreamBufferHoldsTheWriterUntilTheReaderTakesBytes() throws Exception {
        // A capacity of 4 against 10 bytes to write, so the writer must block once the buffer
        // holds 4.
        final StreamBuffer buffer = new StreamBuffer(4);
        final byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                buffer.write(data, data.length);
            }
        });
        writer.start();
        while (writer.getState() != Thread.State.WAITING) Thread.sleep(5);

        // While the writer is parked, exactly 4 bytes are available and the other 6 are still
        // inside its write call.
        assertTrue(writer.isAlive());
        assertEquals(4, buffer.available());
        byte[] read = new byte[data.length];
        // readFully keeps reading until all 10 bytes are in. Each read frees room that lets the
        // writer go on, and the bytes must come back in order.
        new DataInputStream(buffer).readFully(read);
        assertArrayEquals(data, read);
        writer.join(1000);
        assertFalse(writer.isAlive());
    }

    @Test(timeout = 10000)
    public void aClosedStreamBufferGivesWhatIsLeftThenEndsAndDropsWrites() throws Exception {
        StreamBuffer buffer = new StreamBuffer(4);
        // The count argument is 2, so only the bytes 1 and 2 are written.
        buffer.write(new byte[] {1, 2, 3}, 2);
        buffer.close();
        // This write comes after close. The read below must see only the 2 earlier bytes, and then
        // -1 for end of stream.
        buffer.write(new byte[] {4}, 1);

        byte[] read = new byte[4];
        assertEquals(2, buffer.read(read, 0, 4));
        assertArrayEquals(new byte[] {1, 2, 0, 0}, read);
        assertEquals(-1, buffer.read());
    }

    @Test(timeout = 10000)
    public void theAudioBuffersTypeWaitsForTheFormatAndIsNullWhenDrainedFirst() throws Exception {
        final AudioChunkBuffer buffer = new AudioChunkBuffer();
        // A one-element array lets the Runnable hand back its result. It starts as "unset", so a
        // null afterwards proves that getMimeType returned null.
        final String[] type = {"unset"};
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                type[0] = buffer.getMimeType();
            }
        });
        server.start();
        while (server.getState() != Thread.State.WAITING) Thread.sleep(5);
        // Draining while getMimeType waits for a format releases the waiting thread with a null
        // type.
        buffer.drain();
        server.join(1000);
        assertNull(type[0]);

        buffer.onFormat(new AudioFormat(AudioFormat.Codec.MP3, AudioFormat.SampleRate.RATE_22K,
                AudioFormat.ChannelMode.MONO, null));
        // Once a format is known, getMimeType returns at once; for the MP3 codec the type is
        // audio/mpeg.
        assertEquals("audio/mpeg", buffer.getMimeType());
    }
}
