package com.talvivan.lib.bean.sign;

import android.os.Parcel;
import android.os.Parcelable;

/** The signature format the platform produces. */
public enum TypeFormatSign implements Parcelable {
    PADES, XADES, CADES;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<TypeFormatSign> CREATOR = new Creator<TypeFormatSign>() {
        @Override
        public TypeFormatSign createFromParcel(Parcel in) {
            return TypeFormatSign.valueOf(in.readString());
        }

        @Override
        public TypeFormatSign[] newArray(int size) {
            return new TypeFormatSign[size];
        }
    };
}
