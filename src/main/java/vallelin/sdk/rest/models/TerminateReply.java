/*
 * Holds the reply to a terminate call as Gson fills it in; the private no-argument constructor
 * leaves creation to deserialization, and each accessor returns its field directly.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

/*
 *
 * This class encapsulates the reply from the Creative Selection API to a
 * {@link vallelin.sdk.rest.models.TerminateCall}
 */
public class TerminateReply
{
    @SerializedName("errorCode")
    private String mErrorCode;

    @SerializedName("errorMessage")
    private String mErrorMessage;

    @SerializedName("success")
    private Boolean mSuccess;

    @SerializedName("requestKey")
    private String mRequestKey;

    private TerminateReply() {}

    public String errorCode() { return mErrorCode; }

    public String erroreMessage() { return mErrorMessage; }

    /**
     * A reply with no success field counts as failure rather than unboxing null.
     */
    public boolean isSuccess() { return mSuccess != null && mSuccess; }

    public String requestKey()
    {
        return mRequestKey;
    }
}
