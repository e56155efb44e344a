/*
 * Base for ads whose shared settings come from a session: the server URL, session key, cue audio
 * URLs, skip offsets and voice limits are read from it on each call. Audio resources are built
 * through getSpotAudio, which keeps one SpotAudio per URL, so repeated getter calls return the
 * same instance. Most cue getters fall back to built-in default files when the session gives no
 * URL. Parceling is delegated to ParcelableAdvertisement and the inherited creator is reused, so
 * an ad read back from a parcel is a ParcelableAdvertisement.
 */
package vallelin.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import vallelin.sdk.cache.Cache2;
import vallelin.sdk.model.CachedResource;
import vallelin.sdk.model.SpotAudio;

abstract class InternalAdvertisement extends vallelin.sdk.Advertisement2 {

    /**
     * Points at the parent's creator, so unparceling through this class also produces a
     * ParcelableAdvertisement.
     */
    public static Parcelable.Creator<Advertisement2> CREATOR = vallelin.sdk.Advertisement2.CREATOR;

    /**
     * Keeps track of all {@link vallelin.sdk.model.SpotAudio SpotAudio}s instantiated.
     * This is required so that {@link vallelin.sdk.model.SpotAudio SpotAudio} can be shared
     * in the returned results.
     */
    final HashMap<String, CachedResource> spotAudioCache;

    private final SessionInfo session;
    final Cache2 audioCache;

    public InternalAdvertisement(
        SessionInfo session, Cache2 audioCache) {
        this.session = session;
        this.audioCache = audioCache;
        // Initial capacity of 10; the map grows as more distinct URLs are requested.
        this.spotAudioCache = new HashMap<String, vallelin.sdk.model.CachedResource>(10);
    }

    @Override
    public final String getServerUrl() {
        return this.session.getServerUrl();
    }

    /**
     * Checks the key with containsKey rather than testing get for null, so a cached null entry is
     * returned as is and never rebuilt.
     */
    protected final vallelin.sdk.model.SpotAudio getSpotAudio(String url) {
        if (spotAudioCache.containsKey(url) == false) {
            // A null URL is stored as a null entry under the null key, so every later call with
            // null returns null without building anything.
            SpotAudio audio = url == null ? null : new SpotAudio(url, audioCache);
            spotAudioCache.put(url, audio);
        }

        return (vallelin.sdk.model.SpotAudio) spotAudioCache.get(url);
    }

    @Override
    public final String getSessionKey() {
        return this.session.getSessionKey();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public java.util.Collection<vallelin.sdk.model.AdAction> getActionsList() {
        return getActions();
    }

    @Override
    public SpotAudio getIntroCueAudio() {
        return getSpotAudio(this.session.getIntroductoryCueUrl() != null
            ? this.session.getIntroductoryCueUrl()
            : "http://static.audio-cdn.example/audio/defaults/default_introductory_cue.mp3");
    }

    @Override
    public SpotAudio getListeningStartCueAudio() {
        return getSpotAudio(this.session.getListeningStartCueUrl() != null
            ? this.session.getListeningStartCueUrl()
            : "http://static.audio-cdn.example/audio/defaults/default_listening_start_cue.mp3");
    }

    @Override
    public SpotAudio getListeningEndCueAudio() {
        // Has no default file: when the session gives no URL this returns null, and
        // listeningEndCueWebUrl then returns null as well.
        return getSpotAudio(this.session.getListeningEndCueUrl());
    }

    @Override
    public SpotAudio getRecognitionFailureCueAudio() {
        return getSpotAudio(this.session.getRecognitionFailureCueUrl() != null
            ? this.session.getRecognitionFailureCueUrl()
            : "http://static.audio-cdn.example/audio/defaults/default_recognition_failure_cue.mp3");
    }

    @Override
    public SpotAudio getRecognitionSuccessCueAudio() {
        return getSpotAudio(this.session.getRecognitionSuccessCueUrl() != null
            ? this.session.getRecognitionSuccessCueUrl()
            : "http://static.audio-cdn.example/audio/defaults/default_recognition_success_cue.mp3");
    }

    @Override
    public String toString() {
        // Calls the audio getters, so printing an ad fills spotAudioCache as a side effect.
        String s = "InternalAdvertisement{" +
            "busyCueUrl='" + getBusyCueAudioClip() + '\'' +
            "\n, targetURL='" + targetUrl() + '\'' +
            "\n, adType=" + adType() +
            ", adTitle='" + adTitle() + '\'' +
            "\n, pixelTracker='" + getPixelTrackers() + "'" +
            "\n, requestKey='" + getRequestKey() + "'" +
            "\n, adId='" + adId() + "'" +
            "\n, campaignName='" + campaignName() + "'" +
            "\n, nowPlayingText='" + getNowPlayingText() + '\'' +
            "\n, imageURL='" + getImageSpot() + "'" +
            "\n, promptURL='" + getPromptAudio() + "'" +
            "\n, tellMeMoreURL='" + getMoreInfoAudio() + "'" +
            "\n, introCueUrl='" + getIntroCueAudio() + "'" +
            "\n, startCueUrl='" + getListeningStartCueAudio() + "'" +
            "\n, failCueUrl='" + getRecognitionFailureCueAudio() + "'" +
            "\n, successCueUrl='" + getRecognitionSuccessCueAudio() + "'" +
            "\n, Actions:";

        for (vallelin.sdk.model.AdAction action : getActions()) {
            s += "\taction type: " + action.getActionType() + " name ";
        }

        return s;
    }

    @Override
    public long getSkipOffsetMillis() {
        // Replaces the -1 default with the session's offset, so ads built on the same session
        // report the same value.
        return this.session.getSkipOffsetMillis();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelableAdvertisement.writeAdvertisement(
            this,
            parcel,
            flags);
    }

    @Override
    public final long getInterstitialSkipOffsetMillis() {
        return this.session.getInterstitialSkipOffsetMillis();
    }

    @Override
    public final long getMaxSpeechDuration() {
        // The session value is narrowed with intValue before being widened back to long.
        return this.session.getVoiceConfig().maxSpeechDuration().intValue();
    }
}
