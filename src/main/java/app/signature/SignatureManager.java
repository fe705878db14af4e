/*
 * Keeps one process-wide manager, created on the first getInstance call, that forwards queries to
 * whichever signature recorder start attached last. Before start runs, each query returns a fixed
 * default: null, 0f, an empty string or UNKNOWN.
 */
package app.signature;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import app.signature.model.Coordinate;
import app.signature.model.SignatureData;
import app.signature.view.SignatureRecorder;
import app.signature.view.SignerFactory;
import app.signature.view.canvas.CanvasSigner;

public class SignatureManager {

    private SignatureRecorder delegate;

    /**
     * Created by the first getInstance call and then shared by every caller.
     */
    private static SignatureManager instance;

    private SignatureManager() {
    }

    public static SignatureManager getInstance() {

        if (instance == null) {
            instance = new SignatureManager();
        }

        return instance;
    }

    public void clear() {
        if (delegate != null) {
            delegate.clear();
        }
    }

    public Bitmap getBitmap() {
        return delegate != null ? delegate.getBitmap() : null;
    }

    public float getMinPressure() {
        return delegate != null ? delegate.getMinPressure() : 0f;
    }

    public float getMaxPressure() {
        return delegate != null ? delegate.getMaxPressure() : 0f;
    }

    public String getHelpText() {
        return delegate != null ? delegate.getPointsJson() : "";
    }

    public SignatureData getSettings() {
        return delegate != null ? delegate.getSignatureData() : null;
    }

    public SignatureData.ToolType getPenType() {
        SignatureData.ToolType result = SignatureData.ToolType.UNKNOWN;
        if (delegate != null) result = delegate.getType();
        return result;
    }

    public void start(FrameLayout frame, Activity activity, Coordinate coordinate) {
        // Replaces any recorder from an earlier start; the factory chooses one for this activity.
        delegate = SignerFactory.create(activity);

        // fall back to the plain canvas signer when the device-specific one cannot attach
        if (!delegate.attach(frame, activity, coordinate)) {
            delegate = new CanvasSigner();
            delegate.attach(frame, activity, coordinate);
        }
    }


}
