package app.signature.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import app.signature.model.Coordinate;
import app.signature.model.SignatureData;

/**
 * Contract shared by the pen recorder and the canvas fallback; SignerFactory chooses between them
 * through isSupported. attach is expected to run first. Before that, CanvasSigner returns zero
 * pressures, a null bitmap and points, and UNKNOWN as the type.
 */
public interface SignatureRecorder {

    /**
     * Attaches the recorder to a layout.
     *
     * @param layout   Layout to attach
     * @param activity Activity whose application context the recorder uses
     * @param options  Additional parameters
     * @return true if the attachment was successful
     */
    boolean attach(FrameLayout layout, Activity activity, Coordinate options);

    /**
     * Checks if the recorder interface is supported into the device.
     *
     * @param context Context
     * @return true is the interface is supported
     */
    boolean isSupported(Context context);

    /**
     * Erases the current screen signature
     */
    void clear();

    /**
     * Returns the minimum pressure recorded
     *
     * @return minimum pressure
     */
    float getMinPressure();

    /**
     * Returns the maximum pressure recorded
     *
     * @return maximum pressure
     */
    float getMaxPressure();

    /**
     * Returns the signature data, including the canvas region
     *
     * @return signature data
     */
    SignatureData getSignatureData();

    /**
     * Return the bitmap canvas
     *
     * @return canvas bitmap
     */
    Bitmap getBitmap();

    /**
     * Return the point registry.
     *
     * @return point registry
     */
    String getPointsJson();

    /**
     * Return the tool type
     *
     * @return tool type
     */
    SignatureData.ToolType getType();

}
