package com.samsung.android.sdk.pen.engine;

import android.view.MotionEvent;
import android.view.View;

/** Stand-in for the S Pen SDK (not served here): touches on the pen surface. */
public interface SpenTouchListener {
    boolean onTouch(View view, MotionEvent event);
}
