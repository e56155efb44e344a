/*
 * Holds the reply fields shared by REST calls, parsed by Gson: a success flag, a request key, and
 * an error code and message.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

public class RestReply {
    @SerializedName("success")
    private Boolean mSuccess;

    @SerializedName("requestKey")
    private String mRequestKey;

    @SerializedName("errorMessage")
    private String mErrorMessage;

    @SerializedName("errorCode")
    private String mErrorCode;

    private RestReply() {

    }

    public String errorCode() {
        return mErrorCode;
    }

    public String erroreMessage() {
        return mErrorMessage;
    }

    public boolean isSuccess() {
        // A missing success key counts as failure, the same as an explicit false.
        return mSuccess != null && mSuccess;
    }

    public String requestKey() {
        return mRequestKey;
    }

}
