/*
 * Holds the code and description the server returns for a report, filled by Gson.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

public class ReportResponse {
    @SerializedName("code")
    private Integer mCode;

    @SerializedName("description")
    private String mDescription;

    ReportResponse() {

    }

    public int code() {
        // A missing code key reads as -1 rather than failing when null is unboxed.
        return mCode != null ? mCode : -1;
    }

    public String description() {
        return mDescription;
    }

    @Override
    public String toString() {
        return
                "ReportResponse: {\n" +
                        "\tcode: " + mCode + "\n" +
                        "\tdescription: " + mDescription + "\n" +
                        "}";
    }

}
