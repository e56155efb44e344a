package vallelin.sdk;

import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Advertisement;

/**
 * Receives playback lifecycle events for an ad set through XappAdController.setPlayListener.
 */
public interface PlayListener
{
    /**
     * Called when the ad starts playing
     * @param advertisement the {@link Advertisement} being played
     */
    void onStart(Advertisement advertisement);

    /**
     * Called when the ad has been stopped
     * @param advertisement the {@link Advertisement} being played
     */
    void onStop(Advertisement advertisement);

    /**
     * Called when the ad has been paused
     * @param advertisement the {@link Advertisement} being played
     */
    void onPause(Advertisement advertisement);

    /**
     * Called when the ad has finished
     * @param advertisement the {@link Advertisement} being played
     * @param adResult the {@link AdResult} containing result information
     */
    void onFinish(Advertisement advertisement, AdResult adResult);
}
