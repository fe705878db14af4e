/*
 * Collects sign-up data, sends it to the inbox API, and then routes the new user either into the
 * app or back to login. initForm applies any prefilled identity data. Then loadRemoteData fetches
 * time zones and languages, and fillDefaults sets default field values and builds the single
 * picker dialog that both showTimeZonePicker and showLanguagePicker reuse. register validates the
 * form, shows a progress dialog and calls submitRegistration, whose outcome lands in
 * onRegisterResult or onRegisterError; both close that progress dialog first. Back and the home
 * button both return to login.
 */
package com.talvivan.inbox.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.talvivan.inbox.TalviVanActivity;
import com.talvivan.inbox.api.InboxApiClient;
import com.talvivan.inbox.model.dto.UserInfo;
import com.talvivan.inbox.model.Language;
import com.talvivan.inbox.model.Settings;
import com.talvivan.inbox.model.Timezone;
import com.talvivan.inbox.model.payload.UserRegistration;
import com.talvivan.inbox.dialog.CustomDialog;
import com.talvivan.inbox.dialog.RegisterOptionsBaseDialog;
import com.talvivan.inbox.dialog.RegisterOptionsDialog;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.builder.IntentBuilder;

public class RegisterActivity extends TalviVanActivity {

    EditText firstNameField;
    EditText lastNameField;
    EditText secondLastNameField;
    EditText emailField;
    EditText phoneField;
    EditText documentIdField;
    EditText timeZoneField;
    EditText passwordField;
    EditText passwordConfirmField;
    EditText languageField;

    /**
     * These identity values and the prefilled flag are read only by applyPrefilledData. When
     * prefilled is true, each non-empty value is shown and its field is locked.
     */
    String firstName;
    String lastName;
    String secondLastName;
    String email;
    String documentId;
    boolean prefilled = false;

    /**
     * Replaced by the fetched list in loadRemoteData. It becomes null after a network error, so
     * the time zone picker then refuses to open.
     */
    private List<Timezone> timeZones = new ArrayList<Timezone>();

    /**
     * One dialog serves both pickers, and each show method rewrites its title, message and options
     * before showing it. It stays null until fillDefaults runs.
     */
    private RegisterOptionsBaseDialog pickerDialog;

    private List<Language> languages = new ArrayList<Language>();
    /**
     * Set only when the user picks a language; while it is null, submitRegistration sends "es" as
     * the locale.
     */
    private Language selectedLanguage;

