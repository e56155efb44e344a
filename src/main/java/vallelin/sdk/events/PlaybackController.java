package vallelin.sdk.events;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import vallelin.sdk.util.Logger2;

/**
 * Controls a MediaPlayer and does not let it enter an invalid state.
 * -Client should call addListener() if receiving state updates is desired.
 * -Client should call removeListener() on a listener when it should no longer
 * be notified.
 * -Client should call release() when the controller is no longer needed.
 */
public final class PlaybackController {

    final MediaPlayer2 player;
    private final PlayerCallbacks callbacks;
    final SchedulerHolder scheduler;

    /**
     * Media player states. After release has been called the controller is
     * poisoned and blocks playback.
     */
    private static final int STATE_POISONED = 64;
    private static final int STATE_UNINITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 4;
    private static final int STATE_PAUSED = 16;
    private static final int STATE_STOPPED = 32;
    private static final int STATE_STARTED = 8;
    private static final int STATE_ERROR = 128;

    /**
     * Starts as STATE_UNINITIALIZED.
     */
    int state = 1;
    BroadcastListener listener;
    String url;
    private static final long WATCHDOG_DELAY_SECONDS = 5;
    private static final long PROGRESS_INTERVAL_MILLIS = 200;
    private static final long PROGRESS_DELAY_MILLIS = 100;

    /**
     * Default constructor.
     */
    public PlaybackController() {
        this(new MediaPlayerAdapter());
    }

    /**
     * Constructor that allows you to override the default MediaPlayer
     * implementation.
     *
     * @param mediaPlayer
     */
    private PlaybackController(MediaPlayer2 mediaPlayer) {
        player = mediaPlayer;
        scheduler = new SchedulerHolder();
        callbacks = new PlayerCallbacks();
        player.setOnPreparedListener(callbacks);
        player.setOnCompletionListener(callbacks);
        player.setOnErrorListener(callbacks);
    }

    public final void release() {
        synchronized (this) {
            // Poisoning first makes later setDataSource calls report an error and not touch the
            // destroyed player.
            state = STATE_POISONED;
            scheduler.stopAll();
            player.destroy();
        }
    }

    /**
     * Override the default volume for the player. Ignored in the error state.
     *
     * @param percent Value between 0 and 100 inclusive.
     */
    public final void setVolume(int percent) {
        if (state != STATE_ERROR) {
            // Clamped to 0..100, then scaled; for example 150 becomes 1.0 and 50 becomes 0.5.
            percent = percent < 0 ? 0 : (percent > 100 ? 100 : percent);
            final float volume = percent / 100f;
            player.setVolume(volume, volume);
        }
    }

    /**
     * Specify the data source. If the player has a previous state it will be released.
     */
    public final void setSource(Uri location) {
        setDataSource(location != null ? location.toString() : null);
    }

    /**
     * Set the data source for the media player. This can occur in any state except poisoned.
     * If the media player is playing it will be stopped and the new source set.
     *
     * @param path Path or URL to the file. A null value clears the source.
     */
    public final void setDataSource(final String path) {
        synchronized (this) {
            //If the player is poisoned ignore this call.
            if (state == STATE_POISONED) {
                // A poisoned controller reports an error for each new source.
                notifyError(path);
            } else {
                //Stop the watchdog
                scheduler.stopWatchdog();

                //Reset the player.
                player.reset();

                //If the player was playing, inform the listener that we completed.
                boolean isPlaying = state == STATE_STARTED;
                if (isPlaying && listener != null) {
                    // Listeners get a completion for the track that was cut off.
                    listener.onComplete(url);
                }

                //If the new data source is not null, attempt to set it.
                if (path != null) {
                    try {
                        player.setDataSource(path);
                        url = path;
                        // Play calls in this state are deferred through playPending until
                        // onPrepared.
                        state = STATE_PREPARING;
                        // The player reports through the PreparedListener when ready.
                        player.prepareAsync();

                        //Start watchdog!
                        if (scheduler.watchdogFuture != null) {
                            scheduler.watchdogFuture.cancel(true);
                            scheduler.watchdogFuture = null;
                        }

                        // If onPrepared does not arrive within 5 seconds, the watchdog resets the
                        // player and reports an error, every 5 seconds until stopped.
                        PrepareWatchdog watchdog = new PrepareWatchdog(player, callbacks);
                        scheduler.watchdogFuture = scheduler.getExecutor().scheduleAtFixedRate(watchdog,
                                WATCHDOG_DELAY_SECONDS, WATCHDOG_DELAY_SECONDS, TimeUnit.SECONDS);
                        // Return skips the failure handling below.
                        return;
                    } catch (IOException ex) {
                    } catch (IllegalArgumentException ex) {
                    } catch (SecurityException ex) {
                    } catch (IllegalStateException ex) {
                    }

                    //Setting the data source failed.
                    notifyError(path);
                    // After a failed set, the player is reset and the state set to uninitialized,
                    // so play reports an error.
                    player.reset();
                    state = STATE_UNINITIALIZED;
                } else {
                    // A null path leaves the player uninitialized; with url null, play reports an
                    // error.
                    url = null;
                    state = STATE_UNINITIALIZED;
                }
            }
        }
    }

