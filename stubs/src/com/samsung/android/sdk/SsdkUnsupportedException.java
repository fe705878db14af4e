package com.samsung.android.sdk;

/**
 * Stand-in for the S Pen SDK (not served here): the SDK cannot run on this device. Types: 0 vendor
 * not supported, 1 device not supported, 2 library not installed, 3 update required, 4 update
 * recommended.
 */
public class SsdkUnsupportedException extends Exception {

    public static final int VENDOR_NOT_SUPPORTED = 0;

    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
