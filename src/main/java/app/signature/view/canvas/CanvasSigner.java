/*
 * Implements SignatureRecorder with a plain drawing view. attach builds a SignatureCanvasView
 * inside the given layout and starts a fresh SignatureData, and the other methods read back from
 * that view. Before attach runs, the queries return neutral values: 0 pressure, a null bitmap,
 * null points, null data and the UNKNOWN tool type. SignerFactory falls back to this class when
 * the pen recorder is unsupported.
 */
package app.signature.view.canvas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.signature.model.Coordinate;
import app.signature.model.SignArea;
import app.signature.model.SignatureData;
import app.signature.view.SignatureRecorder;

public class CanvasSigner implements SignatureRecorder {

    private SignatureCanvasView canvasView;
    private SignatureData signatureData;

    @Override
    public boolean attach(FrameLayout layout, Activity activity, Coordinate options) {
        this.signatureData = new SignatureData();
        // Stores seconds: integer division drops the milliseconds, so 12,345 ms stores 12.
        this.signatureData.setTimestamp(System.currentTimeMillis() / 1000);

        // The view reads colour, stroke size and whether finger input is allowed from options.
        canvasView = new SignatureCanvasView(activity.getApplicationContext(), options);
        canvasView.setDrawingCacheEnabled(true);
        layout.addView(canvasView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    @Override
    public boolean isSupported(Context context) {
        // Returns true unconditionally, so SignerFactory can always fall back to this recorder.
        return true;
    }

    @Override
    public void clear() {
        if (canvasView != null) {
            canvasView.clear();
        }
    }

    @Override
    public float getMinPressure() {
        return canvasView != null ? canvasView.getMinPressure() : 0f;
    }

    @Override
    public float getMaxPressure() {
        return canvasView != null ? canvasView.getMaxPressure() : 0f;
    }

    @Override
    public SignatureData getSignatureData() {

        // Placement is rebuilt on every call from the view's current screen position. A 400 by 200
        // view at screen (10, 50) gives bounds (10, 50, 410, 250); without a view the bounds are
        // all zero.
        if (signatureData != null) {
            signatureData.setScaleY(1);
            signatureData.setOffsetX(0);
            signatureData.setToolType(getType());
            int startX = 0;
            int startY = 0;
            int endX = 0;
            int endY = 0;
            int coords[] = new int[2];

            if (canvasView != null) {
                canvasView.getLocationOnScreen(coords);
                startX = coords[0];
                startY = coords[1];
                endX = canvasView.getWidth() + startX;
                endY = canvasView.getHeight() + startY;
            }
            signatureData.setBounds(new SignArea(startX, startY, endX, endY));
        }
        return signatureData;
    }

    @Override
    public Bitmap getBitmap() {
        return canvasView != null ? canvasView.getBitmap() : null;
    }

    @Override
    public String getPointsJson() {
        if ((canvasView != null && canvasView.getPointRegister() != null)) {

            StringBuilder pointRegister = new StringBuilder(canvasView.getPointRegister());
            // The register ends with the opener of the next stroke, for example "[[a],[b]],["
            // after one finished stroke. Dropping two characters leaves "[[a],[b]]", and wrapping
            // it yields "[[[a],[b]]]". A register of two characters or fewer gives null.
            if (pointRegister.length() > 2) {
                pointRegister.setLength(pointRegister.length() - 2);
                String lastJson = "[" + pointRegister + "]";
                // A stroke still open lacks its closing brackets
                if (lastJson.length() > 3 && !"]".equals(String.valueOf(lastJson.charAt(lastJson.length() - 2)))) {
                    lastJson += "]]";
                }
                return lastJson;
            }
        }
        return null;
    }

    @Override
    public SignatureData.ToolType getType() {
        // The view stores MotionEvent tool-type codes: 1 is finger, 2 is stylus and 3 is mouse.
        // Any other code, or no view, gives UNKNOWN, and SPEN is never returned here.
        SignatureData.ToolType type = SignatureData.ToolType.UNKNOWN;
        if (canvasView != null) {
            if (canvasView.getEventToolType() == 2) {
                type = SignatureData.ToolType.STYLUS;
            } else if (canvasView.getEventToolType() == 1) {
                type = SignatureData.ToolType.FINGER;
            } else if(canvasView.getEventToolType() == 3) {
                type = SignatureData.ToolType.MOUSE;
            }
        }
        return type;
    }
}
