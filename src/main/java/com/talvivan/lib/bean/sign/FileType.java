package com.talvivan.lib.bean.sign;

import android.os.Parcel;
import android.os.Parcelable;

/** The kind of a file sent to the platform: its name, extension and MIME type. */
public class FileType implements Parcelable {

    private final String name;
    private final String extension;
    private final String mimeType;

    public FileType(String name, String extension, String mimeType) {
        this.name = name;
        this.extension = extension;
        this.mimeType = mimeType;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(extension);
        dest.writeString(mimeType);
    }

    public static final Creator<FileType> CREATOR = new Creator<FileType>() {
        @Override
        public FileType createFromParcel(Parcel in) {
            return new FileType(in.readString(), in.readString(), in.readString());
        }

        @Override
        public FileType[] newArray(int size) {
            return new FileType[size];
        }
    };
}
