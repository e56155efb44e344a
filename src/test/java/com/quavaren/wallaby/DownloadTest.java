/*
 * Builds an AudioRssFeed with id 51 whose JSON settings enable downloads. It registers a listener
 * on the DownloadService that Host created; the listener records "started", "complete" and
 * "canceled" in _heard, and waitToHear polls that list. Each test queues an episode with
 * DownloadManager.newDownload and then checks the files on disk. The first survives a restart
 * simulated by AudioRssFeedTest.newProcess, the second is cancelled while waiting behind a blocked
 * worker, and the third asks for a file the server does not serve.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonParser;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.RssFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Episode downloads: DownloadManager keeps them across restarts, DownloadService fetches them
 * (over OkHttp, from the stand-in server), and a canceled or refused download leaves no file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Listener events in the order they arrived; progress updates are left out, so exact sequences
     * such as "[started, canceled]" can be asserted.
     */
    private final List<String> _heard = new ArrayList<>();
    private Context _context;
    private AudioRssFeed _podcast;
    private DownloadService _service;

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        AudioRssFeedTest.newProcess();
        _context = RuntimeEnvironment.getApplication();
        // The cast assumes newRssFeed returns an AudioRssFeed for this content_type 3
        // configuration; any other subtype would throw ClassCastException here.
        _podcast = (AudioRssFeed) RssFeed.newRssFeed(51, "Podcasts", Feature.DisplayType.MENU_ITEM, null, null, null, 3,
                Feature.DetailDisplayType.NORMAL, 0, new JsonParser().parse("{\"content_type\":3,\"download\":true}").getAsJsonObject());
        _service = Host.service(DownloadService.class);
        _service.addDownloadServiceListener(new DownloadService.DownloadServiceListener() {
            public void onFileDownloadStarted(String filename) {
                _heard.add("started");
            }

            // Ignored on purpose: recording percentages would make _heard's contents depend on how
            // many updates arrive.
            public void onFileProgressUpdate(String filename, int percent) {
            }

            public void onFileDownloadComplete(String filename) {
                _heard.add("complete");
            }

            public void onFileDownloadCanceled(String filename) {
                _heard.add("canceled");
            }
        });
    }

    @Test
    public void downloadsOutliveARestartAndMissingFilesAreFetchedAgain() throws Exception {
        FeedItem episode = episode("episode1.mp3");
        // filePath is known as soon as the download is queued, before any bytes are written.
        final File file = new File(DownloadManager.getInstance(_context).newDownload(_podcast, episode, null).filePath);
        waitToHear("complete");
        File stray = new File(file.getParentFile(), "stray.mp3");
        // Both steps must succeed (&&): a stray file the manager does not know, and a recorded
        // download whose file is gone.
        assertTrue(stray.createNewFile() && file.delete());

        // A simulated restart; getInstance below rebuilds the manager from what it persisted, and
        // by the next assertion it has already removed the stray file.
        AudioRssFeedTest.newProcess();
        DownloadManager downloads = DownloadManager.getInstance(_context);
        assertFalse(stray.exists());
        // The download is still recorded even though its file was deleted; the rebuilt manager
        // then fetches it again.
        assertEquals(1, downloads.getDownloadsForPodcast(_podcast).size());
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.length() == new File(StandInServer.DATA, "files/rss/episodes/episode1.mp3").length();
            }
        });

        final List<String> deleted = new ArrayList<>();
        // Registered before the delete so the deletion broadcast cannot be missed.
        LocalBroadcastManager.getInstance(_context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME"));
            }
        }, new IntentFilter("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED"));
        assertTrue(downloads.deleteDownload(file.getName()));
        // Gives the main looper time to deliver the local broadcast.
        Host.runFor(50);
        // Exactly one broadcast, carrying the deleted file's name.
        assertEquals("[" + file.getName() + "]", deleted.toString());
        assertFalse(file.exists());
        assertNull(downloads.getDownload(episode));
    }

    @Test
    public void aDownloadCanceledWhileQueuedIsNeverWritten() throws Exception {
        // The service's worker is busy until the cancel has been asked for.
        Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        final CountDownLatch busy = new CountDownLatch(1);
        new Handler((Looper) looper.get(_service)).post(new Runnable() {
            @Override
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        File file = new File(DownloadManager.getInstance(_context).newDownload(_podcast, episode("episode2.mp3"), null).filePath);
        // Lets Host deliver the start intent to the service, so the download is queued but not yet
        // run.
        Host.runFor(50);
        assertTrue(_service.getActiveDownloads().contains(file.getName()));
        assertTrue(_service.cancelDownload(file.getName()));
        // The worker is released only after the cancel, so the queued download sees the cancel
        // before any file is written.
        busy.countDown();

        waitToHear("canceled");
        // "started" is still reported for the queued download, but "complete" never is.
        assertEquals("[started, canceled]", _heard.toString());
        // Neither the final file nor its ".tmp" partial may exist.
        assertFalse(file.exists() || new File(file.getPath() + ".tmp").exists());
        assertTrue(_service.getActiveDownloads().isEmpty());
    }

    @Test
    public void aDownloadTheServerRefusesIsCanceled() throws Exception {
        // missing.mp3 is not served, so the service must report a cancel and leave nothing behind.
        File file = new File(DownloadManager.getInstance(_context).newDownload(_podcast, episode("missing.mp3"), null).filePath);
        waitToHear("canceled");
        assertFalse(file.exists() || new File(file.getPath() + ".tmp").exists());
    }

    private static FeedItem episode(String name) {
        // The name is passed as the first two arguments; the last argument is the episode's
        // address on the server, under /files/rss/episodes/.
        return new FeedItem(name, name, null, null, "Mon, 07 Dec 2026 18:00:00 GMT", null, null, null, null,
                "http://localhost/files/rss/episodes/" + name);
    }

    /**
     * Polls through Host.runUntil, which fails with "timed out" after 30 s.
     */
    private void waitToHear(final String what) throws Exception {
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _heard.contains(what);
            }
        });
    }
}
