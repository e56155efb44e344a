/*
 * Advertisement backed directly by a server AdRequestReply. Most getters read from the reply on
 * every call, and audio URLs are resolved into SpotAudio through the inherited getSpotAudio. Where
 * the reply has no cue URL, the inherited cue is used instead. The constructor adds one extra
 * EXPANSION action when the reply has a more-info URL, and getActions yields the reply's actions
 * followed by that action. Parcelling goes through ParcelableAdvertisement.writeAdvertisement,
 * which evaluates these getters once and stores the values as fixed fields.
 */
package vallelin.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import vallelin.sdk.cache.Cache2;
import vallelin.sdk.model.ActionType;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.AdLength;
import vallelin.sdk.model.AdType;
import vallelin.sdk.model.SpotAudio;
import vallelin.sdk.model.SpotImage;
import vallelin.sdk.rest.models.AdRequestAction;
import vallelin.sdk.rest.models.AdRequestReply;
import vallelin.sdk.rest.models.PhraseData;
import vallelin.sdk.speech.PhraseMatcher;

final class ReplyAdvertisement extends InternalAdvertisement
{
    public static Parcelable.Creator<Advertisement2> CREATOR = Advertisement2.CREATOR;

    /**
     * Converts one reply action into an AdAction: it copies the install URL, phone number, web URL
     * and custom data, then sets the phrases of the action type.
     */
    private static final class RequestAdAction extends AdAction
    {
        public static final Parcelable.Creator<AdAction> CREATOR = AdAction.CREATOR;

        public RequestAdAction(final AdRequestAction action)
        {
            super(ActionType.matchStringToActionType(action.actionType()));

            setInstallString(action.downloadUrlAndroid());
            setNumberString(action.phoneNumber());
            setWebURLString(action.gotoUrl());
            setCustomData(action.customData());

            String trailingUrl = action.trailingForegroundAudioUrl();

            // Skips both a missing value and the literal text "null", so that text never becomes a
            // trailing audio URL.
            if(trailingUrl != null && !trailingUrl.equals("null"))
            {
                setTrailingAudioUrl(trailingUrl);
            }

            // Homophones come from the defaults for the action type; a non-empty custom phrase
            // then replaces only the phrase, not the homophones.
            getActionType().setHomophones(PhraseMatcher.phrasesFor(getActionType()));

            if(!TextUtils.isEmpty(action.customPhrase()))
            {
                getActionType().setPhrase(action.customPhrase());
            }
        }
    }

    /**
     * Read only by getSkipOffsetMillis, for its timeout.
     */
    private final AdRequest2 config;
    private final AdRequestReply reply;
    private final List<AdAction> moreInfoActions;
    private final PhraseMatcher homophoneResolver;

    public ReplyAdvertisement(final AdRequest2 config, final SessionInfo session, final AdRequestReply reply, Cache2 cache)
    {
        super(session, cache);

        this.config = config;
        this.reply = reply;
        this.homophoneResolver = new PhraseMatcher(session.getVoiceConfig());

        // Holds zero or one action: the EXPANSION action, present only when the reply has a
        // more-info URL.
        List<AdAction> moreInfoActionList = new LinkedList<AdAction>();

        if(reply.hasMoreInfoUrl())
        {
            AdAction moreInfoAction = new AdAction(ActionType.EXPANSION);

            // With an alias, the phrase is the alias, and keyword and homophones come from the
            // matching reply phrase if there is one; with no match they stay as AdAction set them.
            // Without an alias, the default homophones for EXPANSION are used.
            if(reply.hasMoreInfoAlias())
            {
                moreInfoAction.getActionType().setPhrase(reply.moreInfoAlias());

                final PhraseData phrase = findAliasPhrase(reply);

                if(phrase != null)
                {
                    moreInfoAction.getActionType().setKeyword(phrase.keyword());
                    moreInfoAction.getActionType().setHomophones(phrase.homophones());
                }
            }
            else
            {
                moreInfoAction.getActionType().setHomophones(PhraseMatcher.phrasesFor(moreInfoAction.getActionType()));
            }

            moreInfoActionList.add(moreInfoAction);
        }

        // Fixed after construction; every iteration of getActions reads this same list.
        moreInfoActions = moreInfoActionList;
    }

