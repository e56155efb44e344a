/*
 * Holds immutable ad request parameters, built only through the nested builder. Building from an
 * existing request copies everything except the session and timeout, so AdManager.requestAd can
 * attach the current session to a copy. isDfpAd decides whether the DFP fields count, and toString
 * prints a tab-indented multi-line summary.
 */
package vallelin.sdk;

import java.util.HashSet;
import java.util.Iterator;

import vallelin.sdk.model.AdLength;
import vallelin.sdk.model.UserData;

/**
 * An AdRequest contains the information needed to request an Advertisement
 * from {@link Xapp#xappAds()}.
 */
public final class AdRequest2 {
    public final String adName;

    public final String dfpNetworkId, dfpAdUnit;
    public final AdLength adLength;
    public final UserData userData;
    public final boolean showingLatest;

    /**
     * Null from either builder constructor; AdManager.requestAd sets it on the copy it sends.
     */
    public final SessionInfo session;
    final String genre;
    final String stationFormat;
    final HashSet<String> keywords;
    /**
     * Both shown builder constructors set this to -1, and nothing shown changes it.
     */
    final long timeoutMillis;

    /**
     * Whitespace-only ids count as absent: "  " trims to "" and gives false, and null gives false
     * too.
     */
    public final boolean isDfpAd() {
        return dfpNetworkId != null && !dfpNetworkId.trim().equals("");
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder("\n\tAdRequest:\n");

        builder.append("\tAdName: ").append(adName);
        builder.append("\n\tAdLength: ").append(adLength).append("\n\tGenre: ").append(genre);
        builder.append("\n\tStation Format: ").append(stationFormat).append("\n\tShowing latest?: ").append(showingLatest);
        builder.append("\n\tIs Dfp Ad?: ").append(isDfpAd());

        // The DFP unit and network are printed only when isDfpAd is true.
        if (isDfpAd()) {
            builder.append("\n\tdfpAdUnit: ").append(dfpAdUnit).append("\n\tdfpNetworkId: ").append(dfpNetworkId);
        }

        // A null or empty set adds nothing. {"a","b"} prints as "a, b" in the set's iteration
        // order, with no trailing separator.
        if (keywords != null && keywords.size() > 0) {
            builder.append("\n\tKeywords: ");
            Iterator<String> keys = keywords.iterator();
            while (keys.hasNext()) {
                builder.append(keys.next());
                if (keys.hasNext())
                    builder.append(", ");
            }
        }

        return builder.toString();
    }

    AdRequest2(AdRequestBuilder builder) {
        adName = builder.adName;
        adLength = builder.adLength;
        genre = builder.genre;
        stationFormat = builder.stationFormat;
        // Copies the keyword set, so later changes to the builder's set do not reach the built
        // request.
        keywords = builder.keywords != null ? new HashSet<>(builder.keywords) : null;
        showingLatest = builder.showingLatest;
        dfpAdUnit = builder.dfpAdUnit;
        dfpNetworkId = builder.dfpNetworkId;
        userData = builder.userData;
        session = builder.session;
        timeoutMillis = builder.timeoutMillis;
    }

    public static final class AdRequestBuilder {
        SessionInfo session;
        HashSet<String> keywords;
        String adName, dfpNetworkId, dfpAdUnit;
        AdLength adLength;
        UserData userData;
        String genre, stationFormat;
        long timeoutMillis;
        boolean showingLatest;

        /**
         * Defaults are null references, timeout -1 and showingLatest false.
         */
        AdRequestBuilder() {
            this.session = null;
            keywords = null;
            adName = dfpNetworkId = dfpAdUnit = null;
            adLength = null;
            userData = null;
            genre = stationFormat = null;
            timeoutMillis = -1;
            showingLatest = false;
        }

        /** Copies the request's fields except the session and the timeout. */
        AdRequestBuilder(AdRequest2 other) {
            // A null source yields the same defaults as the no-argument constructor.
            if (other != null) {
                this.keywords = other.keywords != null ? new HashSet<>(other.keywords) : null;
                this.adName = other.adName;
                this.adLength = other.adLength;
                this.genre = other.genre;
                this.stationFormat = other.stationFormat;
                this.showingLatest = other.showingLatest;
                this.dfpNetworkId = other.dfpNetworkId;
                this.dfpAdUnit = other.dfpAdUnit;
                this.userData = other.userData;
                this.timeoutMillis = -1;
            } else {
                this.session = null;
                keywords = null;
                adName = dfpNetworkId = dfpAdUnit = null;
                adLength = null;
                userData = null;
                genre = stationFormat = null;
                timeoutMillis = -1;
                showingLatest = false;
            }
        }

        /** Clears the DFP network id and ad unit, so the request is no DFP ad request.*/
        public final AdRequestBuilder clearDfp() {
            // Returns the builder so calls can be chained before build.
            dfpNetworkId = dfpAdUnit = null;
            return this;
        }

        /**
         * Each call makes a new request with its own copy of the keyword set.
         */
        public final AdRequest2 build() {
            return new AdRequest2(this);
        }
    }
}
