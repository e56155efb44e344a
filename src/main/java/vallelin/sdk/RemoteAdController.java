/*
 * Acts as the client side of a broadcast protocol. Commands and queries become local broadcasts
 * whose action names the command, and replies come back as "returnAcknowledge" intents that update
 * cached fields. Play events arrive as "sendAction" intents and are forwarded to the play
 * listener. Query getters send a request and then return the cached field, relying on the reply
 * arriving during the synchronous send. register must run before anything can be received. A start
 * issued before the sender is known to be receiving is held and sent once a receiving answer
 * arrives.
 */
package vallelin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Advertisement;
import vallelin.sdk.util.Logger2;

/**
 * Ad controller that forwards commands to a sender through local broadcasts and relays its play
 * events.
 */
final class RemoteAdController extends BroadcastReceiver implements PlayListener, XappAdController {
    /**
     * The handler is bound to the main looper and shared by all instances, so every broadcast from
     * sendIntent is dispatched on the main thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private final LocalBroadcastManager broadcastManager;

    private boolean pendingStart;
    private boolean registered;
    private boolean receiving;
    private boolean loaded;
    private boolean playing;

    private PlayListener playListener;
    private Advertisement2 currentAdValue;

    /**
     * Instantiates a RemoteAdController that talks to a sender through local broadcasts.
     *
     * @param context the application context.
     */
    public RemoteAdController(Context context) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    private void sendIntent(final Intent intent) {
        Looper looper = Looper.myLooper();
        // This is true on any thread other than the main one, including threads with no looper.
        boolean defaultLooper = looper == null || looper != Looper.getMainLooper();
        if (defaultLooper) {
            final CountDownLatch latch = new CountDownLatch(1);
            // Posting to the main thread and blocking on the latch makes the send look synchronous
            // to the caller, so the cached reply is normally in place when sendIntent returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    broadcastManager.sendBroadcastSync(intent);
                    latch.countDown();
                }
            });
            try {
                // The wait is capped at 500 ms and its outcome is ignored; on timeout the caller
                // carries on and reads whatever value was cached before. An interrupt is logged
                // and not rethrown.
                latch.await(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Logger2.logError("Xapp", "Broadcast Receive ended early waiting for a reply from the sender.");
            }
        } else {
            // On the main thread the send runs inline, because posting and then waiting would
            // block the very looper that has to run the post.
            broadcastManager.sendBroadcastSync(intent);
        }
    }

    /**
     * Registers this controller with the local BroadcastManager and asks whether the sender is
     * receiving.
     */
    public final synchronized void register() {
        // The flag prevents a second registration on repeat calls, but each call still asks again
        // whether the sender is receiving.
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("sendAction");
            filter.addAction("returnAcknowledge");
            broadcastManager.registerReceiver(this, filter);
            registered = true;
        }
        Intent info = new Intent("isReceiving");
        sendIntent(info);
    }

    /**
     * Unregisters this receiver from the local BroadcastManager so that messages are no longer
     * posted.
     */
    public final synchronized void unregister() {
        if (registered) {
            // Cached answers are reset even when the receiver was not registered, so getters
            // report nothing loaded until a fresh reply arrives.
            broadcastManager.unregisterReceiver(this);
        }
        this.loaded = false;
        this.playing = false;
        this.currentAdValue = null;
        this.receiving = false;
        this.registered = false;
    }

    @Override public final Advertisement currentAd() {
        // The acknowledgement sets currentAdValue while sendIntent runs, so the field is read only
        // after it returns.
        Intent getAd = new Intent("getAd");
        sendIntent(getAd);
        return currentAdValue;
    }

    @Override public final boolean isLoaded() {
        Intent isLoaded = new Intent("isLoaded");
        sendIntent(isLoaded);
        return loaded;
    }

    @Override public final boolean isPlaying() {
        Intent isPlaying = new Intent("isPlaying");
        sendIntent(isPlaying);
        return playing;
    }

    @Override public final void onFinish(Advertisement ad, AdResult result) {
        // The listener hears the finish before the controller unregisters and clears its cached
        // ad.
        if (playListener != null) playListener.onFinish(ad, result);
        // Disconnect from receiving broadcasts.
        unregister();
    }

    @Override public final void onPause(Advertisement ad) {
        if (playListener != null) playListener.onPause(ad);
    }

    @Override public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both the outer and inner switches throw NullPointerException for a null action or
        // command extra; unknown values are ignored.
        switch (action) {
            case "sendAction": { // An event forwarded from the sender.
                String command = intent.getStringExtra("action");
                switch (command) {
                    case "onPause":
                        onPause((Advertisement2) intent.getParcelableExtra("onPause"));
                        break;
                    case "onStart":
                        onStart((Advertisement2) intent.getParcelableExtra("onStart"));
                        break;
                    case "onStop":
                        onStop((Advertisement2) intent.getParcelableExtra("onStop"));
                        break;
                    case "onFinish":
                        onFinish((Advertisement2) intent.getParcelableExtra("onFinish"),
                                 (AdResult) intent.getParcelableExtra("result"));
                        break;
                    case "isReceiving":
                        // The extra defaults to true, so an isReceiving message without it counts
                        // as receiving. A true value sends any start that was queued earlier.
                        receiving = intent.getBooleanExtra("isReceiving", true);
                        // Send the pending start now that the sender is receiving.
                        if (receiving && this.pendingStart) this.start();
                        break;
                }
                break;
            }
            case "returnAcknowledge": { // The sender's reply to a request sent from here.
                String command = intent.getStringExtra("action");
                switch (command) {
                    case "getAd":
                        // getParcelableExtra returns null when the reply carries no ad, which
                        // clears the cached ad.
                        currentAdValue = intent.getParcelableExtra("returnAd");
                        break;
                    case "isLoaded":
                        loaded = intent.getBooleanExtra("returnLoaded", false);
                        break;
                    case "isPlaying":
                        playing = intent.getBooleanExtra("returnPlaying", false);
                        break;
                    case "isReceiving":
                        // Handled the same way as on the event path, for when the receiving answer
                        // comes back as an acknowledgement.
                        receiving = intent.getBooleanExtra("isReceiving", true);
                        // Send the pending start now that the sender is receiving.
                        if (receiving && this.pendingStart) this.start();
                        break;
                }
            }
        }
    }

    @Override public final void onStart(Advertisement ad) {
        if (playListener != null) playListener.onStart(ad);
    }

    @Override public final void onStop(Advertisement ad) {
        if (playListener != null) playListener.onStop(ad);
    }

    @Override public final void pause() {
        Intent pause = new Intent("pause");
        // Pause, stop and release all cancel a queued start, so a later receiving answer cannot
        // send it.
        pendingStart = false;
        sendIntent(pause);
    }

    @Override public final void release() {
        pendingStart = false;
        Intent release = new Intent("release");
        // The controller unregisters only when the sender is known to be receiving; otherwise it
        // stays registered and can still take replies.
        sendIntent(release);
        // Disconnect from receiving broadcasts if the sender is receiving.
        if (this.receiving)unregister();
    }

    @Override public final void setPlayListener(PlayListener listener) {
        this.playListener = listener;
    }

    @Override public final void setVolume(int percentage) {
        Intent setVolume = new Intent("volume");
        setVolume.putExtra("volume", percentage);
        sendIntent(setVolume);
    }

    @Override public final void start() {
        // Until the sender is marked as receiving, start is only remembered; the flag is cleared
        // once a start is actually sent.
        if (receiving) {
            pendingStart = false;
            Intent start = new Intent("start");
            sendIntent(start);
        } else {
            pendingStart = true;
        }
    }

    @Override public final void stop() {
        pendingStart = false;
        Intent stop = new Intent("stop");
        sendIntent(stop);
    }
}
