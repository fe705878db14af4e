package com.talvivan.inbox;

import android.app.ApplicationPackageManager;
import android.content.pm.FeatureInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's package manager lists the device's features as a device does (an empty list when
 * none are set), where Robolectric gives null.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DeviceFeaturesShadow extends ShadowApplicationPackageManager {

    @Implementation
    protected FeatureInfo[] getSystemAvailableFeatures() {
        return new FeatureInfo[0];
    }
}
