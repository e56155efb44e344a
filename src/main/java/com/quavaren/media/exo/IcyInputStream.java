/*
 * Turns a SHOUTcast stream with in-band metadata back into plain audio bytes. After every metaInt
 * audio bytes the server inserts a length byte and a padded block of StreamTitle='...'; style
 * pairs. The read methods count down the audio bytes left, never read past that boundary, and at
 * the boundary call readMetadata, which parses the block, notifies the listener and resets the
 * count. A metaInt of zero or less turns the wrapper into a plain pass-through.
 */
package com.quavaren.media.exo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stream wrapper which strips off SHOUTcast metadata
 *
 */
public class IcyInputStream extends InputStream
{
    private final IcyMetadataListener _listener;
    private final InputStream _inputStream;
    private final int _metaInt;
    /**
     * Audio bytes left before the next metadata block; it only decreases on successful reads and
     * is reset to _metaInt in readMetadata.
     */
    private int _bytesToMetadata = -1;

    public IcyInputStream(InputStream base, IcyMetadataListener listener, int metaInt) throws IOException
    {
        _listener = listener;
        _inputStream = base;
        _metaInt = metaInt;
        _bytesToMetadata = _metaInt;
    }

    @Override
    public int read() throws IOException
    {
        int result;

        if (_metaInt <= 0) {
            result = _inputStream.read();
        } else if (_bytesToMetadata > 0) {
            result = _inputStream.read();
            if (result >= 0) {
                _bytesToMetadata--;
            }
        } else {
            readMetadata();
            // The recursive call reads the first audio byte after the block; a zero-length block
            // is consumed the same way, so back-to-back empty blocks just loop through
            // readMetadata.
            result = read();
        }
        return result;
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int result;
        if (_metaInt <= 0) {
            result = _inputStream.read(b, off, len);
        } else if (_bytesToMetadata > 0) {
            // Caps the read at the boundary so metadata bytes never reach the caller: with 100
            // bytes left and len 4096, at most 100 bytes are read and the next call parses the
            // block.
            int bytesToRead = _bytesToMetadata > len ? len : _bytesToMetadata;
            result = _inputStream.read(b, off, bytesToRead);
            if (result >= 0) {
                _bytesToMetadata -= result;
            }
        }  else {
            readMetadata();
            result = read(b, off, len);
        }

        return result;
    }

    @Override
    public void close() throws IOException {
        if (_inputStream != null) {
            _inputStream.close();
        }
    }

    @Override
    public String toString() {
        return " BytesToMeta[" + _bytesToMetadata + "] MetaInt[" + _metaInt + "]";
    }

    private void readMetadata() throws IOException
    {
        _bytesToMetadata = _metaInt;
        // The length byte counts 16-byte units, so a byte of 2 means a 32-byte block; at end of
        // stream read() gives -1, the product -16 fails the check below, and the caller's next
        // read then sees end of stream.
        int metadataLength = 16 * _inputStream.read();
        if (metadataLength > 0) {
            byte[] metadataChunk = new byte[metadataLength];

            int bytesRead = 0;
            while (bytesRead < metadataLength) {
                int result = _inputStream.read(metadataChunk, bytesRead, metadataLength - bytesRead);

                // EOF?
                if (result < 0) {
                    // A block cut short by end of stream is dropped without notifying the
                    // listener; the counter was already reset above.
                    return;
                }

                bytesRead += result;
            }

            // Drop the zero padding at the end of the chunk
            while (metadataLength > 0 && metadataChunk[metadataLength - 1] == 0) {
                --metadataLength;
            }

            String metadataString = new String(metadataChunk,0, metadataLength,"UTF-8");

            Map<String, String> metadata = new HashMap<>();
            // Splits name='value'; pairs: the name runs up to =' and the value up to the next ';,
            // so StreamTitle='Song';Url='x'; gives two entries, and a trailing pair without '; is
            // discarded by the break.
            while (metadataString.length() > 0) {
                int index = metadataString.indexOf("='");
                if (index >= 0) {
                    String name = metadataString.substring(0, index);
                    metadataString = metadataString.substring(index + 2);
                    index = metadataString.indexOf("';");
                    if (index >= 0) {
                        String value = metadataString.substring(0, index);
                        metadataString = metadataString.substring(index + 2);
                        metadata.put(name, value);
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }

            // The listener is called only when at least one pair parsed; the title passed is null
            // when the block has no StreamTitle key.
            if (_listener != null && !metadata.isEmpty()) {
                String title = metadata.get("StreamTitle") ;
                _listener.onMetadataReceived(title, metadata);
            }
        }
    }

    public interface IcyMetadataListener
    {
        void onMetadataReceived(String message, Map<String, String> metadata);
    }
}
