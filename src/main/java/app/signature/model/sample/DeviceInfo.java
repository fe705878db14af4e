/*
 * Carries the recording device's maker, model, OS version and capture start and end times, plus
 * accuracy and location fields, all behind read-only getters. It travels as a Parcel through
 * writeToParcel and the Parcel constructor and is also Serializable. SignatureData embeds it as a
 * nested Parcelable.
 */
package app.signature.model.sample;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class DeviceInfo implements Parcelable, Serializable {

    /**
     * createFromParcel delegates to the Parcel constructor; SignatureData reads this type with
     * readParcelable and this class's loader.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
    private String manufacturer;
    private String model;
    private String osVersion;
    private long startTime;
    private long endTime;
    private float accuracy;
    private String locationData;
    private String locationInfo;
    private double latitude;
    private double longitude;

    public String getManufacturer() {
        return manufacturer;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getModel() {
        return model;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public long getEndTime() {
        return endTime;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public String getLocationData() {
        return locationData;
    }

    public String getLocationInfo() {
        return locationInfo;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Three strings and then two longs are written. The Parcel constructor reads back exactly
        // these five in this order, so the two methods must change together.
        dest.writeString(manufacturer);
        dest.writeString(model);
        dest.writeString(osVersion);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
    }


    public DeviceInfo(Parcel in) {
        manufacturer = in.readString();
        model = in.readString();
        osVersion = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
    }

    /**
     * Leaves every field at its Java default.
     */
    public DeviceInfo() {
    }
}
