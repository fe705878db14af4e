/*
 * Lists kinds of action and parcels each one as its ordinal, which CREATOR maps back through
 * values(). Reordering or inserting constants changes what numbers already written to a parcel
 * mean.
 */
package app.sign.types;

import android.os.Parcel;
import android.os.Parcelable;

public enum ActionType implements Parcelable {
    sign,
    pen,
    auth,
    biometric,
    sca,
    scs;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ActionType> CREATOR = new Creator<ActionType>() {
        public ActionType createFromParcel(Parcel in) {
            // An int outside 0..5 throws ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        public ActionType[] newArray(int size) {
            return new ActionType[size];
        }
    };
}
