/*
 * Immutable Advertisement2 whose values are plain fields read from an Android Parcel. The static
 * writeAdvertisement flattens any Advertisement2, including one that reads live from a server
 * reply, into a Parcel, and the Parcel constructor reads the same values back into fields. Most
 * getters return a stored field; hasMoreInfoAction is derived from the more-info list.
 * writeToParcel goes through the same static writer, so writing a snapshot again gives the same
 * layout as the ad it came from.
 */
package vallelin.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;

import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.AdType;
import vallelin.sdk.model.SpotAudio;
import vallelin.sdk.model.SpotImage;
import vallelin.sdk.rest.models.PhraseData;

final class ParcelableAdvertisement extends Advertisement2
{
    /**
     * Reuses the base class's creator rather than declaring one, so unparcelling goes through
     * whatever Advertisement2.CREATOR builds.
     */
    public static Parcelable.Creator<Advertisement2> CREATOR = Advertisement2.CREATOR;

    private final ArrayList<AdAction> actions;
    /**
     * Filled from getActionsList of the written ad; returned by getActionsList here, and its
     * emptiness decides hasMoreInfoAction.
     */
    private final ArrayList<AdAction> moreInfoActions;
    private final ArrayList<PhraseData> phrases;
    private final AdType adType;
    private final String sessionKey;
    private final String requestKey;
    private final String moreInfoAlias;
    private final String nowPlayingText;
    private final String scrollingText;
    private final String targetUrl;
    private final Collection<String> pixelTrackers;
    private final String serverUrl;
    private final String adId;
    private final String adTitle;
    private final SpotAudio busyCueAudio;
    private final SpotAudio introCueAudio;
    private final SpotAudio startCueAudio;
    private final SpotAudio endCueAudio;
    private final SpotAudio failCueAudio;
    private final SpotAudio successCueAudio;
    private final String accountName;
    private final String campaignName;
    private final SpotImage image;
    private final SpotAudio moreInfoAudio;
    private final SpotAudio promptAudio;
    private final SpotAudio rawPromptAudio;
    private final SpotAudio rawMoreInfoAudio;
    /**
     * Written from getDuration as an int, while the three offsets and durations below are longs;
     * the read calls must use the same widths.
     */
    private final int duration;
    private final long skipOffset;
    private final long interstitialSkipOffset;
    private final long maxSpeechDuration;
    private final boolean adEnabled;
    private final boolean debugEnabled;

    /**
     * Each read consumes the next value in the Parcel, so moving or dropping one line here shifts
     * every field after it and reads garbage or throws.
     */
    @SuppressWarnings("unchecked")
    ParcelableAdvertisement(Parcel parcel)
    {
        super();

        actions = parcel.createTypedArrayList(AdAction.CREATOR);
        moreInfoActions = parcel.createTypedArrayList(AdAction.CREATOR);
        phrases = parcel.createTypedArrayList(PhraseData.CREATOR);

        // valueOf throws if the stored name is not an AdType constant; the writer stores
        // adType().name(), so the names match as long as the enum is unchanged.
        adType = AdType.valueOf(parcel.readString());
        serverUrl = parcel.readString();
        sessionKey = parcel.readString();
        requestKey = parcel.readString();
        moreInfoAlias = parcel.readString();
        nowPlayingText = parcel.readString();
        scrollingText = parcel.readString();
        targetUrl = parcel.readString();
        // The writer always writes a list, possibly empty, so this is never null for a Parcel made
        // by writeAdvertisement.
        pixelTrackers = parcel.createStringArrayList();
        adTitle = parcel.readString();
        adId = parcel.readString();
        // writeParcelable records null for a missing clip and readParcelable returns null for it,
        // so absent cues stay absent after the round trip.
        busyCueAudio = parcel.readParcelable(SpotAudio.class.getClassLoader());
        introCueAudio = parcel.readParcelable(SpotAudio.class.getClassLoader());
        startCueAudio = parcel.readParcelable(SpotAudio.class.getClassLoader());
        endCueAudio = parcel.readParcelable(SpotAudio.class.getClassLoader());
        failCueAudio = parcel.readParcelable(SpotAudio.class.getClassLoader());
        successCueAudio = parcel.readParcelable(SpotAudio.class.getClassLoader());
        accountName = parcel.readString();
        campaignName = parcel.readString();
        image = parcel.readParcelable(SpotImage.class.getClassLoader());
        moreInfoAudio = parcel.readParcelable(SpotAudio.class.getClassLoader());
        promptAudio = parcel.readParcelable(SpotAudio.class.getClassLoader());
        rawPromptAudio = parcel.readParcelable(SpotAudio.class.getClassLoader());
        rawMoreInfoAudio = parcel.readParcelable(SpotAudio.class.getClassLoader());
        duration = parcel.readInt();
        skipOffset = parcel.readLong();
        interstitialSkipOffset = parcel.readLong();
        maxSpeechDuration = parcel.readLong();
        // Booleans travel as ints; only 1 reads as true, matching the writer's 1 or 0.
        adEnabled = parcel.readInt() == 1;
        debugEnabled = parcel.readInt() == 1;
    }

