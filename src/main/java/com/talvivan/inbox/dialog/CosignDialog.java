/*
 * Collects a username and password in a two-field dialog and hands both to a CosignDialogListener.
 * The username is prefilled from the stored user's cosign username. The view fields are
 * package-private so a subclass can bind them and then call setupViews. The close and continue
 * handlers dismiss the dialog before calling the listener.
 */
package com.talvivan.inbox.dialog;

import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvivan.inbox.model.User;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.ThemeHelper;

import app.store.StringUtils;

/**
 * Solicita el usuario y contraseña del manager.
 */
public class CosignDialog extends BaseDialog {

    /**
     * Callback for the two outcomes. Set it with setListener before showing the dialog, because
     * both click handlers do nothing without it.
     */
    public interface CosignDialogListener {
        void onContinue(String managerUsername, String managerPassword);

        void onCancel();
    }


    private CosignDialogListener listener;

    TextView titleView;

    EditText usernameText;

    EditText passwordText;

    Button continueButton;

    /**
     * With no listener set, the close click is ignored and the dialog stays open.
     */
    void onCloseClicked() {
        if (listener != null) {
            this.dismiss();
            listener.onCancel();
        }
    }

    void onContinueClicked() {
        String password = passwordText.getText().toString();
        String username = usernameText.getText().toString();


        // Both fields must pass isNotBlank and a listener must be set. Otherwise the click is
        // ignored and the dialog stays open with what was typed.
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password) && listener != null) {
            // The dialog is dismissed first, so the listener runs after it is gone.
            this.dismiss();
            listener.onContinue(username, password);
        }
    }

    /**
     * Runs during onCreate, before the dialog window exists, because setStyle has no effect once
     * the dialog is created.
     */
    void applyStyle() {
        setStyle(BaseDialog.STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    void setupViews() {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        User user = AppPreferences.getInstance().getUser(getContext());
        // Only the username is prefilled; the password field keeps whatever the layout gives it.
        usernameText.setText(user.getCosignUsername());

        int primaryColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        int textColor = ThemeHelper.getInstance(getContext()).getTextColor();
        titleView.setBackgroundColor(primaryColor);
        titleView.setTextColor(textColor);
        continueButton.setTextColor(primaryColor);
    }

    public void setListener(CosignDialogListener listener) {
        this.listener = listener;
    }

}
