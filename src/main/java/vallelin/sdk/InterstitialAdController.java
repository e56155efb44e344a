/*
 * Plays an ad in XappInterstitialActivity and forwards playback controls and the listener to a
 * RemoteAdController. It is also the load callback: start before the ad arrives only sets
 * startRequested, and onSuccess then launches. Two constructors launch with startActivityForResult
 * on an activity and a request code; the other two use startActivity on any context.
 */
package vallelin.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import vallelin.sdk.model.AdTracker;
import vallelin.sdk.model.Advertisement;

final class InterstitialAdController implements XappAdController, ResultCallback2<Advertisement2> {
    private AdManager adManager;
    private Advertisement2 currentAd;
    private RemoteAdController player;
    private Context context;
    /**
     * True only for the two Activity constructors, which also set requestCode.
     */
    private boolean launchInActivity;
    private int requestCode;
    /**
     * startRequested remembers a start made before the ad loaded; launched keeps a later start
     * from opening the activity a second time.
     */
    private boolean startRequested, launched;
    private PlayListener listener;

    InterstitialAdController(AdManager adManager, Context context) {
        this.player = new RemoteAdController(context);
        this.adManager = adManager;
        this.context = context;
        startRequested = launched = false;
        launchInActivity = false;
    }

    InterstitialAdController(AdManager adManager, Context context, Advertisement2 currentAd) {
        this.player = new RemoteAdController(context);
        this.adManager = adManager;
        this.context = context;
        this.currentAd = currentAd;
        startRequested = launched = false;
        launchInActivity = false;
    }

    InterstitialAdController(AdManager adManager, Activity activity, int requestCode) {
        this.player = new RemoteAdController(activity);
        this.adManager = adManager;
        this.context = activity;
        startRequested = launched = false;
        this.requestCode = requestCode;
        launchInActivity = true;
    }

    InterstitialAdController(AdManager adManager, Activity activity, int requestCode, Advertisement2 currentAd) {
        this.player = new RemoteAdController(activity);
        this.adManager = adManager;
        this.context = activity;
        this.currentAd = currentAd;
        startRequested = launched = false;
        this.requestCode = requestCode;
        launchInActivity = true;
    }

    /** Fire an interstitial.*/
    private void launchInterstitial() {
        // Registers the player before the activity starts.
        player.register();
        if (launchInActivity) {
            Activity activity = (Activity) context;
            Intent intent = new Intent(activity, XappInterstitialActivity.class);
            intent.putExtra("currentAd", currentAd);
            activity.startActivityForResult(intent, requestCode);
        } else {
            Intent intent = new Intent(context, XappInterstitialActivity.class);
            intent.putExtra("currentAd", currentAd);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    public final boolean isLoaded() {
        return currentAd != null;
    }

    @Override
    public final Advertisement currentAd() {
        return currentAd;
    }

    @Override
    public final void setPlayListener(PlayListener listener) {
        // Also kept here so onError can report to the same listener.
        player.setPlayListener(listener);
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Advertisement2 advertisement) {
        currentAd = advertisement;
        // Launches only if start came first; otherwise the next start call launches.
        if (startRequested) {
            launched = true;
            launchInterstitial();
        }
    }

    @Override
    public final void onError(Throwable throwable) {
        // Releases the player and reports a finish with a null ad and a cancellation result that
        // carries the error message. Nothing is reported when no listener is set.
        player.release();
        if (listener != null) {
            AdTracker ap = AdTracker.forAdvertisement(null);
            ap.setCancellation("Download error", "An error was thrown downloading the ad\n"+throwable.getMessage());
            listener.onFinish(null, ap.toResult());
            AdTracker.release(null);
        }
    }

    @Override
    public final void start() {
        // Three cases: with no ad yet, start is remembered; if loaded and launched, it goes to the
        // player; if loaded and not launched, the activity opens.
        if (currentAd == null) {
            startRequested = true;
        } else {
            if (launched) {
                // already launched, so forward it to the player.
                player.start();
            } else {
                launched = true;
                launchInterstitial();
            }
        }
    }

    @Override
    public final void stop() {
        // Clearing the request stops a load that completes later from launching the activity.
        startRequested = false;
        player.stop();
    }

    @Override
    public final void pause() {
        player.pause();
    }

    @Override
    public final void release() {
        player.release();
    }

    @Override
    public final void setVolume(int volume) {
        player.setVolume(volume);
    }

    @Override
    public final boolean isPlaying() {
        return player.isPlaying();
    }

}
