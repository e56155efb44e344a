package com.quavaren.wallaby;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.media.MediaService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.time.Duration;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Record a Message: records with the microphone, plays the recording back and e-mails it; then the
 * feature's limits: the recording's length and the number of recordings kept.
 */
@RunWith(HostRunner.class)
@Config(shadows = HostMediaRecorder.class)
public class RecordAudioTest {
    private MainActivity _activity;

    @Before
    public void openRecordAMessage() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        // Granted before the screen opens, so the record button can start recording at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        _activity = AlarmClockTest.select("Record a Message");
    }

    @Test
    public void recordsPlaysBackAndMailsTheMessage() throws Exception {
        _activity.findViewById(R.id.recordAudioRecordButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 seconds the status reads "25". That fits a count of the seconds left out of the
        // 30-second cap that the second test shows.
        assertEquals("25", ((TextView) _activity.findViewById(R.id.recordAudioStatus)).getText().toString());
        _activity.findViewById(R.id.recordAudioRecordButton).performClick();
        // The second click stops the recording; listed() then waits for the loader to show it as
        // the one row.
        assertEquals(1, listed((ListView) _activity.findViewById(R.id.recordAudioList)));

        _activity.findViewById(R.id.recordAudioPreviewButton).performClick();
        Host.runFor(300);
        MediaService service = Host.service(MediaService.class);
        assertTrue(service.isPlaying());
        assertEquals(Uri.fromFile(new File(HostMediaRecorder.latest.getOutputPath())).toString(), service.getStreamUrl());

        _activity.findViewById(R.id.recordAudioSendButton).performClick();
        // The started activity is a chooser; the send intent itself sits inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(_activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("A message for WLBY", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Recorded with the WLBY app", email.getStringExtra(Intent.EXTRA_TEXT));
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment goes out through the app's FileProvider authority, not as a raw file uri.
        assertEquals("com.quavaren.wallaby.fileprovider", attachment.getAuthority());
        // The mail app reads the recording through the provider.
        assertEquals(new File(HostMediaRecorder.latest.getOutputPath()).length(),
                _activity.getContentResolver().openInputStream(attachment).available());
    }

    @Test
    public void recordingStopsAfterTheFeaturesDurationAndOnlyTheNewestIsKept() throws Exception {
        ListView list = (ListView) _activity.findViewById(R.id.recordAudioList);
        _activity.findViewById(R.id.recordAudioRecordButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        // At 29 seconds the recorder is still running.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, HostMediaRecorder.latest.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one more second it has stopped, so the cap falls between 29 and 30 seconds.
        assertTrue(HostMediaRecorder.latest.getState() != ShadowMediaRecorder.STATE_RECORDING);
        assertEquals(1, listed(list));
        // The first file's path is kept so the test can check later that the new recording removed
        // it.
        String first = HostMediaRecorder.latest.getOutputPath();

        // The feature keeps one recording (save_recordings): a new one replaces it. Recordings are
        // named by the second they start at.
        Thread.sleep(1000);
        _activity.findViewById(R.id.recordAudioRecordButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        _activity.findViewById(R.id.recordAudioRecordButton).performClick();
        // The old file is removed off the test thread, so the test polls up to 100 times, 50 ms
        // each, until it is gone.
        for (int i = 0; i < 100 && new File(first).exists(); i++) {
            Host.runFor(50);
        }
        assertEquals(1, listed(list));
        assertTrue(!new File(first).exists());
        // getView with a null convertView builds a fresh row for item 0; its duration text must
        // show the 3-second length.
        TextView duration = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.recordAudioItemDuration);
        assertTrue(duration.getText().toString().contains("3"));
    }

    @Test
    public void aRecordingStoppedBeforeItCapturedAnythingLeavesNothingToSend() throws Exception {
        View record = _activity.findViewById(R.id.recordAudioRecordButton);
        record.performClick();
        // Stopped at once: the recorder has captured no data, and its stop throws.
        HostMediaRecorder.noData = true;
        // With noData set, this stop is the one whose stop throws.
        record.performClick();
        // The record button is no longer selected, so the screen has left recording despite the
        // failed stop.
        assertFalse(record.isSelected());

        _activity.findViewById(R.id.recordAudioSendButton).performClick();
        // No activity is started, so a failed recording gives send nothing to share.
        assertNull(shadowOf(_activity).getNextStartedActivity());
    }

    /** The list's rows once the recordings' loader (a background task) has listed them. */
    static int listed(ListView list) throws InterruptedException {
        // Polls up to 100 times, 50 ms each, about 5 seconds, and then returns whatever count
        // there is, possibly 0, for the caller to assert.
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            Host.runFor(50);
        }
        return list.getCount();
    }
}
