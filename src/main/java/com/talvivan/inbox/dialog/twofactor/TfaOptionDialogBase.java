/*
 * Holds the behaviour of the method-choice dialog. updateOptionButtons shows only the buttons for
 * methods in options and tints them. Each click shows a loading message, then either hands over
 * the stored TOTP token or asks InboxApiClient for a mail or SMS code for userId. A result goes
 * through deliverCode, which dismisses the dialog and passes the method and code to the
 * OptionListener, while a NetworkException goes through onRequestFailed to onFailure. The token
 * and request paths do nothing unless a listener has been set.
 */
package com.talvivan.inbox.dialog.twofactor;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvivan.inbox.api.InboxApiClient;
import com.talvivan.inbox.dialog.BaseDialog;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

import java.util.HashSet;

public class TfaOptionDialogBase extends BaseDialog {

    public enum TfaMethod {
        SMS,
        MAIL,
        TOTP
    }

    TextView titleView;

    Button totpButton, mailButton, smsButton;

    /**
     * Methods the user may choose. When it is null, every option button is hidden.
     */
    HashSet<TfaMethod> options;

    /**
     * Needed for mail and SMS requests. When it is null those requests are skipped.
     */
    Long userId;

    String totpToken;

    private OptionListener listener;

    void deliverTotpToken() {
        if (listener != null) {
            // For TOTP the stored token itself is passed as the code, with no network call.
            deliverCode(TfaMethod.TOTP, this.totpToken);
        }
    }

    void updateOptionButtons() {
        // Example: options holding MAIL and SMS leaves the TOTP button GONE and shows the mail and
        // SMS buttons.
        if (options != null && options.contains(TfaMethod.TOTP)) {
            totpButton.setVisibility(View.VISIBLE);
        } else {
            totpButton.setVisibility(View.GONE);
        }

        if (options != null && options.contains(TfaMethod.MAIL)) {
            mailButton.setVisibility(View.VISIBLE);
        } else {
            mailButton.setVisibility(View.GONE);
        }

        if (options != null && options.contains(TfaMethod.SMS)) {
            smsButton.setVisibility(View.VISIBLE);
        } else {
            smsButton.setVisibility(View.GONE);
        }

        int primary = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        int accent = ThemeHelper.getInstance(getContext()).getAccentColor();

        titleView.setBackgroundColor(primary);
        titleView.setTextColor(accent);

        totpButton.setTextColor(primary);
        mailButton.setTextColor(primary);
        smsButton.setTextColor(primary);
    }


    void onTotpSelected() {
        showMessage(getString(R.string.inbox_global_loading), getString(R.string.inbox_2fa_loading));

        deliverTotpToken();
    }

    void onMailSelected() {
        showMessage(getString(R.string.inbox_global_loading), getString(R.string.inbox_2fa_loading));

        requestMailCode();
    }

    void onSmsSelected() {
        showMessage(getString(R.string.inbox_global_loading), getString(R.string.inbox_2fa_loading));

        requestSmsCode();
    }


    void onCloseClicked() {
        dismiss();
    }

    void deliverCode(TfaMethod method, String code) {
        // Runs in this order: notify the host, dismiss, then call the listener.
        notifyHostActivity();
        dismiss();

        listener.onCodeReady(method, code);
    }

    void onRequestFailed(NetworkException error) {
        dismiss();

        listener.onFailure(error);
    }

    void requestMailCode() {
        // Without a listener or userId the request is skipped, so neither a code nor a failure is
        // reported.
        if (listener != null && userId != null) {
            try {
                String mailCode = InboxApiClient.getInstance().getMailLoginCode(getContext(), userId);

                deliverCode(TfaMethod.MAIL, mailCode);
            } catch (NetworkException error) {
                onRequestFailed(error);
            }
        }
    }

    void requestSmsCode() {
        if (listener != null && userId != null) {
            try {
                String smsCode = InboxApiClient.getInstance().getSmsLoginCode(getContext(), userId);

                deliverCode(TfaMethod.SMS, smsCode);
            } catch (NetworkException error) {
                onRequestFailed(error);
            }
        }
    }

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    public interface OptionListener {
        void onCodeReady(TfaMethod method, String code);
        void onFailure(NetworkException error);
    }

    void applyDialogTheme() {
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }
}
