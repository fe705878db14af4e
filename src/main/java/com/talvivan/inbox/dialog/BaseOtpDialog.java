/*
 * Shared logic for a one-time-code dialog. A subclass binds the title, description, code field and
 * two buttons, then calls setupViews, which tints them with the theme colours and picks texts by
 * otpType. The continue and close handlers both dismiss first and then report to the optional
 * OtpDialogListener: continue sends the typed code, close sends a close. starCorners must run
 * before the dialog is created, because DialogFragment ignores setStyle after that.
 */
package com.talvivan.inbox.dialog;

import android.content.res.ColorStateList;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talvivan.inbox.model.enums.SignatureMethod;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

public class BaseOtpDialog extends BaseDialog {
    /**
     * A subclass sets this from its arguments. For any value other than MAIL_OTP or SMS_OTP,
     * including null, setupViews sets only the hint and leaves the title and description as laid
     * out.
     */
    SignatureMethod otpType;

    Button continueButton;
    Button closeButton;

    EditText codeInput;

    TextView titleView;
    TextView descriptionLabel;

    void starCorners() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    void onCloseClicked() {
        dismiss();
        if (listener != null) {
            listener.onClosed();
        }
    }

    void onContinueClicked() {
        dismiss();
        if (listener != null) {
            // The code is passed exactly as typed, so it can be empty or padded. Because dismiss
            // runs first, the dialog closes even when no listener is set.
            listener.onCodeEntered(codeInput.getText().toString());
        }
    }

    void setupViews() {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        int defaultColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        int defaultTextColor = ThemeHelper.getInstance(getContext()).getTextColor();

        titleView.setBackgroundColor(defaultColor);
        titleView.setTextColor(defaultTextColor);

        continueButton.setTextColor(defaultColor);
        codeInput.setBackgroundTintList(ColorStateList.valueOf(defaultColor));

        // Mail uses its own description string, while SMS uses the generic sign description.
        if (otpType == SignatureMethod.MAIL_OTP) {
            titleView.setText(R.string.inbox_otp_mail_signature_title);
            descriptionLabel.setText(R.string.inbox_otp_mail_sign_description);
        } else if (otpType == SignatureMethod.SMS_OTP) {
            titleView.setText(R.string.inbox_otp_sms_signature_title);
            descriptionLabel.setText(R.string.inbox_otp_sign_description);
        }
        codeInput.setHint(R.string.inbox_otp_hintbox);
    }

    /**
     * Optional. When it is null, both buttons only dismiss the dialog.
     */
    private OtpDialogListener listener;

    public void setListener(OtpDialogListener listener) {
        this.listener = listener;
    }

    public interface OtpDialogListener {
        void onCodeEntered(String code);

        void onClosed();
    }
}
