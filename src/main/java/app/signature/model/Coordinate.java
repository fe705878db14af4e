/*
 * Parcelable point with integer x and y and an enabled flag that defaults to true. The no-argument
 * constructor yields (0, 0) and enabled.
 */
package app.signature.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Coordinate implements Parcelable {

    private int x;
    private int y;

    private boolean enabled = true;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order x, y, flag must match the Parcel constructor. The flag is written as an
        // int, 1 for true and 0 for false.
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(enabled ? 1 : 0);
    }

    public Coordinate(Parcel in) {
        x = in.readInt();
        y = in.readInt();
        // Any value other than 1 reads back as false.
        enabled = in.readInt() == 1;
    }

    public Coordinate() {

    }


    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Coordinate createFromParcel(Parcel source) {
            return new Coordinate(source);
        }

        @Override
        public Coordinate[] newArray(int size) {
            return new Coordinate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
