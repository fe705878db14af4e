package app.signature.view;

import android.content.Context;

import app.signature.view.canvas.CanvasSigner;
import app.spen.input.PenInputController;

public class SignerFactory {

    /**
     * Creates a signature recorder for the device.
     * If the device doesn't support Pen Recording requested,
     * a default recorder will be created.
     *
     * @param context Context
     * @return a new signature recorder
     */
    public static SignatureRecorder create(final Context context) {

        // The pen recorder is built only to ask isSupported. If it answers false, it is dropped
        // and a CanvasSigner is returned instead, which always reports support.
        SignatureRecorder penSigner = new PenInputController();
        return penSigner.isSupported(context) ? penSigner : new CanvasSigner();
    }

}
