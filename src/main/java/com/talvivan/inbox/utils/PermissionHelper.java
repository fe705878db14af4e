package com.talvivan.inbox.utils;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

public final class PermissionHelper {

    public static final int CAMERA_REQUEST_CODE = 300;

    private PermissionHelper() {
    }

    public static void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
    }
}
