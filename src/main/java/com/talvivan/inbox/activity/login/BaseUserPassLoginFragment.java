/*
 * Drives a username and password login screen. restoreCredentials sets the remember checkbox,
 * prefills the saved username and password, and then themes the icons, fields, checkbox, button
 * and hint labels. A button tap goes through submitLogin, which either reports a missing saved
 * instance to the listener or shows a progress dialog and calls performLogin with the field text.
 * performLogin asks the API client to log in, stores the credentials when remembering is on and
 * user info came back, and reports the result or a NetworkException to the LoginListener. The view
 * fields must be assigned before applyTheme, restoreCredentials or submitLogin run.
 */
package com.talvivan.inbox.activity.login;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.talvivan.inbox.BaseFragment;
import com.talvivan.inbox.api.InboxApiClient;
import com.talvivan.inbox.model.Settings;
import com.talvivan.inbox.model.dto.UserInfo;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.ThemeHelper;

import java.util.Locale;

/**
 * Base user password login fragment, handles the login logic.
 */
public class BaseUserPassLoginFragment extends BaseFragment implements Themeable {

    /**
     * Listener for call backs after login.
     */
    LoginListener listener;

    /**
     * Views used by the fragment
     */
    EditText usernameField;
    EditText passwordField;
    AppCompatCheckBox rememberCheckBox;
    ImageView usernameIcon;
    ImageView passwordIcon;
    Button loginButton;
    TextInputLayout usernameLayout;
    TextInputLayout passwordLayout;

    /**
     * Applies theme
     */
    @Override
    @SuppressWarnings("deprecation")
    public void applyTheme() {

        // The primary color is used for enabled states, and the unselected_tab color is used for
        // disabled hint text further down.
        int color = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.unselected_tab);


        usernameIcon.setColorFilter(color);
        passwordIcon.setColorFilter(color);
        loginButton.setTextColor(ThemeHelper.getInstance(getContext()).getButtonTextColor());
        Drawable background = ThemeHelper.getTintedDrawable(getContext(), R.drawable.blue_button, color);
        loginButton.setBackground(background);
        // A single-color state list tints both edit text backgrounds and the checkbox.
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        usernameField.setBackgroundTintList(colorStateList);
        passwordField.setBackgroundTintList(colorStateList);
        // The checkbox tint is applied only from API level M up; on older devices the checkbox
        // keeps its default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rememberCheckBox.setButtonTintList(colorStateList);
        }
        //apply tint for hint
        int[][] colorStates = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},};
        // A state list takes its first matching entry, so an enabled field gets the primary color
        // and a disabled one gets the unselected color. Both the default and the focused hint
        // colors are set on each layout, so the hint keeps the theme color with or without focus.
        usernameLayout.setDefaultHintTextColor(new ColorStateList(colorStates, new int[]{color, unselectedColor}));
        usernameLayout.setHintTextColor(new ColorStateList(colorStates, new int[]{color, unselectedColor}));
        passwordLayout.setHintTextColor(new ColorStateList(colorStates, new int[]{color, unselectedColor}));
        passwordLayout.setDefaultHintTextColor(new ColorStateList(colorStates, new int[]{color, unselectedColor}));
    }


    /**
     * Fills in the remembered credentials, if any, and applies the theme.
     */
    void restoreCredentials() {
        boolean remember = AppPreferences.getInstance().isRememberCredentials(getContext());
        // The checkbox mirrors the stored flag even when the flag is off. The fields are filled
        // only when it is on and are otherwise left unchanged.
        rememberCheckBox.setChecked(remember);
        if (remember) {
            usernameField.setText(AppPreferences.getInstance().getSavedUsername(getContext()));
            passwordField.setText(AppPreferences.getInstance().getSavedPassword(getContext()));
        }
        applyTheme();
    }

    /**
     * Tries to login with  username and password
     */
    public void submitLogin() {
        // Without a listener the tap does nothing: no dialog is shown and no request is made.
        if (listener != null) {
            // With no saved instance no request is made, and the listener is asked to handle the
            // missing session instead.
            if (AppPreferences.getInstance().getSavedInstance(getContext()) == null) {
                listener.onSessionMissing();
            } else {
                showDialog(getString(R.string.inbox_global_loading),
                        getString(R.string.inbox_progress_login));
                performLogin(usernameField.getText().toString(), passwordField.getText().toString());
            }
        }
    }

    /**
     * User wants to remember username and/or password
     */
    public void saveRememberMe() {
        boolean remember = rememberCheckBox.isChecked();
        // Only the flag is stored here; the username and password are written by performLogin
        // after a login that returned user info.
        AppPreferences.getInstance().setRememberCredentials(getContext(), remember);
    }

    /**
     * Does the login process.
     */
    public void performLogin(String username, String password) {
        // If either value is null, nothing is sent and the listener is not called.
        if (username != null && password != null) {
            // The settings are read before the request and handed unchanged to
            // onUserPassLoginSuccess.
            Settings userConfig = getUserConfig();
            try {
                // The API receives the username trimmed and upper-cased with Locale.ROOT, so " ab1
                // " becomes "AB1" whatever the device language is; the password is sent unchanged.
                UserInfo userInfo = InboxApiClient.getInstance().loginFortress(getContext(), username.toUpperCase(Locale.ROOT).trim(), password);
                boolean success = userInfo != null ? true : false;
                // Credentials are saved only when the checkbox exists, is checked and user info
                // came back. They are saved as typed, not in the upper-cased form sent to the API.
                if (rememberCheckBox != null && rememberCheckBox.isChecked() && success) {
                    AppPreferences.getInstance().setSavedUsername(getContext(), username);
                    AppPreferences.getInstance().setSavedPassword(getContext(), password);
                }
                // The listener is told of success even when userInfo is null; only a
                // NetworkException goes to onLoginError.
                listener.onUserPassLoginSuccess(userInfo, userConfig);
            } catch (NetworkException exception) {
                listener.onLoginError(exception);
            }
        }
    }

    /**
     * Sets the listener to dispatch call backs.
     */
    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

}
