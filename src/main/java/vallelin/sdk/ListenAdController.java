package vallelin.sdk;

import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.MediaAdvertisement;

/**
 * Controller that listens for a media ad to be played.
 */
public interface ListenAdController
{
    /**
     * Start the process to listen for the next ad to be played.
     *
     * @param callback a {@link vallelin.sdk.ListenAdController.ListenCallback} to notify the UI about the
     *                 ad
     */
    void startListeningForAd(ListenCallback callback);

    /**
     * Callback interface to notify the UI about the Ad that is about to be played, and when the
     * ad is completed.
     */
    interface ListenCallback
    {
        /**
         * Called when listening begins.
         *
         * @param ad the {@link MediaAdvertisement} to play
         */
        void listeningBegin(MediaAdvertisement ad);

        /**
         * Called when listening has ended.
         *
         * @param ad       the {@link MediaAdvertisement} played
         * @param adAction the {@link AdAction} acted upon the ad.
         */
        void listeningEnd(MediaAdvertisement ad, AdAction adAction);
    }
}
