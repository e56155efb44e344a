/*
 * Keeps a lasting record of episode downloads and hands the actual transfers to DownloadService.
 * Each record is a Download stored as JSON in a private SharedPreferences file, keyed by its
 * generated file name. The constructor loads these records into two maps, one keyed by file name
 * and one by media link, and newDownload and deleteDownload update both maps and the preferences
 * together. clean matches the download directory against the records: it deletes untracked files
 * that are not .tmp files, and when online it restarts records whose file is absent. The singleton
 * comes from getInstance, and close drops the Context until a later getInstance call supplies one
 * again.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {
    private final ConnectivityManager _connectivityManager;
    private final SharedPreferences _sharedPreferences;
    /**
     * Records keyed by file name, which is also the SharedPreferences key, so a name found on
     * disk, in the map and in the preferences all refer to the same entry.
     */
    private final HashMap<String, Download> _downloads;
    /**
     * Same records keyed by media link, so newDownload returns the existing record for an episode
     * instead of creating a second file for it.
     */
    private final HashMap<String, Download> _downloadsByLink;
    /**
     * Resolved lazily by getDownloadsDir and cached; stays null while the external files directory
     * cannot be obtained.
     */
    private File _downloadDirectory;
    /**
     * Not final because close sets it to null and getInstance can set it again; startDownload does
     * nothing while it is null.
     */
    private Context _context;

    /**
     * Timestamp with one-second resolution, appended to the link hash in new file names so two
     * downloads of the same link at different times get different names.
     */
    private static final SimpleDateFormat FILENAME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    private static final SimpleDateFormat EPISODE_DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);

    /**
     * Double-checked locking on the class object, with the volatile field below making the
     * constructed instance visible to other threads. Only the first caller's Context builds the
     * instance and its services. A later Context is stored only when close has cleared the
     * previous one.
     */
    public static DownloadManager getInstance(Context context) {
        if (__instance == null)
        {
            synchronized (DownloadManager.class)
            {
                if (__instance == null) {
                    __instance = new DownloadManager(context);
                }
            }
        } else if (__instance._context == null) {
            synchronized (DownloadManager.class) {
                if (__instance._context == null) {
                    __instance._context = context;
                }
            }
        }
        return __instance;
    }

    private static volatile DownloadManager __instance;

    /**
     * getDownloadsDir runs first so _downloadDirectory may already be set before clean needs it.
     * Each stored entry is parsed into a Download. Keys that fail to parse are collected and
     * removed after the loop, so the map returned by getAll is not modified while it is being
     * iterated.
     */
    private DownloadManager(Context context) {
        _context = context;
        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _sharedPreferences = context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
        getDownloadsDir();

        ArrayList<String> badEntries = new ArrayList<>();

        Map<String,?> all = _sharedPreferences.getAll();
        _downloads = new HashMap<>(all.size());
        _downloadsByLink = new HashMap<>(all.size());

        for (String key : all.keySet()) {
            // Every value in this preferences file is expected to be a String; only a
            // JSONException marks an entry as bad.
            String value = (String) all.get(key);
            try {
                Download download = new Download(new JSONObject(value));
                _downloads.put(key, download);
                // If two entries share a link, the one visited later replaces the earlier one in
                // this map, while both stay in _downloads.
                _downloadsByLink.put(download.downloadLink, download);
            } catch (JSONException e) {
                // Unreadable entry, removed below
                badEntries.add(key);
            }
        }

        // All removals go through one editor, and apply writes them to disk asynchronously.
        if (badEntries.size() > 0) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            for (String badEntry : badEntries) {
                editor.remove(badEntry);
            }
            editor.apply();
        }

        if (isStorageAvailable()) {
            clean();
        }
    }

    /**
     * && short-circuits, so the directory is only resolved when external storage reports mounted.
     */
    public boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && getDownloadsDir();
    }

    public boolean isNetworkConnected() {
        NetworkInfo activeNetwork = _connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * podcastId is stored as a String, so the feed id is converted to a String before comparing.
     * The sort uses Download.compareTo, which puts the newest episode first.
     */
    public List<Download> getDownloadsForPodcast(AudioRssFeed podcast) {
        String podcastId = String.valueOf(podcast.getId());
        List<Download> result = new ArrayList<>(_downloads.size());

        for (Download download : _downloads.values()) {
            if (podcastId.equals(download.podcastId)) {
                result.add(download);
            }
        }

        Collections.sort(result);

        return result;
    }

    /**
     * Returns null when the episode's media link has no record.
     */
    public Download getDownload(FeedItem episode) {
        return _downloadsByLink.get(episode.getMediaLink());
    }

    /**
     * For a link that already has a record, returns it without restarting the transfer. Otherwise
     * it builds a name from the link's hashCode and the current time, for example -12345_ followed
     * by the timestamp and .mp3; the hash can be negative. It returns null, leaving both maps and
     * the preferences untouched, when the directory is unavailable or the record cannot be turned
     * into JSON.
     */
    public Download newDownload(AudioRssFeed podcast, FeedItem episode, EventTrackerInterface eventTracker) {
        Download download = _downloadsByLink.get(episode.getMediaLink());

        if (download == null) {

            if (!getDownloadsDir()) {
                return null;
            }
            Date downloadDate = new Date();
            String fileName = episode.getMediaLink().hashCode() + "_" + FILENAME_FORMAT.format(downloadDate) + ".mp3";
            String filePath = _downloadDirectory.getPath() + File.separator + fileName;
            String episodeDate = episode.getDateString(EPISODE_DATE_FORMAT);

            download = new Download(fileName, filePath, String.valueOf(podcast.getId()),
                    episode, episode.getTitle(), episodeDate, downloadDate, episode.getMediaLink());

            String json = download.toJson();
            // Serializing before any map insert keeps the maps and the preferences in step when
            // toJson fails.
            if (json == null) {
                return null;
            }

            _downloads.put(fileName, download);
            _downloadsByLink.put(download.downloadLink, download);

            _sharedPreferences.edit().putString(fileName, json).apply();

            // The count already includes the new record. For example, four existing records plus
            // this one give 5, which logs "< 10". A count of 25 or more logs "> 25".
            if (eventTracker != null) {
                String numberOfDownloads;
                int count = _downloads.size();
                if (count < 5) {
                    numberOfDownloads = "< 5";
                } else if (count < 10) {
                    numberOfDownloads = "< 10";
                } else if (count < 25) {
                    numberOfDownloads = "< 25";
                } else {
                    numberOfDownloads = "> 25";
                }
                eventTracker.logEvent(EventTrackerInterface.EventType.DOWNLOAD_CLICK, numberOfDownloads);
            }

            // The record is saved before the service starts, so clean on a later launch can
            // restart a transfer that did not finish.
            startDownload(download);
        }

        return download;
    }

    /**
     * Looks up by file name and returns false for an unknown name. It removes the record from both
     * maps and the preferences, deletes the file without checking the result, and then sends a
     * local broadcast carrying the file name.
     */
    public boolean deleteDownload(String fileName) {
        Download download = _downloads.remove(fileName);
        if (download == null) {
            return false;
        }

        _downloadsByLink.remove(download.downloadLink);
        _sharedPreferences.edit().remove(fileName).apply();

        File deleteFile = new File(download.filePath);
        deleteFile.delete();

        LocalBroadcastManager.getInstance(_context).sendBroadcast(
                new Intent("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED")
                        .putExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME", fileName));

        return true;
    }

    /**
     * clean runs while _context is still set, because the transfers it restarts need the Context
     * to start the service.
     */
    public void close() {
        clean();
        _context = null;
    }

    /**
     * The service takes the link as the intent data and the full target path in the SaveAs extra.
     * It writes to that path plus ".tmp" and renames the file when done.
     */
    private void startDownload(Download download) {
        if (_context == null) return;
        Intent intent = new Intent(_context, DownloadService.class);
        intent.setData(Uri.parse(download.downloadLink));
        intent.putExtra("com.quavaren.wallaby.SaveAs", download.filePath);
        _context.startService(intent);
    }

    /**
     * Works on a copy of the record keys. Each directory file whose name matches a key is removed
     * from the copy. Files left unmatched are untracked, and keys left in the copy are records
     * with no finished file. A record whose transfer is still writing its .tmp file therefore also
     * has no matching file, so it is started again when online.
     */
    private void clean() {
        if (!getDownloadsDir()) {
            return;
        }

        ArrayList<String> downloads = new ArrayList<>(_downloads.keySet());
        ArrayList<File> extraFiles = new ArrayList<>();

        List<File> existingFiles = Arrays.asList(_downloadDirectory.listFiles());
        for (File existingFile : existingFiles) {
            String fileName = existingFile.getName();
            // List.remove returns true only when the name was one of the record keys.
            if (!downloads.remove(fileName)) {
                // The file isn't tracked in the preferences
                extraFiles.add(existingFile);
            }
        }

        for (File deleteFile : extraFiles) {
            // Ignore temporary files, that might still be downloading
            if (!deleteFile.getName().endsWith(".tmp")) {
                // Delete any file in the download directory that's not tracked in the preferences
                deleteFile.delete();
            }
        }

        if (isNetworkConnected()) {
            for (String fileName : downloads) {
                // Finish downloading any file that is not in the download directory
                Download download = _downloads.get(fileName);
                // Skips keys that have no entry in _downloads.
                if (download != null) {
                    startDownload(download);
                }
            }
        }
    }

    /**
     * Returns false when getExternalFilesDir gives null, for example when external storage is
     * unavailable. The mkdirs result is ignored. Once the directory is cached, this returns true
     * without checking again.
     */
    private boolean getDownloadsDir() {
        if (_downloadDirectory == null) {
            _downloadDirectory = _context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
            if (_downloadDirectory == null) {
                return false;
            }
            _downloadDirectory.mkdirs();
        }
        return true;
    }

    /**
     * One download record, convertible to JSON for the preferences and to a Parcel for passing
     * between components. Its ordering is used by getDownloadsForPodcast.
     */
    public static class Download implements Parcelable, Comparable<Download> {
        /**
         * Neither toJson nor writeToParcel includes this field, so it resets to -1 after reloading
         * or unparceling.
         */
        public int percent = -1;
        public final String fileName;
        public final String filePath;
        public final String podcastId;
        public final FeedItem episode;
        public final String episodeName;
        public final String episodeDate;
        public final Date downloadDate;
        public final String downloadLink;

        public Download(String fileName, String filePath, String podcastId,
                        FeedItem episode, String episodeName, String episodeDate,
                        Date downloadDate, String downloadLink) {
            this.fileName = fileName;
            this.filePath = filePath;
            this.podcastId = podcastId;
            this.episode = episode;
            this.episodeName = episodeName;
            this.episodeDate = episodeDate;
            this.downloadDate = downloadDate;
            this.downloadLink = downloadLink;
        }

        public static final Creator<Download> CREATOR = new Creator<Download>() {
            @Override
            public Download createFromParcel(Parcel source) {
                return new Download(source);
            }

            @Override
            public Download[] newArray(int size) {
                return new Download[size];
            }
        };

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one method
         * requires the same change in the other.
         */
        private Download(Parcel in) {
            fileName = in.readString();
            filePath = in.readString();
            podcastId = in.readString();
            episode = in.readParcelable(FeedItem.class.getClassLoader());
            episodeName = in.readString();
            episodeDate = in.readString();
            downloadDate = new Date(in.readLong());
            downloadLink = in.readString();
        }

        /**
         * Reads the same keys toJson writes. A missing key or a wrong type throws JSONException,
         * which the DownloadManager constructor handles by discarding the stored entry.
         */
        public Download(JSONObject jsonObject) throws JSONException {
            fileName = jsonObject.getString("fn");
            filePath = jsonObject.getString("fp");
            podcastId = jsonObject.getString("id");
            episode = new FeedItem(jsonObject.getJSONObject("ep"));
            episodeName = jsonObject.getString("en");
            episodeDate = jsonObject.getString("ed");
            downloadDate = new Date(jsonObject.getLong("dd"));
            downloadLink = jsonObject.getString("dl");
        }

        /**
         * Orders by episode date descending, then by download date descending, then by episode
         * name ascending. For two episodes with the same date, the one downloaded later comes
         * first.
         */
        @Override
        public int compareTo(Download anotherDownload) {
            // Note reverse date order
            int retval = anotherDownload.episode.getDate().compareTo(episode.getDate());
            if (retval == 0) {
                retval = anotherDownload.downloadDate.compareTo(downloadDate);
            }
            // Only this record's name is checked for null before comparing names.
            if (retval == 0 && episodeName != null) {
                retval = episodeName.compareTo(anotherDownload.episodeName);
            }
            return retval;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(fileName);
            out.writeString(filePath);
            out.writeString(podcastId);
            out.writeParcelable(episode, flags);
            out.writeString(episodeName);
            out.writeString(episodeDate);
            out.writeLong(downloadDate.getTime());
            out.writeString(downloadLink);
        }

        /**
         * Returns null instead of throwing when a put fails; newDownload then drops the record.
         */
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("fn", fileName);
                jsonObject.put("fp", filePath);
                jsonObject.put("id", podcastId);
                jsonObject.put("ep", episode.toJson());
                jsonObject.put("en", episodeName);
                jsonObject.put("ed", episodeDate);
                jsonObject.put("dd", downloadDate.getTime());
                jsonObject.put("dl", downloadLink);
            } catch (JSONException e) {
                return null;
            }
            return jsonObject.toString();
        }
    }
}
