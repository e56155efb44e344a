package com.quavaren.wallaby;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The device's microphone and encoder: Robolectric's MediaRecorder keeps the recorder's state, and
 * on stop the host leaves in the output file what a device leaves there, an MPEG-4 file (ftyp,
 * moov/mvhd) as long as the recording ran on the host's clock.
 */
@Implements(MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {
    /** The recorder that started last. */
    static HostMediaRecorder latest;
    /** Set by a test: the next stop fails, as a device's does when no data was captured. */
    static boolean noData;

    private long _startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        latest = this;
        _startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        // Robolectric's state moves to stopped before any failure, so a failed stop still leaves
        // the recorder stopped.
        super.stop();
        // Reset before throwing, so only the one stop that follows the flag fails.
        if (noData) {
            noData = false;
            throw new RuntimeException("stop failed.");
        }
        // 20 bytes of ftyp box (size, "ftyp", brand "M4A ", minor version, compatible brand
        // "isom"), an 8-byte moov header and a 108-byte mvhd box: 136 bytes. Only the first 28
        // bytes of mvhd are written; ByteBuffer.allocate leaves the rest zero.
        ByteBuffer mp4 = ByteBuffer.allocate(20 + 8 + 108);
        mp4.putInt(20).put("ftypM4A ".getBytes()).putInt(0).put("isom".getBytes());
        mp4.putInt(8 + 108).put("moov".getBytes());
        mp4.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0);
        // The timescale is 1000 units a second, so the duration is in milliseconds on
        // Robolectric's clock: started at 5000 and stopped at 8000 gives 3000, a 3-second
        // recording.
        mp4.putInt(1000).putInt((int) (SystemClock.uptimeMillis() - _startedAt));
        try (FileOutputStream out = new FileOutputStream(new File(getOutputPath()))) {
            out.write(mp4.array());
        } catch (IOException e) {
            // stop() declares no checked exception, so a write failure surfaces unchecked.
            throw new IllegalStateException(e);
        }
    }
}
