package com.samsung.android.sdk.pen;

/** Stand-in for the S Pen SDK (not served here): pen colour and size. */
public class SpenSettingPenInfo {
    public int color;
    public float size;
}
