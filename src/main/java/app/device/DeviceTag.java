/*
 * Holds one tag string that callers can read but not set.
 */
package app.device;

public class DeviceTag {

    private String tag;

    public String getTag() {
        return tag;
    }

}
