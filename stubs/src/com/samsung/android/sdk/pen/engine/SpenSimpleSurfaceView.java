package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

/**
 * Stand-in for the S Pen SDK (not served here): the pen drawing surface. It draws nothing; it is
 * never shown, since Spen.initialize fails first.
 */
public class SpenSimpleSurfaceView extends SurfaceView {

    private SpenSettingPenInfo penInfo;

    public SpenSimpleSurfaceView(Context context) {
        super(context);
    }

    public void setToolTypeAction(int toolType, int action) {
    }

    public void setTouchListener(SpenTouchListener listener) {
    }

    public void setPageDoc(SpenPageDoc page, boolean update) {
    }

    public void update() {
    }

    public Bitmap captureCurrentView(boolean includeBackground) {
        return Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
    }

    public SpenSettingPenInfo getPenSettingInfo() {
        return penInfo;
    }

    public void setPenSettingInfo(SpenSettingPenInfo penInfo) {
        this.penInfo = penInfo;
    }

    public void close() {
    }
}