    /**
     * Add a listener to be notified when playback occurs.
     */
    public final void addListener(PlaybackListener listener) {
        if (this.listener == null) {
            // Created on first use and dropped when the last listener is removed.
            this.listener = new BroadcastListener();
        }

        this.listener.listeners.add(listener);
    }

    /**
     * Notify the listener that an error occurred.
     */
    final void notifyError(String path) {
        if (listener != null) {
            // Listeners always get a non-null url on error.
            listener.onError(path == null ? "No path" : path);
        }
    }

    /**
     * Remove a listener for playback.
     */
    public final void removeListener(PlaybackListener listener) {
        if (this.listener != null) {
            this.listener.listeners.remove(listener);
            // Dropping the broadcaster keeps notify calls from doing work with no listeners.
            if (this.listener.listeners.size() == 0) {
                this.listener = null;
            }
        }
    }

    /**
     * @return A boolean to determine if the music is playing or not.
     */
    public final boolean isPlaying() {
        synchronized (this) {
            return state == STATE_STARTED;
        }
    }

    /**
     * Get the current position of the song.
     *
     * @return The position of the MediaPlayer if available, otherwise -1.
     */
    public final int getPosition() {
        synchronized (this) {
            int position;
            if (state == STATE_UNINITIALIZED ||
                    state == STATE_PREPARING ||
                    state == STATE_ERROR) {
                position = -1;
            } else {
                position = player.getPosition();
            }

            return position;
        }
    }

    /**
     * Play the file that's currently set to the media player. If the player has not been prepared
     * then we will wait till the player is ready then start playback.
     *
     * @return A boolean indicating if playback started or is pending.
     */
    public final boolean play() {
        boolean didPlay;
        synchronized (this) {
            // Play needs a source and a state that can move to started.
            if (url == null || state == STATE_UNINITIALIZED || state == STATE_STOPPED || state == STATE_ERROR) {
                notifyError(url);
                didPlay = false;
            } else {
                if (state == STATE_PAUSED || state == STATE_PREPARED) {
                    //Setup the player and start playback.
                    state = STATE_STARTED;
                    player.start();
                    scheduler.startProgress(player, url, listener);
                    if (listener != null) {
                        listener.onStart(url);
                    }
                } else {
                    // While preparing, playback is deferred to onPrepared.
                    callbacks.playPending = true;
                }

                // True also when playback is only pending.
                didPlay = true;
            }
        }

        return didPlay;
    }

    /**
     * Pause the playback if the player is in the started state.
     *
     * @return A boolean indicating if the player was paused.
     */
    public final boolean pause() {
        boolean didPause;
        synchronized (this) {
            if (state == STATE_UNINITIALIZED || state == STATE_PREPARED || state == STATE_STOPPED || state == STATE_ERROR
                    || state == STATE_POISONED) {
                notifyError(url);
                didPause = false;
            } else {
                if (state == STATE_PREPARING) {
                    // While preparing, pausing cancels the pending play.
                    callbacks.playPending = false;
                } else {
                    player.pause();
                    scheduler.stopProgress();
                    state = STATE_PAUSED;
                }
                didPause = true;
            }
        }

        return didPause;
    }

