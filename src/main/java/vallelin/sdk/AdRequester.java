package vallelin.sdk;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import java.util.HashSet;

import vallelin.sdk.model.AdLength;
import vallelin.sdk.model.Advertisement;
import vallelin.sdk.model.MediaAdvertisement;
import vallelin.sdk.model.UserData;

@SuppressWarnings({"StringBufferReplaceableByString", "SameParameterValue", "SameReturnValue", "unused", "WeakerAccess"})
public class AdRequester
{
    // Request fields gather here and are read at each loadAd or requestMedia call, so one
    // requester can issue several requests that share its settings.
    private final AdRequest2.AdRequestBuilder mModelBuilder;

    private final Context mCtx;

    private final AdManager mAdInvoker;

    // ctx is only used by the no-argument loadAd overload, which binds a ServiceAdController to
    // it.
    AdRequester(Context ctx, AdManager adInvoker)
    {
        mModelBuilder = new AdRequest2.AdRequestBuilder();
        mCtx = ctx;
        mAdInvoker = adInvoker;
    }

    /**
     * Set the name of the ad you want to request.
     *
     * @param adName the name of the advertisement
     *
     * @return this {@link vallelin.sdk.AdRequester}
     */
    public AdRequester adName(String adName)
    {
        mModelBuilder.adName = adName;
        return this;
    }

    /**
     * Add a keyword to match the advertisement.
     * Example: "Holiday", "Superbowl", "Black Friday".
     *
     * @param keyword a keyword to filter the ad with; null is ignored
     *
     * @return this {@link AdRequester}
     */
    public AdRequester addKeyword(String keyword)
    {
        // A null keyword leaves the keyword set untouched and does not create it.
        if (keyword != null)
        {
            // The keyword set is created lazily on first use, so a request with no keywords
            // keeps it null. It is a set, so adding a keyword twice keeps one copy.
            if (mModelBuilder.keywords == null)
            {
                mModelBuilder.keywords = new HashSet<>(1);
            }
            mModelBuilder.keywords.add(keyword);
        }
        return this;
    }

    /**
     * Set the genre of the ad you are requesting.
     * <p>
     * Example: "Pop", "Country", "News Talk"
     *
     * @param genre the genre to filter the ad with.
     * @return this {@link AdRequester}
     */
    public AdRequester genre(String genre)
    {
        mModelBuilder.genre = genre;
        return this;
    }

    /**
     * Set the preferred ad length.
     *
     * @param length a value from {@link AdLength} to filter the ad with.
     *
     * @return this {@link AdRequester}
     *
     * @see vallelin.sdk.model.AdLength
     */
    public AdRequester length(AdLength length)
    {
        mModelBuilder.adLength = length;
        return this;
    }

    /**
     * Requests an ad.
     *
     * @param activity    an activity to bind the ad playback controller to
     * @param requestCode the request code used with the activity
     * @param callback    a callback to receive the {@link Advertisement} or Error
     *
     * @return an {@link XappAdController} to control the ad playback
     */
    public XappAdController loadAd(Activity activity, int requestCode, final LoadCallback<Advertisement> callback)
    {
        // The controller is created and returned before the load finishes. The wrapper hands the
        // loaded ad to it, so the caller can hold the controller while the load is still pending.
        final InterstitialAdController interstitial = new InterstitialAdController(mAdInvoker, activity, requestCode);
        mAdInvoker.loadAd(mModelBuilder.build(), new AdLoadCallbackWrapper(interstitial, callback));

        return interstitial;
    }

    /**
     * Requests an ad.
     *
     * @param ctx      a Context to bind the {@link XappAdController} to
     * @param callback a callback to receive the {@link Advertisement} or Error
     *
     * @return an {@link XappAdController} to control the ad playback
     */
    public XappAdController loadAd(Context ctx, LoadCallback<Advertisement> callback)
    {
        final InterstitialAdController interstitial = new InterstitialAdController(mAdInvoker, ctx);
        mAdInvoker.loadAd(mModelBuilder.build(), new AdLoadCallbackWrapper(interstitial, callback));

        return interstitial;
    }

