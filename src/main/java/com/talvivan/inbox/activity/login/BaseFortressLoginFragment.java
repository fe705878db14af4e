/*
 * Drives a login screen that either asks for a fortress login URL directly or, in legacy mode,
 * asks for one by a typed username. refreshLoginMode reads the stored settings to pick the mode,
 * shows or hides the username box and help text, and restores a remembered username before
 * reapplying the theme. A button tap goes through submitLogin, which either reports a missing
 * saved instance to the listener or shows a progress dialog and calls performLogin. performLogin
 * hands the URL response or a network error back through the LoginListener. The view fields must
 * be assigned before applyTheme, refreshLoginMode or submitLogin run, since those methods use them
 * directly.
 */
package com.talvivan.inbox.activity.login;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.talvivan.inbox.BaseFragment;
import com.talvivan.inbox.api.InboxApiClient;
import com.talvivan.inbox.model.Settings;
import com.talvivan.inbox.model.UrlResponse;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.InboxHelper;
import com.talvivan.inbox.utils.ThemeHelper;

/**
 * Base class for fortress login fragment (without any framework reference).
 */
public class BaseFortressLoginFragment extends BaseFragment implements Themeable {

    /**
     * Listener for call backs after login.
     */
    LoginListener listener;

    /**
     * Views used by the fragment
     */
    View fortressBox;
    TextView fortressHelp;
    EditText usernameField;
    AppCompatCheckBox rememberCheckBox;
    Button loginButton;
    ImageView fortressImage;


    /**
     * Current view mode
     */
    boolean fortressEnabled = true;

    /**
     * Apply theme colors to views
     */
    @Override
    public void applyTheme() {
        // The fortress image and the button background share the theme's primary color, while the
        // button text uses the separate button text color.
        fortressImage.setColorFilter(ThemeHelper.getInstance(getContext()).getPrimaryColor());
        loginButton.setTextColor(ThemeHelper.getInstance(getContext()).getButtonTextColor());
        Drawable background = ThemeHelper.getTintedDrawable(getContext(), R.drawable.blue_button, ThemeHelper.getInstance(getContext()).getPrimaryColor());
        loginButton.setBackground(background);
    }

    /**
     * Tries to login, user field is user provided
     */
    void submitLogin() {
        // Without a listener the tap does nothing: no dialog is shown and no request is made.
        if (listener != null) {
            // With no saved instance no request is made, and the listener is asked to handle the
            // missing session instead.
            if (AppPreferences.getInstance().getSavedInstance(getContext()) == null) {
                listener.onSessionMissing();
            } else {
                showDialog(getString(R.string.inbox_global_loading),
                        getString(R.string.inbox_progress_login));
                performLogin(usernameField.getText().toString());
            }
        }
    }

    /**
     * Refresh the login UI mode
     */
    void refreshLoginMode() {
        Settings userConfig = AppPreferences.getInstance().getSettings(getContext());
        if (userConfig != null) {
            String config = userConfig.getVersion();
            // The helper checks the stored settings version against "3.0.0" to set the mode; with
            // no stored settings the field keeps its previous value, which starts as true.
            fortressEnabled = InboxHelper.getInstance().isVersionSupported(config, "3.0.0");
        }
        // Fortress mode hides the username input and help text. Legacy mode shows them and
        // restores the remember flag, and it prefills the username only when that flag is on.
        if (fortressEnabled) {
            fortressHelp.setVisibility(View.GONE);
            fortressBox.setVisibility(View.GONE);
            loginButton.setText(R.string.inbox_login_fortress_button);
        } else {
            fortressHelp.setVisibility(View.VISIBLE);
            fortressBox.setVisibility(View.VISIBLE);
            loginButton.setText(R.string.inbox_login_username_button);
            boolean remember = AppPreferences.getInstance().isRememberFortressUsername(getContext());
            rememberCheckBox.setChecked(remember);
            if (remember) {
                usernameField.setText(AppPreferences.getInstance().getFortressUsername(getContext()));
            }
        }
        // Runs after the mode switch so the theme colors are applied to the views in their current
        // state.
        applyTheme();
    }

    /**
     * User wants to remember username
     */
    public void saveRememberMe() {
        // Only the flag is stored here; the username itself is written by performLogin in legacy
        // mode.
        boolean remember = rememberCheckBox.isChecked();
        AppPreferences.getInstance().setRememberFortressUsername(getContext(), remember);
    }

    /**
     * The reference to the listener for callbacks on login
     */
    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * Does the login process.
     */
    protected void performLogin(String username) {
        try {
            UrlResponse response;
            if (this.fortressEnabled) {
                response = InboxApiClient.getInstance().getFortressLoginUrl(getContext());
            } else {
                // The typed username is stored before the request is sent, so it stays saved even
                // if the request then fails.
                if (rememberCheckBox.isChecked()) {
                    AppPreferences.getInstance().setFortressUsername(getContext(), username);
                }
                //legacy mode, the username is used
                response = InboxApiClient.getInstance().getFortressLoginUrlById(getContext(), username);
            }
            // In fortress mode the username passed on is still the field text, even though the
            // request did not use it.
            listener.onFortressLoginSuccess(username, response);
        } catch (NetworkException exception) {
            // Only NetworkException is caught and reported; any other exception propagates out of
            // this method.
            listener.onLoginError(exception);
        }
    }
}