    /**
     * Stop playback if the player is in the correct state.
     *
     * @return A boolean indicating if the stop was accepted.
     */
    public final boolean stop() {
        boolean didStop;
        boolean wasPlaying;

        synchronized (this) {
            if (state == STATE_UNINITIALIZED || state == STATE_ERROR || state == STATE_POISONED) {
                notifyError(url);
                didStop = false;
                wasPlaying = false;
            } else {
                // Read under the lock; the completion is sent after the lock is released.
                wasPlaying = state == STATE_STARTED;
                if (state == STATE_PREPARING) {
                    callbacks.playPending = false;
                } else {
                    scheduler.stopAll();
                    player.stop();
                    state = STATE_STOPPED;
                }

                didStop = true;
            }
        }

        // Listeners are called outside the lock.
        if (listener != null && wasPlaying) {
            listener.onComplete(url);
        }

        return didStop;
    }

    /**
     * Release the player when this controller is collected.
     */
    @Override
    public final void finalize() throws Throwable {
        super.finalize();
        // Releasing twice is harmless here; it only sets the state and stops tasks again.
        release();
    }

    /**
     * Listener for events on audio playback.
     */
    public interface PlaybackListener {
        void onStart(String url);

        void onProgress(String url, int msecs);

        void onComplete(String url);

        void onError(String url);
    }

    /**
     * Receives the media player callbacks and updates the controller state.
     */
    private final class PlayerCallbacks implements MediaPlayer2.CompletionListener,
            MediaPlayer2.ErrorListener, MediaPlayer2.PreparedListener {
        /**
         * Set by play during preparation and cleared by pause or stop.
         */
        boolean playPending = false;

        @Override
        public final void onCompletion() {
            synchronized (PlaybackController.this) {
                scheduler.stopAll();
                state = STATE_STOPPED;
            }

            if (listener != null) {
                listener.onComplete(url);
            }
        }

        @Override
        public final boolean onError() {
            synchronized (PlaybackController.this) {
                scheduler.stopAll();
                state = STATE_ERROR;
            }

            notifyError(url);
            // True tells the player the error was handled.
            return true;
        }

        @Override
        public final void onPrepared() {
            synchronized (PlaybackController.this) {
                //Stop the watchdog.
                scheduler.stopWatchdog();
                // Prepared first, then moved to started if a play is pending.
                state = STATE_PREPARED;

                //Play if requested while preparing.
                boolean autoStart = playPending;
                playPending = false;
                if (autoStart) {
                    state = STATE_STARTED;
                    player.start();
                    scheduler.startProgress(player, url, listener);
                    if (listener != null) {
                        listener.onStart(url);
                    }
                }
            }
        }
    }

    /**
     * Provide a schedulable watchdog function. If the player is in the prepared
     * state cancel the watchdog. If the player is not in the prepared state for WATCHDOG_DELAY_SECONDS,
     * place the player in the error state.
     */
    private static final class PrepareWatchdog implements Runnable {
        private final MediaPlayer2 player;
        private final PlayerCallbacks callbacks;

        public PrepareWatchdog(MediaPlayer2 player, PlayerCallbacks callbacks) {
            this.player = player;
            this.callbacks = callbacks;
        }

        @Override
        public final void run() {
            // Reset the player and report an error
            try {
                player.reset();
                // Runs on the scheduler thread, not the caller's thread.
                callbacks.onError();
            } catch (Exception exception) {
                Logger2.logError("TEST", "WATCHDOG EXCEPTION THROWN?!?!?!", exception);
            }
        }
    }

    /**
     * Reports the progress of the media file while it is playing.
     */
    private static final class ProgressReporter implements Runnable {
        private final MediaPlayer2 player;
        private final PlaybackListener listener;
        private final String url;

        public ProgressReporter(MediaPlayer2 player, String url, PlaybackListener listener) {
            this.player = player;
            this.url = url;
            this.listener = listener;
        }

