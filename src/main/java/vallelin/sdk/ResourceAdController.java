/*
 * Drives an AdFlow player for one ad and maps the base controller's hooks onto flow calls. A
 * ListenerProxy turns the flow's numeric states into PlayListener callbacks. The proxy also passes
 * every flow event to an optional raw AdFlow listener. A load result handled by the base class
 * replaces the flow with a new one that keeps the same proxy and the last volume set.
 */
package vallelin.sdk;

import vallelin.sdk.events.AdFlow;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.AdTracker;
import vallelin.sdk.model.Advertisement;

final class ResourceAdController extends BaseAdController {
    /**
     * A shared listener with empty callbacks keeps proxy.playListener non-null, so callbacks can
     * be made without checks.
     */
    private static final NoOpPlayListener NO_OP_LISTENER = new NoOpPlayListener();

    ListenerProxy proxy = new ListenerProxy();

    private AdFlow player;
    private int volume;

    ResourceAdController(AdManager factory, Advertisement2 ad) {
        super(factory, ad);
        // The flow is built right away because the base constructor already stores the ad, so
        // start can advance it without waiting for a load.
        player = factory.createAdFlow(ad);
        player.setListener(proxy);
        volume = 100;
        player.setVolume(100);
    }

    @Override public final boolean isPlaying() {
        // Reports the flow's own activity rather than tracking play state here.
        return player != null && player.isActive();
    }

    @Override
    final void doPause() { player.pause(); }

    @Override
    final void attach(AdManager factory, Advertisement2 ad) {
        // The new flow gets the same proxy and the volume last set, so listener and volume
        // settings survive a reload.
        player = factory.createAdFlow(ad);
        player.setListener(proxy);
        player.setVolume(volume);
    }

    /**
     * Starting means advancing the flow; the ad argument is unused because the flow was built for
     * it.
     */
    @Override
    final void doStart(Advertisement2 ad) { player.advance(); }

    @Override final void doStop() { player.cancel(); }

    @Override
    final void onRequestError(Throwable error) {
        // With no ad available, the error is recorded on the tracker for a null ad. The listener
        // is then told the ad finished with that result, so a failed load looks like a finish with
        // a null ad.
        AdTracker tracker = AdTracker.forAdvertisement(null);
        tracker.setError("Ad Request timed out due to bad network. ", 3006);
        tracker.setCancellation("Download error", "An error was thrown downloading the ad\n" +
                error.getMessage());
        proxy.playListener.onFinish(null, tracker.toResult());
    }

    @Override
    final void doRelease() {
        this.player.release();
    }

    @Override public final void setPlayListener(PlayListener listener) {
        // A null argument resets to the empty listener instead of storing null.
        proxy.playListener = listener == null ? NO_OP_LISTENER : listener;
    }

    @Override public final void setVolume(int volume) {
        this.volume = volume;
        // The volume is kept so attach can reapply it to a new flow; it starts at 100.
        if (player != null) player.setVolume(volume);
    }

    static final class ListenerProxy implements AdFlow.Listener {
        PlayListener playListener = NO_OP_LISTENER;
        AdFlow.Listener delegate;

        @Override public final void onProgress(int sequence, float offset) {
            if (delegate != null) {
                delegate.onProgress(sequence, offset);
            }
        }

        @Override public final void onSpeech(String query, int queryPercent) {
            if (delegate != null) {
                delegate.onSpeech(query, queryPercent);
            }
        }

        @Override public final void onAction(AdAction action) {
            if (delegate != null) {
                delegate.onAction(action);
            }
        }

        @Override public final void onState(Advertisement2 ad, int state) {
            if (delegate != null) {
                delegate.onState(ad, state);
            }
            // States 1 to 4 map to start, finish, pause and stop. Other states reach only the raw
            // delegate, which hears every state before the play listener does.
            switch (state) {
                case 3:
                    playListener.onPause(ad);
                    break;
                case 4:
                    playListener.onStop(ad);
                    break;
                case 1:
                    playListener.onStart(ad);
                    break;
                case 2:
                    // The result is read from the ad's tracker before AdTracker.release is called
                    // for that ad.
                    playListener.onFinish(ad, AdTracker.forAdvertisement(ad).toResult());
                    AdTracker.release(ad);
                    break;
            }
        }
    }

    private static final class NoOpPlayListener implements PlayListener {
        @Override public final void onFinish(Advertisement ad, AdResult result) {}
        @Override public final void onPause(Advertisement ad) {}
        @Override public final void onStart(Advertisement ad) {}
        @Override public final void onStop(Advertisement ad) {}
    }
}
