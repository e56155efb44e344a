/*
 * Holds the loaded ad for concrete controllers and turns the public play commands into guarded
 * calls to abstract hooks. Without an ad, pause and stop are ignored and start is remembered. When
 * a load result arrives through onSuccess, the ad is stored, the subclass attaches a player from
 * the factory, and any deferred start then runs. Load failures go to onRequestError.
 */
package vallelin.sdk;

import vallelin.sdk.model.Advertisement;

/**
 * Base class that takes care of most of the housekeeping required for creating the correct type
 * of player from the Advertisement.
 */
abstract class BaseAdController implements XappAdController, ResultCallback2 {
    private boolean             hasPendingStart;
    private boolean             released;
    private AdManager           playerFactory;
    private Advertisement2      currentAdValue;

    /**
     * Instantiates a new controller for ads backed by a playerFactory.
     *
     * @param playerFactory the backing playerFactory.
     */
    public BaseAdController(AdManager playerFactory) {
        this.playerFactory = playerFactory;
        this.released = false;
    }

    public BaseAdController(AdManager playerFactory, Advertisement2 ad) {
        this.playerFactory = playerFactory;
        this.currentAdValue = ad;
        this.released = false;
    }

    @Override public final void onSuccess(Object result) {
        Advertisement2 ad = (Advertisement2) result;
        // After release, late load results are dropped, so no player is attached or started.
        if (!released) {
            this.currentAdValue = ad;
            attach(playerFactory, ad);
            if (hasPendingStart) {
                hasPendingStart = false;
                doStart(this.currentAdValue);
            }
        }
    }

    @Override
    public final void onError(Throwable e) {
        onRequestError(e);
    }

    abstract void doPause();

    abstract void attach(AdManager factory, Advertisement2 ad);

    abstract void doStart(Advertisement2 ad);

    abstract void doStop();

    abstract void onRequestError(Throwable error);

    @Override public final Advertisement currentAd() {
        return this.currentAdValue;
    }

    @Override public final boolean isLoaded() {
        return this.currentAdValue != null;
    }

    @Override public final void pause() {
        if (this.currentAdValue != null) doPause();
    }

    @Override public final void start() {
        if (this.currentAdValue == null) {
            // The start is deferred rather than dropped; it runs once onSuccess stores an ad.
            hasPendingStart = true;
        } else {
            doStart(this.currentAdValue);
        }
    }

    @Override public final void stop() {
        // Clearing the flag stops a later load from undoing a stop that was issued before loading.
        hasPendingStart = false;
        if (this.currentAdValue != null) doStop();
    }

    @Override public final void release() {
        // The flag is set before the guard, so a load that finishes after release is ignored even
        // when no ad was loaded yet. The stored ad is kept, so currentAd and isLoaded still report
        // it.
        released = true;
        if (this.currentAdValue != null)
            doRelease();
    }

    abstract void doRelease();
}
