package vallelin.sdk;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import vallelin.sdk.model.Advertisement;

/**
 * This class is the access point for requesting and playing ads.
 */
@SuppressWarnings("unused")
public abstract class XappAds
{
    /**
     * Use this {@link Advertisement} to listen for a Sponsorship ad.
     *
     * @param advertisement the {@link Advertisement} to play, must be a sponsorship
     * @return a {@link ListenAdController} to control the {@link Advertisement}
     */
    public abstract ListenAdController listenForAd(Advertisement advertisement);

    /**
     * Load a {@link Advertisement} to be played.
     *
     * @param advertisement the {@link Advertisement} to play
     * @return an {@link XappAdController} to control the playback of the {@link Advertisement}
     */
    public abstract XappAdController loadAd(Advertisement advertisement);

    /**
     * Use this method to play an {@link Advertisement}.
     *
     * @param advertisement  the {@link Advertisement} to play
     * @param activity       an activity to bind the ad playback controller to
     * @param frameContainer the third argument passed to the controller
     * @return an {@link XappAdController} to control the playback of the {@link Advertisement}
     */
    public abstract XappAdController loadAd(Advertisement advertisement, Activity activity,
                                            int frameContainer);

    /**
     * Use this method to play an {@link Advertisement}.
     *
     * @param advertisement the {@link Advertisement} to play
     * @param ctx           a Context to play against
     * @return an {@link XappAdController} to control the playback of the {@link Advertisement}
     */
    public abstract XappAdController loadAd(Advertisement advertisement, Context ctx);

    /**
     * Use this method to play an {@link Advertisement}.
     *
     * @param advertisement   the {@link Advertisement} to play
     * @param fragmentManager a fragment manager to bind the ad playback to.
     * @param mountPoint      the view id of the container for the ad view
     * @return an {@link XappAdController} to control the playback of the {@link Advertisement}
     */
    public abstract XappAdController loadAd(Advertisement advertisement,
                                            FragmentManager fragmentManager,
                                            int mountPoint);

    /**
     * Attach an {@link XappAdController} to a fragment manager.
     *
     * @param fragmentManager a fragment manager to bind the ad playback to.
     * @param mountPoint      the view id of the container for the ad view
     * @return an {@link XappAdController} to control the playback
     */
    public abstract XappAdController attach(FragmentManager fragmentManager, int mountPoint);

    /**
     * Attach an {@link XappAdController}.
     *
     * @return an {@link XappAdController} to control the playback
     */
    public abstract XappAdController attach();

    /**
     * Package-private audio-only load that returns a ResourceAdController and reports through a
     * raw LoadCallback.
     */
    abstract ResourceAdController loadAdAudioOnly(Advertisement advertisement, LoadCallback advertisementLoadCallback);

    /**
     * Return a new {@link AdRequester} to configure an ad request with extra parameters
     *
     * @return a configurable {@link AdRequester}
     */
    public abstract AdRequester newRequest();
}
