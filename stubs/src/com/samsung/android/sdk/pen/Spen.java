package com.samsung.android.sdk.pen;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the S Pen SDK (not served here). Without the vendor's library no device is
 * supported, so initializing always fails as the SDK does on other vendors' devices.
 */
public class Spen {

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("S Pen SDK not available", SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
    }

    public boolean isFeatureEnabled(int feature) {
        return false;
    }
}
