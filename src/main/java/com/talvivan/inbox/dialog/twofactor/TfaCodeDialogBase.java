/*
 * Holds the behaviour of the code-entry dialog. setupViews picks the prompt for the chosen method
 * and applies the theme colours. onSubmitClicked checks the typed text with isCodeValid: a match
 * dismisses the dialog and notifies the CodeValidatedListener, while a mismatch reveals the error
 * view. Fields are package-private so the subclass can fill them from arguments and bound views.
 */
package com.talvivan.inbox.dialog.twofactor;

import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvivan.inbox.dialog.BaseDialog;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

public class TfaCodeDialogBase extends BaseDialog {

    TextView titleView, labelView, errorView;

    EditText codeInput;

    Button continueButton;

    TfaOptionDialogBase.TfaMethod codeType;

    /**
     * For MAIL and SMS this is the literal code to match. For TOTP it is the shared secret from
     * which the verifier derives the expected code.
     */
    String expectedCode;

    CodeValidatedListener listener;

    public interface CodeValidatedListener {
        void onSuccess();
    }


    void setupViews() {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // When codeType is null or matches none of the three methods, the label keeps its text
        // from the layout.
        if (codeType != null && codeType.equals(TfaOptionDialogBase.TfaMethod.TOTP)) {
            labelView.setText(getString(R.string.inbox_2fa_veritication_code_totp));
        } else if (codeType != null && codeType.equals(TfaOptionDialogBase.TfaMethod.MAIL)) {
            labelView.setText(getString(R.string.inbox_2fa_veritication_code_email));
        } else if (codeType != null && codeType.equals(TfaOptionDialogBase.TfaMethod.SMS)) {
            labelView.setText(getString(R.string.inbox_2fa_veritication_code_sms));
        }
        int primary = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        int accent = ThemeHelper.getInstance(getContext()).getAccentColor();

        titleView.setBackgroundColor(primary);
        titleView.setTextColor(accent);
        continueButton.setTextColor(primary);
    }

    public void setListener(CodeValidatedListener listener) {
        this.listener = listener;
    }

    void applyDialogTheme() {
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    boolean isCodeValid(String inputCode) {
        boolean isValid = false;

        // TOTP codes are verified against the token; mail and SMS codes must match exactly
        if (codeType != null && codeType.equals(TfaOptionDialogBase.TfaMethod.TOTP)) {
            dev.samstevens.totp.time.SystemTimeProvider clock = new dev.samstevens.totp.time.SystemTimeProvider();
            dev.samstevens.totp.code.DefaultCodeGenerator generator = new dev.samstevens.totp.code.DefaultCodeGenerator();
            dev.samstevens.totp.code.DefaultCodeVerifier validator = new dev.samstevens.totp.code.DefaultCodeVerifier(generator, clock);

            // The verifier regenerates codes from expectedCode as the secret and the system clock,
            // then compares them with inputCode.
            isValid = validator.isValidCode(expectedCode, inputCode);
        } else {
            // Exact, case-sensitive match. With expected 482913, input 482913 passes but 482913
            // followed by a space fails, and a null expectedCode makes every input fail.
            isValid = inputCode.equals(expectedCode);
        }

        return isValid;
    }


    void onCloseClicked() {
        dismiss();
    }

    void onSubmitClicked() {

        String code = codeInput.getText().toString();
        // The error is hidden on every submit, so a blank entry clears an earlier error and does
        // nothing else.
        showError(false);
        if (app.store.StringUtils.isNotBlank(code)) {
            if (isCodeValid(code)) {
                onSuccess();
            } else {
                showError(true);
            }
        }
    }

    void showError(boolean show) {
        if (show) {
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    void onSuccess() {
        // Dismisses before notifying, so the listener runs while the dialog is already closing.
        dismiss();
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
