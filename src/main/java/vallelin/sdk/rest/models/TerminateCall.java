package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

/*
 * Encapsulates a terminate call.
 */
public class TerminateCall
{
    @SerializedName("sessionKey")
    private String mSessionKey;

    // This class can not be constructed outside of the builder
    private TerminateCall() {}

    /**
     * Package-private. Builder has no build(), so instances are made here or by Gson.
     */
    TerminateCall(TerminateCall.Builder aBuilder)
    {
        mSessionKey = aBuilder.sessionKey;
    }

    public String sessionKey() {
        return mSessionKey;
    }

    /**
     * Builds a TerminateCall object for the Creative Selection API
     */
    public static class Builder
    {
        private String sessionKey;

        public Builder sessionKey(String aSessionKey)
        {
            sessionKey = aSessionKey;
            return this;
        }
    }
}
