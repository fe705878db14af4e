/*
 * Collects what accompanies a signature: its bitmap and image text, a timestamp, per-page strokes,
 * the device location with a reverse-geocoded address, and free text such as sensor info and
 * notes. fetchLastLocation takes a location at once from the first enabled provider that has a
 * last known fix, while requestLocation waits for one fresh fix delivered to a listener. Both
 * paths geocode the fix and then store it in the location fields. Most string getters return "-"
 * when their field is unset, and writeToParcel and the Parcel constructor share one field order.
 */
package app.signature.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.signature.SignatureManager;
import f.h.b.callback.ResultCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SignatureParams implements Parcelable {

    /**
     * Still written to and read from the Parcel, so removing it means changing both methods
     * together.
     */
    @Deprecated
    private Bitmap thumbnail;

    private Bitmap signatureImage;
    private String imageData;
    private String timeStamp;

    private List<PageStroke> strokes;

    private Location location;

    /**
     * locationDetails and coordinates are set only by storeLocation; address is set by
     * reverseGeocode.
     */
    private String locationDetails;
    private String coordinates;
    private String address;
    private String sensorInfo;
    private String notes;

    private String appVersion;
    private String deviceSerial;

    public SignatureParams() {

    }

    /**
     * Builds a "--Name:value" chain of the fix's properties and a short coordinate text, so
     * latitude 40.5 and longitude -3.5 give "(lat,long): [ 40.5 , -3.5 ] ".
     */
    private void storeLocation(Location loc) {
        String locData = "--Provider:" + loc.getProvider();
        locData += "--Accuracy:" + loc.getAccuracy();
        locData += "--Altitude:" + loc.getAltitude();
        locData += "--Bearing:" + loc.getBearing();
        locData += "--Latitude:" + loc.getLatitude();
        locData += "--Longitude:" + loc.getLongitude();
        locData += "--Speed:" + loc.getSpeed();
        locData += "--Time:" + loc.getTime();

        coordinates = "(lat,long): [ " + loc.getLatitude() + " , " + loc.getLongitude() + " ] ";
        location = loc;
        locationDetails = locData;
    }

    /**
     * Writes address as a side effect and returns it. A null fix sets address to "-" and returns
     * null, a lookup with no result returns "-", and an IOException returns null with address left
     * as it was. The lookup asks for one result and blocks the calling thread.
     */
    private String reverseGeocode(Context context, Location location) {
        if (location == null) {
            address = "-";
            return null;
        }

        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        List<Address> addresses;

        try {
            addresses = gcd.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);

            if (addresses.size() > 0) {
                Address obj = addresses.get(0);
                // Line 0 is the one a geocoder always fills, with the whole address.
                address = obj.getAddressLine(0);
            } else {
                address = "-";
            }
        } catch (IOException e) {
            Log.e("[DigitalizedParams]", "Unable to retrieve geolocation data.");
            e.printStackTrace();
            return null;
        }

        return address;
    }

    /**
     * Looks only at enabled providers and stops at the first one, in the order the manager lists
     * them, that has a cached fix; it never waits for a new one.
     */
    public void fetchLastLocation(Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location selectedLocation = null;

        for (String provider : providers) {
            Location l = locationManager
                    .getLastKnownLocation(provider);
            if (l != null) {
                selectedLocation = l;
                break;
            }
        }

        if (selectedLocation != null) {

            // The two calls write different fields, so their order does not change the stored
            // values.
            reverseGeocode(context, selectedLocation);

            storeLocation(selectedLocation);

        } else {
            Log.i("[DigitalizedParam]", "Unable to retrieve localizable data. Please, turn on localization settings.");
        }
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getImageData() {
        return imageData;
    }

    /**
     * An unset timestamp reads as "-", as do coordinates, address, sensor info and notes below,
     * whereas getLocationDetails returns null when unset.
     */
    public String getTimeStamp() {
        return timeStamp != null ? timeStamp : "-";
    }

    /**
     * Model, then manufacturer in parentheses, with a trailing space, for example "M1 (Maker) ".
     */
    public String getDeviceModel() {
        return android.os.Build.MODEL + " (" + android.os.Build.MANUFACTURER + ") ";
    }


    public String getCoordinates() {
        return coordinates != null ? coordinates : "-";

    }

    public String getLocationDetails() {
        return locationDetails;
    }

    public String getAddress() {
        return address != null ? address : "-";
    }

    public List<PageStroke> getStrokes() {
        return strokes;
    }

    public String getSensorInfo() {
        return sensorInfo != null ? sensorInfo : "-";
    }

    public String getNotes() {
        return notes != null ? notes : "-";
    }

    /**
     * Reads the pen type from the shared SignatureManager rather than from this object, so it
     * reflects the recorder attached at call time and gives "Unknown" before any recorder has
     * started.
     */
    public String getPenTypeName() {
        String result;
        switch (SignatureManager.getInstance().getPenType()) {
            case SPEN:
                result = "Samsung S-Pen";
                break;
            case FINGER:
                result = "Finger";
                break;
            case STYLUS:
                result = "Android Stylus";
                break;
            default:
                result = "Unknown";
                break;
        }
        return result;
    }

    public Bitmap getSignatureImage() {
        return signatureImage;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setStrokes(List<PageStroke> strokes) {
        this.strokes = strokes;
    }

    public void setSensorInfo(String sensorInfo) {
        this.sensorInfo = sensorInfo;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order must match the Parcel constructor exactly, with timeStamp last in both.
        dest.writeParcelable(thumbnail, flags);
        dest.writeParcelable(signatureImage, flags);
        dest.writeString(imageData);
        dest.writeTypedList(strokes);
        dest.writeParcelable(location, flags);
        dest.writeString(locationDetails);
        dest.writeString(coordinates);
        dest.writeString(address);
        dest.writeString(sensorInfo);
        dest.writeString(notes);
        dest.writeString(appVersion);
        dest.writeString(deviceSerial);
        dest.writeString(timeStamp);
    }

    public void setSignatureImage(Bitmap bitmap) {
        signatureImage = bitmap;
    }

    /**
     * Asks the best enabled provider at fine accuracy for updates with no minimum time or
     * distance, delivered on the main looper. The first fix removes the listener, is geocoded and
     * stored, and its address goes to the callback if one is given; that address is null if
     * geocoding failed.
     */
    public void requestLocation(final Context context, final ResultCallback callback) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        final Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 0, 0, new LocationListener() {
            public void onLocationChanged(Location location) {

                // a single fix is enough
                locationManager.removeUpdates(this);

                String address = reverseGeocode(context, location);
                storeLocation(location);

                if (callback != null)
                    callback.onResult(address);
            }

            // Status and provider changes are only logged and do not end the request.
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d("DigitalizedParams", "onStatusChanged");
            }

            public void onProviderEnabled(String provider) {
                Log.d("DigitalizedParams", "onProviderEnabled");
            }

            public void onProviderDisabled(String provider) {
                Log.d("DigitalizedParams", "onProviderDisabled");
            }
        }, Looper.getMainLooper());

    }

    public SignatureParams(Parcel in) {
        thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        signatureImage = in.readParcelable(Bitmap.class.getClassLoader());
        imageData = in.readString();
        // A fresh list is created so readTypedList has one to fill.
        strokes = new ArrayList<>();
        in.readTypedList(strokes, PageStroke.CREATOR);
        location = in.readParcelable(Location.class.getClassLoader());
        locationDetails = in.readString();
        coordinates = in.readString();
        address = in.readString();
        sensorInfo = in.readString();
        notes = in.readString();
        appVersion = in.readString();
        deviceSerial = in.readString();
        timeStamp = in.readString();
    }


    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public SignatureParams createFromParcel(Parcel source) {
            return new SignatureParams(source);
        }

        @Override
        public SignatureParams[] newArray(int size) {
            return new SignatureParams[size];
        }
    };
}
