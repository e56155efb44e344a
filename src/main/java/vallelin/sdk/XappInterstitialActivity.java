/*
 * Shows one interstitial ad in a full-screen activity and returns its outcome to the caller.
 * onCreate reads the ad from the intent extra, loads it into a fragment inside a full-size frame
 * through the Xapp singleton, and finishes with RESULT_OK and the AdResult once the play listener
 * gets onFinish. The back button and the view's close event both run the same gate based on two
 * skip offsets measured from the time the ad started. onStart finds the host fragment, seeds its
 * playback position, wires the close handler and starts playback.
 */
package vallelin.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.AdTracker;
import vallelin.sdk.model.Advertisement;
import vallelin.sdk.util.Logger2;
import vallelin.sdk.view.ViewEventListener;

/**
 * XappInterstitialActivity
 * <p>
 * Creates an activity that contains an interstitial
 * <p>
 * Requirements:
 * - start activity using "startActivityForResult"
 * - as extra, provide the ad as the parcelable "currentAd"
 */
@SuppressWarnings("ALL")
public class XappInterstitialActivity extends AppCompatActivity
{
    public static final String PARAM_CURRENT_AD = "currentAd";
    public static final String RESULT_ADRESULT = "adResult";

    private XappAdController mController;
    private long mSkipOffset;
    private long mInterstitialSkipOffset;
    private long mStartTime;

    @Override
    public void onBackPressed()
    {
        // Elapsed milliseconds since onCreate recorded the start time, compared against both skip
        // offsets.
        final long now = System.currentTimeMillis() - mStartTime;
        final AdTracker tracker = AdTracker.forAdvertisement(mController.currentAd());

        // A negative offset disables its branch, and the skip offset is checked first. Example:
        // skip 5000, interstitial 2000, elapsed 3000 takes the second branch; elapsed 6000
        // releases the controller. If neither offset has passed, the back press is swallowed.
        if(mSkipOffset >= 0 && mSkipOffset <= now)
        {
            tracker.setCancellation("Image Canceled", "The user has canceled interstitial by the image.");
            mController.release();
        }
        else if(mInterstitialSkipOffset >= 0 && mInterstitialSkipOffset <= now)
        {
            tracker.imageDismissed = true;
            // No intent is attached here, so the caller gets RESULT_CANCELED without an AdResult
            // extra.
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout permPic = new FrameLayout(this);
        permPic.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The same id is later passed to loadAd as the mount point, so the ad fragment lands in
        // this frame.
        permPic.setId(R.id.imgPermPic);
        setContentView(permPic);

        Advertisement2 ad = getIntent().getParcelableExtra(PARAM_CURRENT_AD);
        // A missing extra ends the activity before any controller exists, reporting error 3017 in
        // the result intent.
        if (ad == null)
        {
            Logger2.logError("Xapp", "Can not play a null ad.");

            AdTracker tracker = AdTracker.forAdvertisement(null);
            tracker.setError("Advertisement was null", 3017);
            tracker.setCancellation("Interstitial canceled.", "The Interstitial activity was canceled because of an invalid parameter.");

            Intent intent = new Intent();
            intent.putExtra(RESULT_ADRESULT, tracker.toResult());
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }

        mStartTime = System.currentTimeMillis();
        mSkipOffset = ad.getSkipOffsetMillis();
        // Both offsets stay in milliseconds, matching the elapsed time computed in onBackPressed
        // and onClose.
        mInterstitialSkipOffset = ad.getInterstitialSkipOffsetMillis();

        FragmentManager mgr = getSupportFragmentManager();
        mController = Xapp.from(this)
                          .xappAds()
                          .loadAd(ad, mgr, R.id.imgPermPic);
        mController.setPlayListener(new PlayListener()
        {
            @Override
            public void onStart(Advertisement advertisement)
            {
            }

            @Override
            public void onStop(Advertisement advertisement)
            {
            }

            @Override
            public void onPause(Advertisement advertisement)
            {
            }

            @Override
            public void onFinish(Advertisement advertisement, AdResult adResult)
            {
                Intent intent = new Intent();
                intent.putExtra(RESULT_ADRESULT, adResult);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The host is found by its class name tag; the cast and later field accesses expect the
        // fragment added by loadAd in onCreate.
        final AdHostFragment host = (AdHostFragment)getSupportFragmentManager().findFragmentByTag(AdHostFragment.class.getCanonicalName());

        //start at the smaller of the non-negative skip offsets
        long startPoint;
        // Example: interstitial 2000 and skip 5000 give 2000; interstitial -1 and skip 5000 give
        // 5000; both negative give -1, so no position is seeded.
        if(mInterstitialSkipOffset >= 0)
        {
            if(mSkipOffset >= 0)
                startPoint = Math.min(mInterstitialSkipOffset,mSkipOffset);
            else
                startPoint = mInterstitialSkipOffset;
        }
        else
            startPoint = mSkipOffset;

        if(startPoint >= 0)
        {
            host.playbackPosition = startPoint;
            final ViewAdController avc = (ViewAdController)host.controller.controller;
            // The view controller may not exist yet, so only the host's playback position is set
            // in that case.
            if(avc != null)
                avc.setDisplayDuration(host.playbackPosition);
        }

        // Returns true when a close was acted on, false so the view treats the tap as unhandled
        // before either offset passes.
        host.adView = new ViewEventListener()
        {
            @Override
            public boolean onClose()
            {
                //close only once one of the skip offsets has passed

                final long now = System.currentTimeMillis() - mStartTime;
                final AdTracker tracker = AdTracker.forAdvertisement(mController.currentAd());
                boolean handled = true; //assume true unless we make it through all the ifs

                if(mSkipOffset >= 0 && mSkipOffset <= now)
                {
                    tracker.setCancellation("Image Canceled", "The user has canceled interstitial by the image.");
                    mController.release();
                }
                else if(mInterstitialSkipOffset >= 0 && mInterstitialSkipOffset <= now)
                {
                    tracker.imageDismissed = true;
                    setResult(RESULT_CANCELED);
                    finish();
                }
                else
                    handled = false;

                return handled;
            }

            @Override
            public boolean onTap(float v, float v1)
            {
                return false;
            }
        };

        final ViewAdController ad = (ViewAdController) host.controller.controller;
        // The listener is also stored on the host, so a view controller not yet present can still
        // be given it.
        if (ad != null)
            ad.setEventListener(host.adView);

        // Runs on every onStart, so playback is started again each time the activity returns to
        // the foreground.
        mController.start();
    }
}
