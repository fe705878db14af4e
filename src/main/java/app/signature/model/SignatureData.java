/*
 * Holds one captured signature: tool type, placement (offset, vertical scale, bounds), a
 * timestamp, signer details, a completion flag, device details and the sampled points. It moves
 * between Android components as a Parcel through writeToParcel and the Parcel constructor, which
 * must handle the same fields in the same order. It is also Serializable for plain Java
 * serialization. Only scale, offset, tool type, bounds and timestamp have setters; the other
 * fields get values only when rebuilt from a Parcel.
 */
package app.signature.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.signature.model.sample.DeviceInfo;
import app.signature.model.sample.SamplePoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"UnusedDeclaration"})
public class SignatureData implements Parcelable, Serializable {

    public static final Creator CREATOR = new Creator() {
        @Override
        public SignatureData createFromParcel(Parcel in) {
            return new SignatureData(in);
        }

        @Override
        public SignatureData[] newArray(int size) {
            return new SignatureData[size];
        }
    };
    private float scaleY;
    private float offsetX;
    private ToolType toolType;
    private List<SamplePoint> points;
    private SignArea bounds;
    private long timestamp;
    private String signerName;
    private boolean complete;
    private String signerId;
    private DeviceInfo deviceInfo;

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getSignerName() {
        return signerName;
    }

    public String getSignerId() {
        return signerId;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public ToolType getToolType() {
        return toolType;
    }

    public List<SamplePoint> getPoints() {
        return points;
    }

    public SignArea getBounds() {
        return bounds;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setToolType(ToolType toolType) {
        this.toolType = toolType;
    }

    public void setBounds(SignArea bounds) {
        this.bounds = bounds;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the wire format. Each write has a matching read at the same position in
        // the Parcel constructor, so adding, dropping or reordering a field here without the same
        // change there shifts every later read.
        dest.writeParcelable(toolType, flags);
        dest.writeFloat(offsetX);
        dest.writeFloat(scaleY);
        dest.writeParcelable(bounds, flags);
        dest.writeLong(timestamp);
        dest.writeString(signerName);
        // The flag travels as an int, 1 for true and 0 for false; the reader maps any nonzero
        // value back to true.
        dest.writeInt(complete ? 1 : 0);
        dest.writeString(signerId);
        dest.writeParcelable(deviceInfo, flags);
        // Points are written last, as a typed list. The constructor reads them with
        // SamplePoint.CREATOR.
        dest.writeTypedList(points);
    }


    public SignatureData(Parcel in) {
        toolType = in.readParcelable(ToolType.class.getClassLoader());
        offsetX = in.readFloat();
        scaleY = in.readFloat();
        bounds = in.readParcelable(SignArea.class.getClassLoader());
        timestamp = in.readLong();
        signerName = in.readString();
        complete = in.readInt() != 0;
        signerId = in.readString();
        deviceInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
        // readTypedList fills the list it is given, so a fresh list is created first and points
        // always holds a list after unparcelling.
        points = new ArrayList<SamplePoint>();
        in.readTypedList(points,SamplePoint.CREATOR);
    }


    // Tool kinds are parcelled by ordinal position. Reordering or inserting constants changes what
    // an already-written int decodes to: a stored 2 means STYLUS only while STYLUS stays third.
    // values() has five entries, so any int outside 0 to 4 throws on decode.
    public enum ToolType implements Parcelable {

        FINGER, SPEN, STYLUS, MOUSE, UNKNOWN;


        /**
         * Parcelable
         */
        public static final Parcelable.Creator<ToolType> CREATOR = new Parcelable.Creator<ToolType>() {
            @Override
            public ToolType createFromParcel(Parcel in) {
                return ToolType.values()[in.readInt()];
            }

            @Override
            public ToolType[] newArray(int size) {
                return new ToolType[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
    }

    // Leaves every field at its Java default (null, zero, false) for callers that fill it through
    // setters, as CanvasSigner does.
    public SignatureData() {
    }

}