    // Returns the last phrase matching the more-info alias, or null.
    private static PhraseData findAliasPhrase(final AdRequestReply reply)
    {
        PhraseData result = null;
        for(PhraseData phrase : reply.phrases())
        {
            if(phrase.phraseEquals(reply.moreInfoAlias()))
            {
                result = phrase;
            }
        }

        return result;
    }

    @Override
    public boolean isDebugEnabled()
    {
        // Passes false as the fallback, so debug stays off unless the reply says otherwise.
        return reply.optDebugEnabled(false);
    }

    @Override
    public String accountName()
    {
        return reply.accountName();
    }

    @Override
    public String adId()
    {
        return reply.adId();
    }

    @Override
    public String adTitle()
    {
        return reply.adName();
    }

    @Override
    public AdType adType()
    {
        // Derived from the reply on each call, not cached.
        return AdType.fromReply(reply);
    }

    // Read-only view: the reply's actions first, then the more-info actions.
    @Override
    public Collection<AdAction> getActions()
    {
        // A new view is built on each call, and each pass wraps every reply action in a fresh
        // RequestAdAction, so two passes never return the same object for a reply action.
        return new AbstractCollection<AdAction>() {
            @Override
            public Iterator<AdAction> iterator()
            {
                return new Iterator<AdAction>() {
                    final Iterator<AdRequestAction> requestActionIterator = reply.adRequestActions().iterator();
                    final Iterator<AdAction> moreInfoIterator = moreInfoActions.iterator();

                    @Override
                    public boolean hasNext()
                    {
                        return requestActionIterator.hasNext() || moreInfoIterator.hasNext();
                    }

                    @Override
                    public AdAction next()
                    {
                        // All reply actions are returned before the more-info ones; once both are
                        // used up, the LinkedList iterator throws NoSuchElementException.
                        if(requestActionIterator.hasNext())
                        {
                            return new RequestAdAction(requestActionIterator.next());
                        }
                        else
                        {
                            return moreInfoIterator.next();
                        }
                    }

                    @Override
                    public void remove()
                    {
                        throw new UnsupportedOperationException("Modifications are not allowed.");
                    }
                };
            }

            @Override
            public int size()
            {
                // Counts without iterating: for example, 2 reply actions plus a more-info URL
                // gives 2 + 1 = 3.
                return reply.adRequestActions().size() + moreInfoActions.size();
            }
        };
    }

    @Override
    public Collection<PhraseData> getPhrases()
    {
        return reply.phrases();
    }

