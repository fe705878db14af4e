/*
 * Rectangle given by four public integer edges that can be copied through a Parcel or through Java
 * serialization. The Parcel constructor reads left, top, right and bottom in the same order
 * writeToParcel writes them. No ordering between the edges is enforced.
 */
package app.signature.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SignArea implements Parcelable, Serializable {

    public int left;
    public int top;
    public int right;
    public int bottom;

    /**
     * Leaves every edge at 0.
     */
    public SignArea() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(left);
        dest.writeInt(top);
        dest.writeInt(right);
        dest.writeInt(bottom);
    }

    public SignArea(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public SignArea(Parcel in) {
        left = in.readInt();
        top = in.readInt();
        right = in.readInt();
        bottom = in.readInt();
    }


    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public SignArea createFromParcel(Parcel source) {
            return new SignArea(source);
        }

        @Override
        public SignArea[] newArray(int size) {
            return new SignArea[size];
        }
    };
}