    // The write order must match the read order of the Parcel constructor.
    static void writeAdvertisement(final Advertisement2 ad, Parcel dest, int flags)
    {
        // Each collection is copied into an ArrayList because writeTypedList needs a List while
        // the getters only promise a Collection.
        ArrayList<AdAction> actionList = new ArrayList<AdAction>();
        for(AdAction action : ad.getActions())
        {
            actionList.add(action);
        }

        ArrayList<AdAction> moreInfoActionList = new ArrayList<AdAction>();
        // For a ReplyAdvertisement, getActionsList returns the same combined view as getActions,
        // so both lists written here carry every action.
        for(AdAction action : ad.getActionsList())
        {
            moreInfoActionList.add(action);
        }

        ArrayList<PhraseData> phraseList = new ArrayList<PhraseData>();
        for(PhraseData phrase : ad.getPhrases())
        {
            phraseList.add(phrase);
        }

        // The three lists come first, in the order actions, more-info actions, phrases, as the
        // constructor reads them.
        dest.writeTypedList(actionList);
        dest.writeTypedList(moreInfoActionList);
        dest.writeTypedList(phraseList);
        // Stored by enum name so the reader can rebuild it with valueOf; adType() must be non-null
        // here or name() throws.
        dest.writeString(ad.adType().name());
        dest.writeString(ad.getServerUrl());
        dest.writeString(ad.getSessionKey());
        dest.writeString(ad.getRequestKey());
        dest.writeString(ad.getMoreInfoAlias());
        dest.writeString(ad.getNowPlayingText());
        dest.writeString(ad.getScrollingText());
        dest.writeString(ad.targetUrl());
        // Copied into an ArrayList for writeStringList; getPixelTrackers must not return null.
        dest.writeStringList(new ArrayList<String>(ad.getPixelTrackers()));
        dest.writeString(ad.adTitle());
        dest.writeString(ad.adId());
        dest.writeParcelable(ad.getBusyCueAudioClip(), flags);
        dest.writeParcelable(ad.getIntroCueAudio(), flags);
        dest.writeParcelable(ad.getListeningStartCueAudio(), flags);
        dest.writeParcelable(ad.getListeningEndCueAudio(), flags);
        dest.writeParcelable(ad.getRecognitionFailureCueAudio(), flags);
        dest.writeParcelable(ad.getRecognitionSuccessCueAudio(), flags);
        dest.writeString(ad.accountName());
        dest.writeString(ad.campaignName());
        dest.writeParcelable(ad.getImageSpot(), flags);
        dest.writeParcelable(ad.getMoreInfoAudio(), flags);
        dest.writeParcelable(ad.getPromptAudio(), flags);
        dest.writeParcelable(ad.getRawPromptAudio(), flags);
        dest.writeParcelable(ad.getRawMoreInfoAudio(), flags);
        // Primitives close the layout: one int, three longs, then the two flags as ints.
        dest.writeInt(ad.getDuration());
        dest.writeLong(ad.getSkipOffsetMillis());
        dest.writeLong(ad.getInterstitialSkipOffsetMillis());
        dest.writeLong(ad.getMaxSpeechDuration());
        dest.writeInt(ad.isAdEnabled()? 1 : 0);
        dest.writeInt(ad.isDebugEnabled()? 1 : 0);
    }

    @Override
    public boolean isDebugEnabled()
    {
        return debugEnabled;
    }

    @Override
    public String getServerUrl()
    {
        return serverUrl;
    }

    @Override
    public String accountName()
    {
        return accountName;
    }

    @Override
    public String adId()
    {
        return adId;
    }