    @Override
    public String campaignName()
    {
        return reply.campaignName();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String getRequestKey()
    {
        return reply.requestKey();
    }

    @Override
    public String getMoreInfoAlias()
    {
        return reply.moreInfoAlias();
    }

    @Override
    public Collection<AdAction> getActionsList()
    {
        // Returns the same combined view as getActions, not the more-info actions alone.
        return getActions();
    }

    @Override
    public SpotAudio getMoreInfoAudio()
    {
        return getSpotAudio(reply.moreInfoUrl());
    }

    @Override
    public boolean hasMoreInfoAction()
    {
        // Depends only on the ad type, not on whether the more-info action was built: every type
        // except BRANDING and ENGAGEMENT gives true.
        final AdType type = AdType.fromReply(reply);
        return !(type == AdType.BRANDING || type == AdType.ENGAGEMENT);
    }

    @Override
    public SpotAudio getRawMoreInfoAudio()
    {
        return getSpotAudio(reply.rawMoreInfoUrl());
    }

    @Override
    public String getNowPlayingText()
    {
        return reply.nowPlayingText();
    }

    @Override
    public String getScrollingText()
    {
        return reply.scrollingText();
    }

    @Override
    public Collection<String> getPixelTrackers()
    {
        // At most one tracker: a single-element set when the reply has a URL, otherwise an empty
        // list.
        return reply.pixelTrackingUrl() != null ? Collections.singleton(reply.pixelTrackingUrl()) : Collections.<String>emptyList();
    }

    @Override
    public SpotAudio getBusyCueAudioClip()
    {
        return getSpotAudio(reply.busyCueUrl());
    }

    @Override
    public SpotAudio getIntroCueAudio()
    {
        String cueUrl = reply.introductoryCueUrl();

        // A null cue URL in the reply falls back to the inherited cue; the next four cue getters
        // follow the same rule.
        return (cueUrl != null) ? getSpotAudio(cueUrl) : super.getIntroCueAudio();
    }

    @Override
    public SpotAudio getListeningStartCueAudio()
    {
        String cueUrl = reply.listeningStartCueUrl();

        return (cueUrl != null) ? getSpotAudio(cueUrl) : super.getListeningStartCueAudio();
    }

    @Override
    public SpotAudio getListeningEndCueAudio()
    {
        String cueUrl = reply.listeningEndCueUrl();

        return (cueUrl != null) ? getSpotAudio(cueUrl) : super.getListeningEndCueAudio();
    }

    @Override
    public SpotAudio getRecognitionFailureCueAudio()
    {
        String cueUrl = reply.recognitionFailureCueUrl();

        return (cueUrl != null) ? getSpotAudio(cueUrl) : super.getRecognitionFailureCueAudio();
    }

    @Override
    public SpotAudio getRecognitionSuccessCueAudio()
    {
        String cueUrl = reply.recognitionSuccessCueUrl();

        return (cueUrl != null) ? getSpotAudio(cueUrl) : super.getRecognitionSuccessCueAudio();
    }

    @Override
    public SpotImage getImageSpot()
    {
        String url = reply.imageUrl();

        // The image is created once per URL and kept in the spot cache; a null URL is stored as a
        // null image, and the cast needs the entry under this URL to be a SpotImage.
        if(!spotAudioCache.containsKey(url))
        {
            SpotImage image = url == null? null : new SpotImage(url, audioCache);
            spotAudioCache.put(url, image);
        }

        return (SpotImage) spotAudioCache.get(url);
    }

    @Override
    public SpotAudio getPromptAudio()
    {
        return getSpotAudio(reply.promptUrl());
    }

    @Override
    public String targetUrl()
    {
        return reply.targetUrl();
    }

    @Override
    public String toString()
    {
        // Built from the getters, so logging an ad resolves every cue, prompt and image spot
        // through the same lookups as playback.
        String s = "Advertisement{" +
                        "busyCueUrl='" + getBusyCueAudioClip() + '\'' +
                        "\n, targetURL='" + targetUrl() + '\'' +
                        "\n, adType=" + adType() +
                        ", adTitle='" + adTitle() + '\'' +
                        "\n, pixelTracker='" + getPixelTrackers() + '\'' +
                        "\n, requestKey='" + reply.requestKey() + '\'' +
                        "\n, adId='" + adId() + '\'' +
                        "\n, campaignName='" + campaignName() + '\'' +
                        "\n, nowPlayingText='" + reply.nowPlayingText() + '\'' +
                        "\n, imageURL='" + getImageSpot() + '\'' +
                        "\n, promptURL='" + getPromptAudio() + '\'' +
                        "\n, tellMeMoreURL='" + getMoreInfoAudio() + '\'' +
                        "\n, introCueUrl='" + getIntroCueAudio() + '\'' +
                        "\n, startCueUrl='" + getListeningStartCueAudio() + '\'' +
                        "\n, failCueUrl='" + getRecognitionFailureCueAudio() + '\'' +
                        "\n, successCueUrl='" + getRecognitionSuccessCueAudio() + '\'' +
                        "\n, Actions:";

        for(AdAction action : getActions())
        {
            s += "\taction type: " + action.getActionType() + " name ";
        }

        return s;
    }

    @Override
    public SpotAudio getRawPromptAudio()
    {
        return getSpotAudio(reply.rawPromptUrl());
    }

    @Override
    public int getDuration()
    {
        // Passes the twenty-second length as the fallback when the reply gives no duration.
        return reply.optDuration(AdLength.TWENTY_SECOND.length);
    }

    @Override
    public long getSkipOffsetMillis()
    {
        // A negative request timeout means none was set, and the inherited skip offset is used.
        return config.timeoutMillis < 0 ? super.getSkipOffsetMillis() : config.timeoutMillis;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Every getter is evaluated once here, so the Parcel holds the reply's values as they
        // stand at write time.
        ParcelableAdvertisement.writeAdvertisement(this, dest, flags);
    }

    @Override
    public boolean isAdEnabled()
    {
        // Passes false as the fallback, so the ad stays disabled unless the reply enables it.
        return reply.optAdEnabled(false);
    }
}
