/*
 * Exposes a wrapped ad controller to another component over local broadcasts. Command intents that
 * reach onReceive are applied to the delegate and answered with a "returnAcknowledge" intent,
 * which carries the action name and any queried value. Play events from the delegate go to an
 * optional in-process listener and also out as "sendAction" broadcasts. Every broadcast uses
 * sendBroadcastSync, so registered receivers run before the call returns, and a caller on the same
 * thread can read a reply right after sending a query.
 */
package vallelin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Advertisement;

/**
 * Ad controller that listens for incoming actions and transmits events to a listening receiver,
 * if any.
 */
class AdBroadcastSender extends BroadcastReceiver implements PlayListener, XappAdController {
    final LocalBroadcastManager broadcastManager;
    boolean started;
    private PlayListener playListener;
    private final XappAdController delegate;

    /**
     * Instantiates a new broadcast sender that wraps the supplied controller.
     *
     * @param context the context.
     * @param controller the controller.
     */
    public AdBroadcastSender(Context context, XappAdController controller) {
        this.delegate = controller;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        // Registering itself as the delegate's listener is what routes the delegate's play events
        // through onStart, onPause, onStop and onFinish here, and from there to the broadcasts.
        this.delegate.setPlayListener(this);
    }

    /**
     * Posts an action to the local receiver, if any.
     *
     * @param action the action to invoke.
     * @param data the data to accompany the action.
     */
    final void sendAction(String action, Bundle data) {
        // Every event shares the fixed "sendAction" intent action, with the event name under the
        // "action" extra and the event data beside it.
        Intent sendAction = new Intent("sendAction");
        sendAction.putExtras(data);
        sendAction.putExtra("action", action);
        broadcastManager.sendBroadcastSync(sendAction);
    }

    @Override public Advertisement currentAd() { return delegate.currentAd(); }

    @Override public boolean isLoaded() { return delegate.isLoaded(); }

    @Override public boolean isPlaying() { return delegate.isPlaying(); }

    @Override public void onFinish(Advertisement ad, AdResult result) {
        if (playListener != null) playListener.onFinish(ad, result);
        Bundle bundle = new Bundle(1);
        // putParcelable needs a Parcelable, so the ad is cast to Advertisement2, and any other
        // Advertisement implementation throws ClassCastException here. The in-process listener
        // hears the event before the broadcast goes out.
        bundle.putParcelable("onFinish", (Advertisement2) ad);
        bundle.putParcelable("result", result);
        sendAction("onFinish", bundle);
    }

    @Override public void onPause(Advertisement ad) {
        if (playListener != null) playListener.onPause(ad);
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("onPause", (Advertisement2) ad);
        sendAction("onPause", bundle);
    }

    @Override public void onReceive(Context context, Intent intent) {
        String action =  intent.getAction();
        Bundle data = null;
        // A switch on a String throws NullPointerException when the intent has no action.
        // Unrecognised actions fall through with no data but are still acknowledged below.
        switch (action) {
            case "start": {
                start();
                break;
            }
            case "stop": {
                stop();
                break;
            }
            case "pause": {
                pause();
                break;
            }
            case "volume": {
                // A missing extra yields -1, so absent or negative volumes are ignored, though the
                // acknowledgement is still sent.
                int volume = intent.getIntExtra("volume", -1);
                if (volume >= 0) {
                    setVolume(volume);
                }
                break;
            }
            case "release": {
                release();
                break;
            }
            case "isReceiving": {
                // Answering true on every call lets a requester confirm that this sender is
                // receiving.
                data = new Bundle(1);
                data.putBoolean("returnReceiving", true);
                break;
            }
            case "isPlaying": {
                data = new Bundle(1);
                data.putBoolean("returnPlaying", isPlaying());
                break;
            }
            case "isLoaded": {
                data = new Bundle(1);
                data.putBoolean("returnLoaded", isLoaded());
                break;
            }
            case "getAd": {
                data = new Bundle(1);
                data.putParcelable("returnAd", (Advertisement2) currentAd());
                break;
            }
        }
        // Every received intent gets an acknowledgement that echoes its action, so the requester
        // can tell which query a reply answers.
        Intent returnAcknowledge = new Intent("returnAcknowledge");
        if (data != null) returnAcknowledge.putExtras(data);
        returnAcknowledge.putExtra("action", action);
        broadcastManager.sendBroadcastSync(returnAcknowledge);
    }

    @Override public void onStart(Advertisement ad) {
        if (playListener != null) playListener.onStart(ad);
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("onStart", (Advertisement2) ad);
        sendAction("onStart", bundle);
    }

    @Override public void onStop(Advertisement ad) {
        if (playListener != null) playListener.onStop(ad);
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("onStop", (Advertisement2) ad);
        sendAction("onStop", bundle);
    }

    @Override public void pause() { delegate.pause(); }

    @Override public void release() { delegate.release(); }

    /**
     * Only the in-process listener is replaced; broadcasts are sent whether or not one is set.
     */
    @Override public void setPlayListener(PlayListener listener) {
        this.playListener = listener;
    }

    @Override public void setVolume(int percentage) { delegate.setVolume(percentage); }

    @Override public void start() { delegate.start(); }

    @Override public void stop() { delegate.stop(); }
}
