package vallelin.sdk;

import vallelin.sdk.model.Advertisement;

/**
 * Controller controlling the playback of an ad.
 */
public interface XappAdController extends XappAudioController
{
    /**
     * Returns the ad being controlled by this {@link XappAdController}
     * @return an {@link Advertisement}
     */
    Advertisement currentAd();

    /**
     * @return Whether the ad has been loaded completely
     */
    boolean isLoaded();

    /**
     * Set a {@link PlayListener} to receive callback from the ad playback
     *
     * @param playListener the callback to notify.
     */
    void setPlayListener(PlayListener playListener);
}
