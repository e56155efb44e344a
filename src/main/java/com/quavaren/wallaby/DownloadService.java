/*
 * Downloads episode files in the background, one queued request at a time, and reports each file's
 * state to bound listeners on the main thread. onStartCommand runs on the main thread as each
 * request arrives. It adds the file name to the percent and cancel tables, so a queued download
 * can already be listed and canceled. onHandleIntent later runs on the worker thread: it streams
 * the response into a .tmp file, renames that file to the target on success, and then removes the
 * name from both tables. Clients bind through LocalBinder to add listeners, read progress and set
 * the cancel flag, which the worker checks after every read.
 */
package com.quavaren.wallaby;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadService extends IntentService {
    /**
     * Used both as the worker thread name passed to IntentService and as the log tag.
     */
    private final static String TAG = DownloadService.class.getSimpleName();

    // Binder given to clients
    private final LocalBinder _binder = new LocalBinder();

    // Track listeners registered with this Service
    private ArrayList<DownloadServiceListener> _listeners = new ArrayList<>(1);

    // Track current download percent from 0-100, -1=indeterminate
    private Hashtable<String, Integer> _percents = new Hashtable<>(1);

    // Track current download canceled status
    private Hashtable<String, Boolean> _canceled = new Hashtable<>(1);

    // HTTP client to use for downloads
    private OkHttpClient _okHttpClient = new OkHttpClient();

    // Handler to run on main thread
    private Handler _handler = new Handler();

    public DownloadService() {
        super(TAG);
    }

    /**
     * A request with a SaveAs extra gets percent -1 and canceled false before it is queued, and
     * its started notice is sent right away. Asking again for a file already in the tables resets
     * both entries. Intents without the extra are still queued, but onHandleIntent ignores them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("com.quavaren.wallaby.SaveAs")) {
            String filename = new File(intent.getStringExtra("com.quavaren.wallaby.SaveAs")).getName();
            _percents.put(filename, -1);
            _canceled.put(filename, false);
            sendDownloadStartedToListeners(filename);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    public interface DownloadServiceListener {
        void onFileDownloadStarted(String filename);

        /**
         * Called on the main thread for every percentage point change for any download that has a
         * valid Content-Length in their HTTP response header
         *
         * @param filename fileName of the file being downloaded
         * @param percent  percent of bytes downloaded (0-100)
         */
        void onFileProgressUpdate(String filename, int percent);

        void onFileDownloadComplete(String filename);

        void onFileDownloadCanceled(String filename);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. A file with no cancel entry
     * is skipped without any notice. A file canceled while still queued gets a canceled notice and
     * no network request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.hasExtra("com.quavaren.wallaby.SaveAs")) {
            String outputFilePath = intent.getStringExtra("com.quavaren.wallaby.SaveAs");
            File outputFile = new File(outputFilePath);
            File outputTempFile = new File(outputFilePath + ".tmp");
            boolean isCanceled = false;
            String filename = outputFile.getName();

            if (_canceled.containsKey(filename)) {
                if (_canceled.get(filename)) {
                    sendDownloadCanceledToListeners(filename);
                    removeDownloadFromList(filename);
                } else {
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        Response response = _okHttpClient.newCall(new Request.Builder()
                                .url(intent.getDataString())
                                .get()
                                .build())
                                .execute();

                        // Only status 200 counts as success. Any other status is logged, treated
                        // as canceled and closed, since no body stream was opened.
                        if (response.code() == 200) {
                            // contentLength is -1 when the length is unknown, which leaves the
                            // percent at -1 and sends no progress updates.
                            long fileLength = response.body().contentLength();
                            int lastNotifiedPercent = (fileLength > 0 ? 0 : -1); // 0, or -1 for indeterminate
                            long total = 0;

                            if (lastNotifiedPercent == 0) {
                                sendProgressUpdateToListeners(filename, lastNotifiedPercent);
                            }

                            input = response.body().byteStream();
                            output = new BufferedOutputStream(new FileOutputStream(outputTempFile));

                            byte data[] = new byte[1024];
                            int count;
                            // read returns -1 at end of stream; a read of 0 bytes just loops
                            // again.
                            while ((count = input.read(data, 0, data.length)) >= 0) {
                                // Checked after each read and before writing, so a chunk read
                                // after cancellation is never written.
                                if (_canceled.get(filename)) {
                                    isCanceled = true;
                                    break;
                                }

                                total += count;

                                if (fileLength > 0) {
                                    // Cumulative bytes over the declared length, truncated. For
                                    // 2,000,000 bytes, 1,024 read gives 0 and 20,480 read gives 1.
                                    // Listeners hear only when the integer value changes.
                                    int percent = (int) ((total * 100) / fileLength);
                                    if (percent != lastNotifiedPercent) {
                                        lastNotifiedPercent = percent;
                                        _percents.put(filename, lastNotifiedPercent);
                                        sendProgressUpdateToListeners(filename, lastNotifiedPercent);
                                    }
                                }

                                output.write(data, 0, count);
                            }
                        } else {
                            Log.e(TAG, "Unexpected response while downloading: "
                                    + response.code() + " " + response.message());
                            isCanceled = true;
                            response.close();
                        }
                    } catch (IOException ioe) {
                        Log.e(TAG, "IOException downloading file: "
                                + intent.getDataString() + " to " + outputFilePath, ioe);
                        isCanceled = true;
                    } finally {
                        if (output != null) try {
                            output.close();
                        } catch (IOException ioe) {
                            Log.e(TAG, "IOException closing output stream", ioe);
                        }
                        if (input != null) try {
                            input.close();
                        } catch (IOException ioe) {
                            Log.e(TAG, "IOException closing input stream", ioe);
                        }
                    }

                    // The partial temp file is deleted on cancel or error. On success any old
                    // target is deleted first so the rename can replace it, and a failed rename is
                    // reported as canceled.
                    if (isCanceled) {
                        outputTempFile.delete();
                    } else {
                        outputFile.delete();
                        isCanceled = !outputTempFile.renameTo(outputFile);
                    }

                    if (isCanceled) {
                        sendDownloadCanceledToListeners(filename);
                    } else {
                        sendDownloadCompleteToListeners(filename);
                    }
                    // After this, getActiveDownloads no longer lists the file and
                    // getPercentForDownload returns -2.
                    removeDownloadFromList(filename);
                }
            }
        }
    }

    /**
     * Hands clients a direct reference to this service.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * contains keeps a listener from being registered twice, so it gets each notice only once.
     */
    public void addDownloadServiceListener(DownloadServiceListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeDownloadServiceListener(DownloadServiceListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Gets a list of active downloads
     *
     * @return list of current download filenames
     */
    public List<String> getActiveDownloads() {
        return new ArrayList<>(_percents.keySet());
    }

    /**
     * Gets the current download percent (0-100) or -1 for indeterminate or -2 for unknown
     *
     * @param filename the filename of the download to get status for
     * @return percent downloaded (0-100) or -1 for indeterminate or -2 for unknown
     */
    public int getPercentForDownload(String filename) {
        Integer percent = _percents.get(filename);
        return percent == null ? -2 : percent;
    }

    /**
     * Cancel a download that is in-progress
     *
     * @param filename the filename of the download to cancel
     * @return true if the download was found, false if not
     */
    public boolean cancelDownload(String filename) {
        // Only names still in the tables can be canceled; once a download finishes, this returns
        // false.
        boolean result = false;
        if (_canceled.containsKey(filename)) {
            result = true;
            _canceled.put(filename, true);
        }
        return result;
    }

    /**
     * Like the other send methods, posts to the main thread, so worker-thread callers never invoke
     * listeners directly.
     */
    private void sendProgressUpdateToListeners(final String filename, final int percent) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadServiceListener listener : _listeners) {
                    listener.onFileProgressUpdate(filename, percent);
                }
            }
        });
    }

    private void sendDownloadStartedToListeners(final String filename) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadServiceListener listener : _listeners) {
                    listener.onFileDownloadStarted(filename);
                }
            }
        });
    }

    private void sendDownloadCompleteToListeners(final String filename) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadServiceListener listener : _listeners) {
                    listener.onFileDownloadComplete(filename);
                }
            }
        });
    }

    private void sendDownloadCanceledToListeners(final String filename) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadServiceListener listener : _listeners) {
                    listener.onFileDownloadCanceled(filename);
                }
            }
        });
    }

    private void removeDownloadFromList(String filename) {
        _percents.remove(filename);
        _canceled.remove(filename);
    }
}