    @Override
    public String adTitle()
    {
        return adTitle;
    }

    @Override
    public AdType adType()
    {
        return adType;
    }

    @Override
    public Collection<AdAction> getActions()
    {
        return actions;
    }

    @Override
    public Collection<PhraseData> getPhrases()
    {
        return phrases;
    }

    @Override
    public String campaignName()
    {
        return campaignName;
    }

    @Override
    public String getSessionKey()
    {
        return sessionKey;
    }

    /**
     * Zero says the parcel holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String getRequestKey()
    {
        return requestKey;
    }

    @Override
    public String getMoreInfoAlias()
    {
        return moreInfoAlias;
    }

    @Override
    public Collection<AdAction> getActionsList()
    {
        return moreInfoActions;
    }

    @Override
    public SpotAudio getMoreInfoAudio()
    {
        return moreInfoAudio;
    }

    @Override
    public boolean hasMoreInfoAction()
    {
        // True when the more-info list read from the Parcel has at least one entry; the writer
        // never writes a null list.
        return !moreInfoActions.isEmpty();
    }

    @Override
    public SpotAudio getRawMoreInfoAudio()
    {
        return rawMoreInfoAudio;
    }

    @Override
    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    @Override
    public String getScrollingText()
    {
        return scrollingText;
    }

    @Override
    public Collection<String> getPixelTrackers()
    {
        return pixelTrackers;
    }

    @Override
    public SpotAudio getBusyCueAudioClip()
    {
        return busyCueAudio;
    }

    @Override
    public SpotAudio getIntroCueAudio()
    {
        return introCueAudio;
    }

    @Override
    public SpotAudio getListeningStartCueAudio()
    {
        return startCueAudio;
    }

    @Override
    public SpotAudio getListeningEndCueAudio()
    {
        return endCueAudio;
    }

    @Override
    public SpotAudio getRecognitionFailureCueAudio()
    {
        return failCueAudio;
    }

    @Override
    public SpotAudio getRecognitionSuccessCueAudio()
    {
        return successCueAudio;
    }

    @Override
    public SpotImage getImageSpot()
    {
        return image;
    }

    @Override
    public SpotAudio getPromptAudio()
    {
        return promptAudio;
    }

    @Override
    public String targetUrl()
    {
        return targetUrl;
    }

    /**
     * Builds a multi-line debug string from the stored fields; each action adds only its type to
     * the text.
     */
    @Override
    public String toString()
    {
        String s = "Advertisement{" +
                        "busyCueUrl='" + busyCueAudio + '\'' +
                        "\n, targetURL='" + targetUrl() + '\'' +
                        "\n, adType=" + adType() +
                        ", adTitle='" + adTitle() + '\'' +
                        "\n, pixelTracker='" + pixelTrackers + '\'' +
                        "\n, requestKey='" + requestKey + '\'' +
                        "\n, adId='" + adId() + '\'' +
                        "\n, campaignName='" + campaignName() + '\'' +
                        "\n, nowPlayingText='" + nowPlayingText + '\'' +
                        "\n, imageURL='" + image + '\'' +
                        "\n, promptURL='" + promptAudio + '\'' +
                        "\n, tellMeMoreURL='" + moreInfoAudio + '\'' +
                        "\n, introCueUrl='" + introCueAudio + '\'' +
                        "\n, startCueUrl='" + startCueAudio + '\'' +
                        "\n, failCueUrl='" + failCueAudio + '\'' +
                        "\n, successCueUrl='" + successCueAudio + '\'' +
                        "\n, Actions:";

        for(AdAction action : actions)
        {
            s += "\taction type: " + action.getActionType() + " name ";
        }

        return s;
    }

    @Override
    public SpotAudio getRawPromptAudio()
    {
        return rawPromptAudio;
    }

    @Override
    public int getDuration()
    {
        return duration;
    }

    @Override
    public long getSkipOffsetMillis()
    {
        return skipOffset;
    }

    /**
     * Same writer as for live ads, so a snapshot written again is laid out exactly like the ad it
     * was read from.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        writeAdvertisement(this, dest, flags);
    }

    @Override
    public long getInterstitialSkipOffsetMillis()
    {
        return interstitialSkipOffset;
    }

    @Override
    public long getMaxSpeechDuration()
    {
        return maxSpeechDuration;
    }

    @Override
    public boolean isAdEnabled()
    {
        return adEnabled;
    }
}