    public void register() {
        if (validateForm()) {
            showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_registering));
            submitRegistration();
        }
    }

    public void showTimeZonePicker() {
        // Returns quietly when no time zones were loaded, which also covers a failed fetch.
        if (this.timeZones == null || this.timeZones.size() == 0) {
            return;
        }
        pickerDialog.setTitle(getString(R.string.inbox_register_fieldtimezone));
        pickerDialog.setMessage(getString(R.string.inbox_register_choose_timezone));
        pickerDialog.setSelectedId(this.timeZoneField.getText().toString());
        pickerDialog.setRegisterOptions(timeZones);
        showFragment(pickerDialog);

    }

    public void showLanguagePicker() {
        if (this.languages == null || this.languages.size() == 0) {
            return;
        }
        pickerDialog.setTitle(getString(R.string.inbox_register_fieldlanguage));
        pickerDialog.setMessage(getString(R.string.inbox_register_choose_language));
        pickerDialog.setUserId(this.languageField.getText().toString());
        pickerDialog.setContacts(languages);
        showFragment(pickerDialog);

    }

    public void initForm() {
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        applyPrefilledData();
        this.loadRemoteData();
    }

    /**
     * Both lists are fetched before fillDefaults. On a NetworkException the defaults and the
     * picker are not set up, and the time zones are dropped so that neither picker opens.
     */
    public void loadRemoteData() {
        try {
            this.timeZones = InboxApiClient.getInstance().getTimezones(this);
            this.languages = InboxApiClient.getInstance().getLanguages(this);
            this.fillDefaults();
        } catch (NetworkException e) {
            this.timeZones = null;
            showNetworkError(e, e.getLocalizedMessage());
        }
    }

    /**
     * Every field is sent as typed, so the optional ones (second surname, phone and document ID)
     * may be sent as empty strings.
     */
    public void submitRegistration() {
        UserRegistration userRegistration = new UserRegistration();
        userRegistration.setName(firstNameField.getText().toString());
        userRegistration.setSurname1(lastNameField.getText().toString());
        userRegistration.setSurname2(secondLastNameField.getText().toString());
        userRegistration.setEmail(emailField.getText().toString());
        userRegistration.setPassword(passwordField.getText().toString());
        userRegistration.setNifCif(documentIdField.getText().toString());
        userRegistration.setPhone(phoneField.getText().toString());
        userRegistration.setTimezone(timeZoneField.getText().toString());
        if (selectedLanguage != null) {
            userRegistration.setDefaultLocale(selectedLanguage.getLanguageCode());
        } else {
            userRegistration.setDefaultLocale("es");
        }

        try {

            // A NetworkException thrown here skips both the settings load and onRegisterResult,
            // and goes to onRegisterError instead.
            final UserInfo userInfo = InboxApiClient.getInstance().registerUser(this, userRegistration);
            final Settings settings = loadUserConfig();
            onRegisterResult(userInfo, settings);

        } catch (NetworkException e) {
            onRegisterError(e);
        }
    }

    public void onRegisterError(NetworkException e) {
        dismissDialog();
        showNetworkError(e, getString(R.string.inbox_error_registering));
    }

    public void onRegisterResult(final UserInfo userInfo, final Settings settings) {
        dismissDialog();
        // An active account registers its push token under its user id and saves its settings
        // before the main screen opens. An inactive one needs validation first, so the user is
        // told and sent back to login.
        if (userInfo.getActive()) {
            registerFirebaseToken(userInfo.getIdUser().toString());
            saveSettingsAndOpenMain(userInfo, settings);
        } else {
            CustomDialog dialog = createDialog(getString(R.string.inbox_global_alert_title),
                    getString(R.string.inbox_register_validation_needed));
            dialog.setPositiveButton(getString(R.string.inbox_global_continue), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissCurrentFragment();
                }
            });
            // Navigation to login happens on dismiss rather than on the button, so closing the
            // dialog any other way also leads back to login. CLEAR_TOP removes any activities
            // stacked above an existing login screen.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    IntentBuilder builder = LoginActivity_.intentBuilder(RegisterActivity.this);
                    builder.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ((LoginActivity_.LoginIntentBuilder) builder).start();
                    finish();
                }
            });
            showFragment(dialog);
        }
    }

    /**
     * Only first name, surname, email and both passwords are required. When one of them is missing
     * the mismatch check is skipped, so at most one snackbar appears. For example, passwords "abc"
     * and "abd" with all other fields filled give the confirm-password error.
     */
    private boolean validateForm() {
        boolean valid = true;
        final String firstName = firstNameField.getText().toString();
        final String lastName = lastNameField.getText().toString();
        final String email = emailField.getText().toString();
        final String phone = phoneField.getText().toString();
        final String pass1 = passwordField.getText().toString();
        final String pass2 = passwordConfirmField.getText().toString();

        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)
                || TextUtils.isEmpty(email) || TextUtils.isEmpty(pass1) || TextUtils.isEmpty(pass2)) {
            showErrorSnackbar(getString(R.string.inbox_register_form_error));
            valid = false;
        } else {
            if (!pass1.equals(pass2)) {
                showErrorSnackbar(getString(R.string.inbox_register_confirm_password_error));
                valid = false;
            }
        }
        return valid;
    }

    public void fillDefaults() {
        // These defaults show before any pick; the "es" language default matches the locale
        // submitRegistration sends when no language was chosen.
        timeZoneField.setText("Europe/Madrid");
        languageField.setText("es");

        pickerDialog = RegisterOptionsDialog.newBuilder().build();
        pickerDialog.setListener(new RegisterOptionsBaseDialog.RegisterOptionsListener() {
            @Override
            public void onContactSelected(Language selectedContact) {
                // The field shows the text from getLanguage, while selectedLanguage keeps the
                // object whose language code is submitted.
                languageField.setText(selectedContact.getLanguage());
                selectedLanguage = selectedContact;
            }

            @Override
            public void onOptionSelected(Timezone selected) {
                timeZoneField.setText(selected.getTimezone());
            }
        });
    }

    private void applyPrefilledData() {
        // The document ID is filled and locked in both branches; only the name and email fields
        // depend on prefilled.
        if (prefilled) {
            if (!TextUtils.isEmpty(firstName)) {
                firstNameField.setText(capitalize(firstName));
                firstNameField.setEnabled(false);
            }
            if (!TextUtils.isEmpty(lastName)) {
                lastNameField.setText(capitalize(lastName));
                lastNameField.setEnabled(false);
            }
            if (!TextUtils.isEmpty(secondLastName)) {
                secondLastNameField.setText(capitalize(secondLastName));
                secondLastNameField.setEnabled(false);
            }
            if (!TextUtils.isEmpty(email)) {
                // Email is lowercased, while the name fields go through capitalize.
                emailField.setText(email.toLowerCase());
                emailField.setEnabled(false);
            }
            documentIdField.setText(documentId);
            documentIdField.setEnabled(false);
        } else {
            documentIdField.setText(documentId);
            documentIdField.setEnabled(false);
        }
    }

    private String capitalize(final String str) {
        // Uppercases the first character and lowercases the rest, so "mARÍA" becomes "María".
        // Callers check that the string is non-empty first, because substring(0, 1) throws on an
        // empty string.
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }

    @Override
    public void onBackPressed() {
        goToLogin();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            goToLogin();
            return true;
        }
        //noinspection SimplifiableIfStatement
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts login with CLEAR_TOP and finishes this activity, so it does not stay behind login on
     * the back stack.
     */
    private void goToLogin() {
        IntentBuilder builder = LoginActivity_.intentBuilder(this);
        builder.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((LoginActivity_.LoginIntentBuilder) builder).start();
        finish();
    }
}
