/*
 * Request body for the ad_request endpoint, assembled through the nested Builder and serialized by
 * Gson under the SerializedName keys. The constructor copies the builder's values and derives dfp
 * from whether a DfpAdRequest was supplied, so the flag and the nested request cannot disagree.
 * The getters expose the stored values and toString dumps them as text.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

public class AdRequestCall {
    /**
     * Serialized under the key context, not adRequestContext.
     */
    @SerializedName("context")
    private AdRequestContext adRequestContext = null;
    @SerializedName("duration")
    private Integer          duration         = null;
    @SerializedName("adName")
    private String           adName           = null;
    @SerializedName("demo")
    private Boolean          demo             = null;
    @SerializedName("audioRouteName")
    private String           audioRouteName   = null;
    @SerializedName("latestAd")
    private Boolean          latestAd         = null;
    @SerializedName("dfp")
    private Boolean          dfp              = null;
    @SerializedName("dfpRequest")
    private DfpAdRequest     dfpRequest       = null;
    @SerializedName("adId")
    private String           adId             = null;
    @SerializedName("sessionKey")
    private String           sessionKey       = null;
    @SerializedName("audioRouteType")
    private String           audioRouteType   = null;

    /**
     * This package-private no-argument constructor leaves every field null; objects meant for
     * sending come from the Builder.
     */
    AdRequestCall() {

    }

    AdRequestCall(Builder builder){
        this.adRequestContext = builder.adContext;
        this.dfpRequest = builder.dfpRequestObj;
        this.duration = builder.duration;
        this.adName = builder.adName;
        // demo and duration come from primitive builder fields, so a built call always carries
        // them, as false and 0 when never set.
        this.demo = builder.demo;
        this.audioRouteName = builder.audioRouteName;
        this.audioRouteType = builder.audioRouteType;
        this.latestAd = builder.latestAd;
        // Example: with dfpRequest(null), as RestModelFactory passes for non-DFP ads, dfp becomes
        // false rather than null, and a default Gson leaves dfpRequest out of the JSON.
        this.dfp = builder.dfpRequestObj != null;
        this.adId = builder.adId;
        this.sessionKey = builder.sessionKey;
    }

    public String adId() {
        return adId;
    }

    public String adName() {
        return adName;
    }

    public AdRequestContext adRequestContext() {
        return adRequestContext;
    }

    public String audioRouteName() { return audioRouteName; }

    public String audioRouteType() { return audioRouteType; }

    public Boolean demo() {
        return demo;
    }

    public Boolean dfp() {
        return dfp;
    }

    public DfpAdRequest dfpRequest() {
        return dfpRequest;
    }

    public Integer duration() {
        return duration;
    }

    public Boolean latestAd() {
        return latestAd;
    }

    public String sessionKey() {
        return sessionKey;
    }

    /**
     * Prints all eleven fields, including the nested context and DFP request through their own
     * toString.
     */
    @Override
    public String toString()  {
        return "class AdRequestCall {\n" +
                "  context: " + adRequestContext + "\n" +
                "  duration: " + duration + "\n" +
                "  adName: " + adName + "\n" +
                "  demo: " + demo + "\n" +
                "  audioRouteName: " + audioRouteName + "\n" +
                "  latestAd: " + latestAd + "\n" +
                "  dfp: " + dfp + "\n" +
                "  dfpRequest: " + dfpRequest + "\n" +
                "  adId: " + adId + "\n" +
                "  sessionKey: " + sessionKey + "\n" +
                "  audioRouteType: " + audioRouteType + "\n" +
                "}\n";
    }

    /**
     * Collects values in any order; each setter overwrites the previous value and returns the
     * builder for chaining. Unset reference fields stay null. latestAd is a Boolean, so it can
     * remain null and be omitted from the JSON.
     */
    public static class Builder {
        private AdRequestContext adContext;
        private boolean          demo;
        private int              duration;
        private DfpAdRequest     dfpRequestObj;
        private String           adName;
        private String           audioRouteName;
        private String           audioRouteType;
        private Boolean          latestAd;
        private String           adId;
        private String           sessionKey;

        public Builder(){}

        public Builder adId(String adId) {
            this.adId = adId;
            return this;
        }

        public Builder adName(String adName) {
            this.adName = adName;
            return this;
        }

        public Builder adRequestContext(AdRequestContext adContext) {
            this.adContext = adContext;
            return this;
        }

        public Builder audioRouteName(String audioRouteName) {
            this.audioRouteName = audioRouteName;
            return this;
        }

        public Builder audioRouteType(String audioRouteType) {
            this.audioRouteType = audioRouteType;
            return this;
        }

        /**
         * Can be called repeatedly. Each call makes a new AdRequestCall from the builder's current
         * values, and later changes to the builder do not reassign fields of calls already built.
         */
        public AdRequestCall build() {
            return new AdRequestCall(this);
        }

        public Builder demo(boolean demo) {
            this.demo = demo;
            return this;
        }

        public Builder dfpRequest(DfpAdRequest dfpRequest) {
            this.dfpRequestObj = dfpRequest;
            return this;
        }

        /**
         * RestModelFactory passes AdLength.length here; 0 is sent if this is never called.
         */
        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder latestAd(Boolean latestAd) {
            this.latestAd = latestAd;
            return this;
        }

        public Builder sessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
            return this;
        }
    }
}
