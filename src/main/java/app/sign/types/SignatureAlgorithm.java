/*
 * Lists RSA signature algorithms whose constant names match the standard Java signature names,
 * such as SHA256withRSA. A value is parcelled as its ordinal and restored through values(), so the
 * constant order must stay fixed.
 */
package app.sign.types;

import android.os.Parcel;
import android.os.Parcelable;

public enum SignatureAlgorithm implements Parcelable{
    SHA1withRSA,
    SHA256withRSA,
    SHA384withRSA,
    SHA512withRSA;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SignatureAlgorithm> CREATOR = new Creator<SignatureAlgorithm>() {
        public SignatureAlgorithm createFromParcel(Parcel in) {
            // Valid ordinals are 0..3; any other int throws ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        public SignatureAlgorithm[] newArray(int size) {
            return new SignatureAlgorithm[size];
        }
    };
}