    /**
     * Requests an ad.
     *
     * @param fm          a FragmentManager to bind the {@link XappAdController} to
     * @param containerId the view id of the container for the ad view
     * @param callback    a callback to receive the {@link Advertisement} or Error
     *
     * @return an {@link XappAdController} to control the ad playback
     */
    public XappAdController loadAd(FragmentManager fm, int containerId, final LoadCallback<Advertisement> callback)
    {
        // The fragment-based player is both the playback target and the returned controller; the
        // ad view is placed in the container with id containerId.
        final FragmentAdPlayer playerFragment = new FragmentAdPlayer(mAdInvoker, fm, containerId);

        mAdInvoker.loadAd(mModelBuilder.build(),
                          new AdLoadCallbackWrapper(playerFragment, callback));

        return playerFragment;
    }

    /**
     * Requests an ad.
     *
     * @param callback a callback to receive the {@link Advertisement} or Error
     *
     * @return an {@link XappAdController} to control the ad playback
     */
    public XappAdController loadAd(LoadCallback<Advertisement> callback)
    {
        // With no host supplied, playback is bound to the Context this requester was created with.
        ServiceAdController adController = new ServiceAdController(mCtx, mAdInvoker);

        mAdInvoker.loadAd(mModelBuilder.build(), new AdLoadCallbackWrapper(adController, callback));

        return adController;
    }

    /**
     * Requests a {@link MediaAdvertisement}
     *
     * @param callback the callback to receive the {@link MediaAdvertisement} asynchronously
     */
    public void requestMedia(final LoadCallback<MediaAdvertisement> callback)
    {
        // Unlike the loadAd overloads, this method rejects a null callback up front, because the
        // result is only delivered through it.
        if (callback == null)
        {
            throw new IllegalArgumentException("Asynchronously requesting an object with a null callback.");
        }

        mAdInvoker.loadAd(mModelBuilder.build(), new ResultCallback2()
        {
            @Override
            public final void onSuccess(Object o)
            {
                // The result is cast to Advertisement2; any other result type throws
                // ClassCastException inside the callback.
                Advertisement2 ad = (Advertisement2) o;
                callback.onLoad(ad);
            }

            @Override
            public final void onError(Throwable e)
            {
                callback.onError(e);
            }
        });
    }

    /**
     * Marks the request as a DFP ad unit. A null network id clears the DFP settings.
     *
     * @param dfpAdUnit    the DFP ad unit
     * @param dfpNetworkId the DFP network id
     *
     * @return this {@link AdRequester}
     */
    public AdRequester setAsDfpUnit(String dfpAdUnit, String dfpNetworkId)
    {
        // Only the network id decides between setting and clearing; a null ad unit with a non-null
        // network id is stored as given.
        if (dfpNetworkId == null)
        {
            mModelBuilder.clearDfp();
        }
        else
        {
            mModelBuilder.dfpAdUnit = dfpAdUnit;
            mModelBuilder.dfpNetworkId = dfpNetworkId;
        }
        return this;
    }

    /**
     * Set to true to request the most recent Advertisement
     *
     * @param showLatest true to request the most recent ad, false otherwise.
     *
     * @return this {@link AdRequester}
     */
    public AdRequester showLatestAd(boolean showLatest)
    {
        mModelBuilder.showingLatest = showLatest;
        return this;
    }

    /**
     * Set the format of the station the ad is relevant to.
     *
     * @param stationFormat the station format
     *
     * @return this {@link AdRequester}
     */
    public AdRequester stationFormat(String stationFormat)
    {
        mModelBuilder.stationFormat = stationFormat;
        return this;
    }

    /**
     * Clears the DFP ad unit settings.
     *
     * @return this {@link AdRequester}
     */
    public AdRequester unsetAsDfpAdUnit()
    {
        mModelBuilder.clearDfp();
        return this;
    }

    /**
     * Associate the request with a User Object.
     * @param user the {@link UserData} to be associated with the request
     * @return this {@link AdRequester}
     */
    public AdRequester user(UserData user)
    {
        mModelBuilder.userData = user;
        return this;
    }
}
