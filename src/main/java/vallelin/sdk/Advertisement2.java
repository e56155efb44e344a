/*
 * Abstract parcelable ad model. Subclasses supply the raw audio and image resources, keys, texts
 * and settings, and this class turns each resource into a web URL by reading the resource's
 * original location. Reading an ad back from a parcel always goes through CREATOR, which builds a
 * ParcelableAdvertisement, so the concrete subclass that was written out is not the type read
 * back. Equality and hashing rest on four identifiers only. The skip offsets default to -1 until a
 * subclass overrides them.
 */
package vallelin.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import vallelin.sdk.model.MediaAdvertisement;

abstract public class Advertisement2 implements Parcelable, MediaAdvertisement {

    /**
     * Shared creator for ad types: createFromParcel always builds a ParcelableAdvertisement from
     * the parcel. InternalAdvertisement points its own CREATOR at this field instead of defining
     * one.
     */
    public static final Creator<Advertisement2> CREATOR = new Creator<Advertisement2>() {
        @Override
        public Advertisement2 createFromParcel(Parcel parcel) {
            return new ParcelableAdvertisement(parcel);
        }

        @Override
        public Advertisement2[] newArray(int i) {
            // Returns an array of the requested length with every slot null, which is what the
            // Parcelable contract expects from newArray.
            return new Advertisement2[i];
        }
    };

    public abstract boolean isDebugEnabled();

    public abstract String getServerUrl();

    public abstract java.util.Collection<vallelin.sdk.model.AdAction> getActions();

    public abstract java.util.Collection<vallelin.sdk.rest.models.PhraseData> getPhrases();

    public abstract String getSessionKey();

    public abstract String getRequestKey();

    /**
     * Return the more-info alias for this ad.
     */
    public abstract String getMoreInfoAlias();

    public abstract java.util.Collection<vallelin.sdk.model.AdAction> getActionsList();

    public abstract vallelin.sdk.model.SpotAudio getMoreInfoAudio();

    public abstract vallelin.sdk.model.SpotAudio getRawMoreInfoAudio();

    /**
     * Return the string to display for the now playing
     */
    public abstract String getNowPlayingText();

    /**
     * Return the scrolling text for this ad.
     */
    public abstract String getScrollingText();

    public abstract java.util.Collection<String> getPixelTrackers();

    public abstract vallelin.sdk.model.SpotAudio getBusyCueAudioClip();

    /**
     * Returns the busy cue's original location as a string, or null when the subclass has no busy
     * cue clip. Each of the other web URL methods below follows the same null-safe pattern over
     * its own resource getter.
     */
    @Override
    public String busyCueWebUrl() {
        final vallelin.sdk.model.SpotAudio audio = getBusyCueAudioClip();
        return audio != null ? audio.originalLocation().toString() : null;
    }

    public abstract vallelin.sdk.model.SpotImage getImageSpot();

    @Override
    public String imageWebUrl() {
        final vallelin.sdk.model.SpotImage image = getImageSpot();
        return image != null ? image.originalLocation().toString() : null;
    }

    public abstract vallelin.sdk.model.SpotAudio getIntroCueAudio();

    @Override
    public String introductoryCueWebUrl() {
        final vallelin.sdk.model.SpotAudio audio = getIntroCueAudio();
        return audio != null ? audio.originalLocation().toString() : null;
    }

    public abstract vallelin.sdk.model.SpotAudio getListeningStartCueAudio();

    @Override
    public String listeningStartCueWebUrl() {
        final vallelin.sdk.model.SpotAudio audio = getListeningStartCueAudio();
        return audio != null ? audio.originalLocation().toString() : null;
    }

    public abstract vallelin.sdk.model.SpotAudio getListeningEndCueAudio();

    @Override
    public String listeningEndCueWebUrl() {
        final vallelin.sdk.model.SpotAudio audio = getListeningEndCueAudio();
        return audio != null ? audio.originalLocation().toString() : null;
    }

    /**
     * Built from getMoreInfoAudio, not getRawMoreInfoAudio, so only the non-raw resource's
     * location is reported here.
     */
    @Override
    public String moreInfoWebUrl() {
        final vallelin.sdk.model.SpotAudio audio = getMoreInfoAudio();
        return audio != null ? audio.originalLocation().toString() : null;
    }

    public abstract vallelin.sdk.model.SpotAudio getPromptAudio();

    @Override
    public String promptWebUrl() {
        final vallelin.sdk.model.SpotAudio audio = getPromptAudio();
        return audio != null ? audio.originalLocation().toString() : null;
    }

    public abstract vallelin.sdk.model.SpotAudio getRecognitionFailureCueAudio();

    @Override
    public String recognitionFailureCueWebUrl() {
        final vallelin.sdk.model.SpotAudio audio = getRecognitionFailureCueAudio();
        return audio != null ? audio.originalLocation().toString() : null;
    }

    public abstract vallelin.sdk.model.SpotAudio getRecognitionSuccessCueAudio();

    @Override
    public String recognitionSuccessCueWebUrl() {
        final vallelin.sdk.model.SpotAudio audio = getRecognitionSuccessCueAudio();
        return audio != null ? audio.originalLocation().toString() : null;
    }

    /**
     * Redeclared abstract, so each subclass must give the target URL directly rather than through
     * a resource getter.
     */
    @Override
    public abstract String targetUrl();

    public abstract vallelin.sdk.model.SpotAudio getRawPromptAudio();

    public abstract int getDuration();

    public abstract long getMaxSpeechDuration();

    public abstract boolean isAdEnabled();

    /**
     * -1 means no skip offset is configured; subclasses override this to give a real value.
     */
    public long getSkipOffsetMillis() {
        return -1;
    }

    /**
     * Same -1 default as getSkipOffsetMillis, meaning no interstitial skip offset, until a
     * subclass overrides it.
     */
    public long getInterstitialSkipOffsetMillis() {
        return -1;
    }

    @Override
    public final boolean equals(Object object) {
        // Rejects null and non-ad objects before the cast below, so the cast cannot throw.
        if (object == null || object instanceof Advertisement2 == false) {
            return false;
        }

        if (object == this) {
            return true;
        }

        Advertisement2 other = (Advertisement2) object;

        // Equality uses only title, id, session key and request key; two ads that match on these
        // are equal even when their audio or actions differ, and any of the four being null throws.
        return adTitle().equals(other.adTitle())
            && adId().equals(other.adId())
            && getSessionKey().equals(other.getSessionKey())
            && getRequestKey().equals(other.getRequestKey());
    }

    @Override
    public final int hashCode() {
        // Sums the hash codes of the same four fields that equals compares, so equal ads always
        // hash alike. Like equals, it throws when any of the four is null.
        return adTitle().hashCode()
            + adId().hashCode()
            + getSessionKey().hashCode()
            + getRequestKey().hashCode();
    }
}
