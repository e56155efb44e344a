/*
 * Describes a server strategy: its id and name, the permission it concerns, its requirements and
 * an ordered list of creatives. Accessors guard against missing JSON keys. permissionAndroidName
 * maps the server's permission type to an Android manifest permission string.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Strategy {

    @SerializedName("id")
    private Integer mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("permissionType")
    private String mPermissionType;

    @SerializedName("requirements")
    private Requirement mRequirements;

    @SerializedName("creatives")
    private ArrayList<Creative> mCreatives;

    public Creative creativeAt(int index) {
        // An index at or past the end, or a missing list, gives null; a negative index reaches get
        // and throws IndexOutOfBoundsException.
        return mCreatives != null && index < mCreatives.size() ? mCreatives.get(index) : null;
    }

    public int id() {
        return (mId != null) ? mId : -1;
    }

    public String name() {
        return mName;
    }

    public int numberOfCreatives() {
        return mCreatives != null ? mCreatives.size() : 0;
    }

    public String permissionAndroidName() {
        String permission = null;

        if (mPermissionType != null) {
            // Matching is case-sensitive, and any type other than bluetooth or microphone leaves
            // the result null.
            switch (mPermissionType) {
                case "bluetooth":
                    permission = android.Manifest.permission.BLUETOOTH;
                    break;

                case "microphone":
                    permission = android.Manifest.permission.RECORD_AUDIO;
                    break;
            }
        }

        return permission;
    }

    public String permissionType() {
        return mPermissionType;
    }

    public Requirement requirements() {
        return mRequirements;
    }
}
