package vallelin.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the major types of phone call that could possibly occur.
 */
public enum CallType implements Parcelable
{
    /**
     * A user initiated call
     */
    USER_INITIATED, 
    /**
     * A server initiated call
     */
    SERVER_INITIATED;

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<CallType> CREATOR = new Parcelable.Creator<CallType>()
    {

        @Override
        public CallType createFromParcel(Parcel source)
        {
            // Reads back the ordinal written by writeToParcel, so reordering or inserting
            // constants breaks parcels written earlier.
            return values()[source.readInt()];
        }

        @Override
        public CallType[] newArray(int size)
        {
            return new CallType[size];
        }
    };

    @Override
    public void writeToParcel(Parcel target, int flags)
    {
        target.writeInt(this.ordinal());
    }
}
