/*
 * Holds the views and decision logic for the signature-method picker. bindButtons shows only the
 * buttons whose method is in availableTypes and applies the theme colours. Each request method
 * follows the same pattern: if a listener is set, it dismisses the dialog, treats a null
 * requestsSupportedTypes as accepting everything, and either fires the matching listener callback
 * or reports an error through showUnsupportedError. Without a listener, taps do nothing and the
 * dialog stays open, so setListener must be called before the user can interact.
 */
package com.talvivan.inbox.dialog;

import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talvivan.inbox.model.enums.SignatureMethod;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

import java.util.ArrayList;

public class SignTypeDialogBase extends BaseDialog {

    /**
     * The view fields are package-private so the subclass in the same package can assign them in
     * onViewChanged and clear them in onDestroyView.
     */
    TextView titleView;

    Button certificateButton;

    Button digitalizedButton;

    Button fortressButton;

    Button closeButton;

    Button cosignButton;

    Button smsOtpButton;

    Button mailOtpButton;

    /**
     * When null, every request method is a no-op.
     */
    SignTypeListener listener;
    /**
     * Decides which method buttons are shown; bindButtons dereferences it, so it is expected to be
     * set from the arguments.
     */
    ArrayList<SignatureMethod> availableTypes;
    /**
     * Decides whether a tapped method is accepted; null means there is no restriction.
     */
    ArrayList<SignatureMethod> requestsSupportedTypes;

    /**
     * Platform, digitalized platform, fortress and cosign each have their own callback, while SMS
     * and mail OTP share onTypeSelected with the enum passed as an argument.
     */
    public interface SignTypeListener {
        void onCosignSelected();

        void onTypeSelected(SignatureMethod signatureMethod);

        void onFortressSelected();

        void onError(String errorTitle, String errorSummary);

        void onPlatformDigitalizedSelected();

        void onPlatformSelected();
    }

    // Close button handler: just dismisses the dialog.
    void setupView() {
        dismiss();
    }

    void setupDialog() {
        // setStyle only affects dialogs that have not yet been created, which is why the subclass
        // calls this from onCreate.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }


    void requestFortress() {
        if (listener != null) {
            // The dialog is dismissed before the support check, so an unsupported choice is
            // reported through the listener after the dialog has already closed.
            dismiss();

            // Example: with requestsSupportedTypes = [PLATFORM, SMS_OTP], contains(FORTRESS) is
            // false, so the listener receives onError instead of onFortressSelected.
            boolean fortressSupported =
                    requestsSupportedTypes == null || requestsSupportedTypes.contains(SignatureMethod.FORTRESS);

            if (fortressSupported) {
                listener.onFortressSelected();
            } else {
                showUnsupportedError();
            }
        }
    }

    void requestCosign() {
        if (listener != null) {
            dismiss();

            boolean cosignSigSupported =
                    requestsSupportedTypes == null || requestsSupportedTypes.contains(SignatureMethod.COSIGN);

            if (cosignSigSupported) {
                listener.onCosignSelected();
            } else {
                showUnsupportedError();
            }
        }
    }

    void requestSmsOtp() {
        if (listener != null) {
            dismiss();

            boolean signatureSupported =
                    requestsSupportedTypes == null || requestsSupportedTypes.contains(SignatureMethod.SMS_OTP);

            if (signatureSupported) {
                // Example: with requestsSupportedTypes = null, signatureSupported is true, and
                // onTypeSelected(SMS_OTP) is called.
                listener.onTypeSelected(SignatureMethod.SMS_OTP);
            } else {
                showUnsupportedError();
            }
        }
    }

    void bindButtons() {
        // Hides the dialog window's title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Example: with availableTypes = [PLATFORM, SMS_OTP], only the certificate and SMS buttons
        // are VISIBLE; the other four are GONE and take up no space.
        if (availableTypes.contains(SignatureMethod.PLATFORM)) {
            certificateButton.setVisibility(View.VISIBLE);
        } else {
            certificateButton.setVisibility(View.GONE);
        }

        if (availableTypes.contains(SignatureMethod.PLATFORM_DIGITALIZED)) {
            digitalizedButton.setVisibility(View.VISIBLE);
        } else {
            digitalizedButton.setVisibility(View.GONE);
        }

        if (availableTypes.contains(SignatureMethod.FORTRESS)) {
            fortressButton.setVisibility(View.VISIBLE);
        } else {
            fortressButton.setVisibility(View.GONE);
        }

        if (availableTypes.contains(SignatureMethod.COSIGN)) {
            cosignButton.setVisibility(View.VISIBLE);
        } else {
            cosignButton.setVisibility(View.GONE);
        }

        if (availableTypes.contains(SignatureMethod.SMS_OTP)) {
            smsOtpButton.setVisibility(View.VISIBLE);
        } else {
            smsOtpButton.setVisibility(View.GONE);
        }

        if (availableTypes.contains(SignatureMethod.MAIL_OTP)) {
            mailOtpButton.setVisibility(View.VISIBLE);
        } else {
            mailOtpButton.setVisibility(View.GONE);
        }

        // The primary colour is used for the title background and for the method buttons' text;
        // the text colour is used for the title text.
        int primaryColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        int textColor = ThemeHelper.getInstance(getContext()).getTextColor();

        titleView.setBackgroundColor(primaryColor);
        titleView.setTextColor(textColor);

        // All six method buttons are tinted, including hidden ones; the close button keeps the
        // colour from its layout.
        certificateButton.setTextColor(primaryColor);
        digitalizedButton.setTextColor(primaryColor);
        fortressButton.setTextColor(primaryColor);
        cosignButton.setTextColor(primaryColor);
        smsOtpButton.setTextColor(primaryColor);
        mailOtpButton.setTextColor(primaryColor);

    }

    void showUnsupportedError() {
        if (listener != null) {
            // Both strings come from resources, so every unsupported method produces the same
            // title and message.
            listener.onError(getString(R.string.inbox_error_manager_title), getString(R.string.signature_level_not_supported));
        }
    }

    void requestMailOtp() {
        if (listener != null) {
            dismiss();

            boolean signatureSupported =
                    requestsSupportedTypes == null || requestsSupportedTypes.contains(SignatureMethod.MAIL_OTP);

            if (signatureSupported) {
                listener.onTypeSelected(SignatureMethod.MAIL_OTP);
            } else {
                showUnsupportedError();
            }
        }
    }

    void requestPlatformDigitalized() {
        if (listener != null) {
            dismiss();

            boolean signatureSupported =
                    requestsSupportedTypes == null || requestsSupportedTypes.contains(SignatureMethod.PLATFORM_DIGITALIZED);

            if (signatureSupported) {
                listener.onPlatformDigitalizedSelected();
            } else {
                showUnsupportedError();
            }
        }
    }

    /**
     * Same dismiss, check, then callback-or-error pattern as the other request methods, applied to
     * PLATFORM.
     */
    void confirmPlatform() {

        if (listener != null) {
            dismiss();

            boolean platformSigSupported =
                    requestsSupportedTypes == null || requestsSupportedTypes.contains(SignatureMethod.PLATFORM);

            if (platformSigSupported) {
                listener.onPlatformSelected();
            } else {
                showUnsupportedError();
            }
        }
    }

    public void setListener(SignTypeListener listener) {
        this.listener = listener;
    }

}