        @Override
        public final void run() {
            if (listener != null) {
                try {
                    int position = 0;
                    if (player.isPlaying()) {
                        // Reports the current position; 0 while not playing.
                        position = player.getPosition();
                    }

                    listener.onProgress(url, position);
                } catch (Exception exception) {
                    Logger2.logError("TEST", "EXCEPTION THROWN!?!??!?!?!", exception);
                }
            }
        }
    }

    /**
     * Broadcast arguments passed to a single listener to all listeners in the listener list.
     */
    private static final class BroadcastListener implements PlaybackListener {
        final ArrayList<PlaybackListener> listeners = new ArrayList<>(5);

        @Override
        public final void onStart(String url) {
            // Iterating a copy lets listeners add or remove listeners during the callback.
            final ArrayList<PlaybackListener> tmpList = (ArrayList<PlaybackListener>) listeners.clone();
            final int size = tmpList.size();

            for (int i = 0; i < size; i++) {
                tmpList.get(i).onStart(url);
            }
        }

        @Override
        public final void onProgress(String url, int progress) {
            final ArrayList<PlaybackListener> tmpList = (ArrayList<PlaybackListener>) listeners.clone();
            final int size = tmpList.size();

            for (int i = 0; i < size; i++) {
                tmpList.get(i).onProgress(url, progress);
            }
        }

        @Override
        public final void onComplete(String url) {
            final ArrayList<PlaybackListener> tmpList = (ArrayList<PlaybackListener>) listeners.clone();
            final int size = tmpList.size();

            for (int i = 0; i < size; i++) {
                tmpList.get(i).onComplete(url);
            }
        }

        @Override
        public final void onError(String url) {
            final ArrayList<PlaybackListener> tmpList = (ArrayList<PlaybackListener>) listeners.clone();
            final int size = tmpList.size();

            for (int i = 0; i < size; i++) {
                tmpList.get(i).onError(url);
            }
        }
    }

    /**
     * Holds a single ScheduledExecutorService and the ScheduledFutures of the
     * watchdog and the progress reporter.
     */
    private static final class SchedulerHolder {
        private ScheduledExecutorService executor;
        ScheduledFuture<?> watchdogFuture;
        private ScheduledFuture<?> progressFuture;

        /**
         * Lazily instantiates the executor.
         *
         * @return A ScheduledExecutorService currently in use by this SchedulerHolder.
         */
        final ScheduledExecutorService getExecutor() {
            if (executor == null || executor.isShutdown()) {
                // A new single-thread executor is made after shutdown, so scheduling still works
                // after stopAll.
                executor = new ScheduledThreadPoolExecutor(1);
            }

            return executor;
        }

        /**
         * Called when media player starts playing to start tracking its progress.
         */
        public final void startProgress(MediaPlayer2 player, String url, PlaybackListener listener) {
            //Set the new progress reporter
            if (progressFuture != null) {
                // Only one progress task runs at a time.
                progressFuture.cancel(true);
                progressFuture = null;
            }

            final ProgressReporter reporter = new ProgressReporter(player, url, listener);
            // First report after 100 ms, then every 200 ms.
            progressFuture = getExecutor().scheduleAtFixedRate(reporter, PROGRESS_DELAY_MILLIS,
                    PROGRESS_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        }

        /**
         * Stops reporting progress.
         * This function should be called when the player is paused, finished or released
         */
        public final void stopProgress() {
            //Stop reporting progress.
            if (progressFuture != null) {
                progressFuture.cancel(true);
                progressFuture = null;
            }

            // Free resources if no longer scheduling.
            if (watchdogFuture == null && executor != null) {
                // Shut down only when no watchdog is pending; getExecutor makes a new one later.
                executor.shutdown();
            }
        }

        /**
         * Stops the watchdog.  This function should be called when the player is prepared or errored.
         */
        public final void stopWatchdog() {
            //Stop the watchdog
            if (watchdogFuture != null) {
                watchdogFuture.cancel(true);
                watchdogFuture = null;
            }

            // Free resources if no longer scheduling.
            if (progressFuture == null && executor != null) {
                // Shut down only when no progress task is scheduled.
                executor.shutdown();
            }
        }

        /**
         * Stops all tasks. This function should be called when the player is released or stopped.
         */
        public final void stopAll() {
            stopProgress();
            stopWatchdog();
        }
    }
}
