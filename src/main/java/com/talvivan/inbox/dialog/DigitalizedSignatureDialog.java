/*
 * Captures a handwritten signature in a frame hosted by SignFacade and hands the resulting
 * SignatureParams to a listener. setupViews themes the header, optionally starts a location lookup
 * and shows the capture view in signatureFrame. onSign builds the image data, optionally refreshes
 * the location, and replaces signature with the result of SignFacade.prepareRequest. The window
 * width is the smaller screen side minus 10 pixels.
 */
package com.talvivan.inbox.dialog;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

import f.h.signing.facade.SignFacade;
import app.signature.DigitalizedJson;
import app.signature.SignatureManager;
import f.h.b.callback.ResultCallback;
import app.signature.model.SignatureParams;

/**
 * Dialogo para recoger la firma gráfica.
 */
public class DigitalizedSignatureDialog extends BaseDialog {

    /**
     * Receives the prepared signature parameters once signing succeeds.
     */
    public static interface DigitalizedSignatureListener {
        void onSigned(SignatureParams signatureParams);
    }

    TextView titleView;

    FrameLayout signatureFrame;

    Button cancelButton;

    Button clearButton;

    Button signButton;

    /**
     * Signing proceeds only when SignFacade.getSdk().getHelpText() is not null. Otherwise a long
     * snackbar from showError appears and the dialog stays open.
     */
    void onSign() {
        if (SignFacade.getSdk().getHelpText() != null) {
            dismiss();

            // Image data is built from the help text and settings of SignatureManager, not from
            // the value checked above.
            signature.setImageData(DigitalizedJson.buildJson(getContext(), SignatureManager.getInstance().getHelpText(), SignatureManager.getInstance().getSettings()));

            // Refreshes the last known location just before signing when tracking is on.
            if (trackLocation) {
                signature.fetchLastLocation(getContext());
            }
            // The prepared request replaces the field, so the listener gets the object returned by
            // prepareRequest.
            signature = SignFacade.prepareRequest(getContext(), signature);
            // The listener is called directly, so set it with setListener before the user can
            // sign.
            listener.onSigned(signature);
        } else {
            showError(getContext().getString(R.string.inbox_digitalized_error_no_signature)).show();
        }
    }

    void applyStyle() {
        setStyle(BaseDialog.STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    /**
     * Read by resizeWindow in onResume. Example: a 1080 x 2340 pixel screen gives min 1080, so the
     * width is 1070.
     */
    @Override
    public int getDialogWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // return the min value
        int minSize = Math.min(metrics.heightPixels, metrics.widthPixels);

        return minSize - 10;
    }

    private DigitalizedSignatureListener listener;

    void onCancel() {
        dismiss();
    }

    /**
     * The clear button calls SignFacade.shutdown and does nothing else.
     */
    void onClear() {
        SignFacade.shutdown();
    }

    void setupViews() {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        int primaryColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        int textColor = ThemeHelper.getInstance(getContext()).getTextColor();
        titleView.setBackgroundColor(primaryColor);
        titleView.setTextColor(textColor);
        signButton.setTextColor(primaryColor);

        // Location lookup runs only when trackLocation is set. An IllegalArgumentException is
        // logged as a warning and the dialog continues; the request callback ignores its result.
        if (trackLocation) {
            try {
                signature.fetchLastLocation(getContext());
                signature.requestLocation(getContext(), new ResultCallback() {
                    @Override
                    public void onResult(String result) {

                    }
                });
            } catch (IllegalArgumentException err) {
                //failed fetching location
                Log.w(this.getClass().getCanonicalName(), err.getLocalizedMessage(), err);
            }
        }

        // Shows the capture view inside signatureFrame, hosted by the current activity, with null
        // as the third argument.
        SignFacade.showDelayed(signatureFrame, getActivity(), null);
    }

    public void setListener(DigitalizedSignatureListener listener) {
        this.listener = listener;
    }

    /**
     * Created with the dialog instance and kept across view recreation until onSign replaces it.
     */
    private SignatureParams signature = new SignatureParams();

    /**
     * Defaults to false; the fragment sets it from the "trackLocation" argument during onCreate.
     */
    boolean trackLocation = false;
}
