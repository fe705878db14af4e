/*
 * Describes one sampled pen position with coordinates, a timestamp, size, tilt, dimensions and a
 * page number, exposed through getters. It is parcelled field by field. SignatureData writes and
 * reads lists of it as a typed list through this CREATOR.
 */
package app.signature.model.sample;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SamplePoint implements Parcelable, Serializable {

    public static final Creator CREATOR = new Creator() {
        @Override
        public SamplePoint createFromParcel(Parcel in) {
            return new SamplePoint(in);
        }

        @Override
        public SamplePoint[] newArray(int size) {
            return new SamplePoint[size];
        }
    };

    private int x;
    private int y;
    private int timestamp;
    private int size;
    private int tilt;
    private int width;
    private int height;
    private int page;

    public int getX() {
        return x;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getY() {
        return y;
    }

    public int getSize() {
        return size;
    }

    public int getTilt() {
        return tilt;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPage() {
        return page;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is x, y, size, tilt, timestamp, and the constructor reads in that same
        // order, so changing one side alone mixes up the values.
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(size);
        dest.writeInt(tilt);
        dest.writeInt(timestamp);
    }


    public SamplePoint(Parcel in) {
        x = in.readInt();
        y = in.readInt();
        size = in.readInt();
        tilt = in.readInt();
        timestamp = in.readInt();
    }

    /**
     * Leaves every int at zero.
     */
    public SamplePoint() {
    }
}
