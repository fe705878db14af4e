/*
 * Runs the login screen. It picks a server instance from a launch link, a QR result, the settings
 * dialog or a bundled default, loads that instance's settings and offers up to three login tabs
 * (user/password, secondTab and certificate), each backed by a fragment built on first use.
 * initialize either opens the main screen for a still-valid stored user or goes through
 * loadInstanceFromIntent into refreshInstance, which chooses a tab the settings allow and swaps
 * its fragment in. Every login route ends in processLoginResponse, which either runs the
 * two-factor dialogs or saves the settings and opens the main screen. Background methods do the
 * network and signing work and pass results back through UiThread methods, sharing currentTab and
 * the tab saved in AppPreferences.
 */
package com.talvivan.inbox.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.security.KeyChain;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.talvivan.inbox.TalviVanActivity.FeedbackType;
import com.talvivan.inbox.activity.login.BaseFortressLoginFragment;
import com.talvivan.inbox.activity.login.BaseUserPassLoginFragment;
import com.talvivan.inbox.activity.login.FortressLoginFragment;
import com.talvivan.inbox.activity.login.LoginListener;
import com.talvivan.inbox.activity.login.Themeable;
import com.talvivan.inbox.activity.login.UserPassLoginFragment;
import com.talvivan.inbox.api.ErrorResponse;
import com.talvivan.inbox.api.InboxApiClient;
import com.talvivan.inbox.model.dto.UserInfo;
import com.talvivan.inbox.model.ApplicationInstance;
import com.talvivan.inbox.model.Settings;
import com.talvivan.inbox.model.UrlResponse;
import com.talvivan.inbox.model.User;
import com.talvivan.inbox.dialog.BaseSettingsDialog;
import com.talvivan.inbox.dialog.CertificateSelectionDialog;
import com.talvivan.inbox.dialog.CertificateSelectionDialogBase;
import com.talvivan.inbox.dialog.CustomDialog;
import com.talvivan.inbox.dialog.SettingsDialog;
import com.talvivan.inbox.dialog.WizardDialog;
import com.talvivan.inbox.dialog.WizardDialogBase;
import com.talvivan.inbox.dialog.twofactor.TfaCodeDialog;
import com.talvivan.inbox.dialog.twofactor.TfaCodeDialogBase;
import com.talvivan.inbox.dialog.twofactor.TfaOptionDialog;
import com.talvivan.inbox.dialog.twofactor.TfaOptionDialogBase;
import com.talvivan.inbox.firebase.model.PushMessage;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.network.exceptions.ServerException;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.FileStorage;
import com.talvivan.inbox.utils.InboxHelper;
import com.talvivan.inbox.utils.SignatureChecker;
import com.talvivan.inbox.utils.ThemeHelper;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;

import core.sdk.analytics.client.AnalyticsClient;
import core.sdk.analytics.model.AppInfo;
import core.sdk.analytics.model.AppType;
import core.sdk.analytics.model.Property;
import f.h.signing.facade.SignFacade;
import app.signing.model.SignatureRequest;
import app.signing.model.certificate.CertificateInfo;
import app.store.listener.EventListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@EActivity(R.layout.activity_login)
public class LoginActivity extends NfcSignActivity implements LoginListener {

    @ViewById
    Toolbar toolbar;

    @ViewById
    ImageView logoImage;
    @ViewById
    Button certificateTab;
    @ViewById
    Button secondTab;
    @ViewById
    Button loginTab;
    /**
     * Holds the three tab buttons; updateTabVisibility makes it INVISIBLE when at most one tab is
     * enabled, so the bar keeps its space but shows nothing.
     */
    @ViewById
    LinearLayout tabLayout;

    /**
     * Fragment implementations
     */
    BaseUserPassLoginFragment loginFragment;
    /**
     * Created by getTabFragment in fragment mode; its callbacks come from buildDialogConfig, and
     * showCertificatePicker fills its list only once it exists.
     */
    CertificateSelectionDialogBase certificateFragment;
    BaseFortressLoginFragment secondFragment;

    private BaseSettingsDialog settingsDialog; //Dialog for changing the settings
    /**
     * Tab numbering shared by updateTabColors, getTabFragment, replaceFragment and the tab stored
     * in AppPreferences: 0 is loginTab (user/password), 1 is secondTab, 2 is certificateTab.
     */
    private int currentTab;

    @ViewById
    TextView footerText;
    @ViewById
    TextView versionLabel;

    /**
     * Must run before anything can show settingsDialog; initialize calls it first, ahead of
     * refreshInstance, which may open the setup wizard whose manual route reuses this dialog.
     */
    private void setupSettingsDialog() {
        settingsDialog = SettingsDialog.newBuilder().build();
        settingsDialog.setListener(new BaseSettingsDialog.SettingsDialogListener() {
            @Override
            public void onInstanceSelected(ApplicationInstance instance) {
                // A picked instance goes through applyInstance, which stores it and reloads the
                // whole screen for it.
                applyInstance(instance);
            }

            @Override
            public void onCancelled() {
                // On cancel, the system certificate installer from KeyChain opens when the
                // inherited isKeyChainAvailable check passes; otherwise only an error snackbar is
                // shown.
                final boolean isKeyChainAvailable = isKeyChainAvailable();
                if (isKeyChainAvailable) {
                    startActivity(KeyChain.createInstallIntent());
                } else {
                    showErrorSnackbar(getString(R.string.inbox_settings_install_certificate_not_allowed));
                }
            }
        });

        settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hideKeyboard();
            }
        });
    }

    /**
     * Saves the tab in preferences before tinting, so refreshInstance can restore it on the next
     * load. Example: tab 1 tints secondTab with the theme's primary color and the other two with
     * unselected_tab. A value outside 0..2 is still saved and stored in currentTab but leaves the
     * tints unchanged. It touches views, so callers off the main thread post it with
     * runOnUiThread.
     */
    private void updateTabColors(final int tab) {
        AppPreferences.getInstance().saveLoginTab(getApplicationContext(), tab);
        final int primaryColor = ThemeHelper.getInstance(getApplicationContext()).getPrimaryColor();

        //adjust tab selected or not
        switch (tab) {
            case 0:
                tintButton(certificateTab, ContextCompat.getColor(getApplicationContext(), R.color.unselected_tab));
                tintButton(secondTab, ContextCompat.getColor(getApplicationContext(), R.color.unselected_tab));
                tintButton(loginTab, primaryColor);
                break;
            case 1:
                tintButton(certificateTab, ContextCompat.getColor(getApplicationContext(), R.color.unselected_tab));
                tintButton(secondTab, primaryColor);
                tintButton(loginTab, ContextCompat.getColor(getApplicationContext(), R.color.unselected_tab));
                break;
            case 2:
                tintButton(certificateTab, primaryColor);
                tintButton(secondTab, ContextCompat.getColor(getApplicationContext(), R.color.unselected_tab));
                tintButton(loginTab, ContextCompat.getColor(getApplicationContext(), R.color.unselected_tab));
                break;
        }
        currentTab = tab;
    }


    /**
     * Returns the fragment of the given tab, creating it on first use
     */
    private Fragment getTabFragment(final int tab) {
        // Fragments are cached in fields, so switching back to a tab reuses the same instance and
        // its listener is set only once. Any number other than 0, 1 or 2 returns null, which
        // replaceFragment skips.
        Fragment fragment = null;
        switch (tab) {
            case 0:
                if (loginFragment == null) {
                    loginFragment = UserPassLoginFragment.builder().build();
                    loginFragment.setListener(this);
                }
                fragment = loginFragment;
                break;
            case 1:
                if (secondFragment == null) {
                    secondFragment = FortressLoginFragment.builder().build();
                    secondFragment.setListener(this);
                }
                fragment = secondFragment;
                break;
            case 2:
                if (certificateFragment == null) {
                    final CertificateSelectionDialog.CertificateDialogBuilder builder = CertificateSelectionDialog.builder();
                    builder.setTitle(getString(R.string.inbox_sign_certificate_title));
                    // Built in fragment mode so replaceFragment can put it into the login frame
                    // container like the other two tabs.
                    builder.setShowAsFragment(true);
                    certificateFragment = builder.build();
                    certificateFragment.setListener(buildDialogConfig());
                }
                fragment = certificateFragment;
                break;
        }

        return fragment;
    }

    /**
     * Styles the toolbar and updates the logo in the header
     */
    private void setLogo(final Drawable logo) {
        // Called by loadLogo on the UI thread. The toolbar is styled on every call, while a null
        // drawable keeps the default logo that initialize set.
        styleToolbar(toolbar);
        if (logo != null) { //prevent a null logo
            logoImage.setImageDrawable(logo);
        }
    }

    /**
     * Reads the instance from a launch URI. The URI needs a query parameter inbox_url whose value
     * is Base64 text of a web URL. That text is decoded, checked against Patterns.WEB_URL and
     * split by parseServerUrl into a pair whose second part must be present before findInstance
     * resolves it. Each failure is logged and yields null, which loadInstanceFromIntent treats as
     * no instance.
     */
    ApplicationInstance parseInstanceUri(final String dataString) {
        ApplicationInstance applicationInstance = null;
        final Uri scheme = Uri.parse(dataString);
        if (scheme == null) {
            Log.e(this.getClass().getCanonicalName(), "String from scheme is not a valid url");
        } else {
            final String field = "inbox_url";
            final String inboxBase64 = scheme.getQueryParameter(field);
            if (inboxBase64 == null) {
                Log.e(this.getClass().getCanonicalName(), "Missing field " + field);
                return null;
            }
            final byte[] inboxBase64Data;
            try {
                inboxBase64Data = Base64.decode(inboxBase64, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                Log.e(this.getClass().getCanonicalName(), "Scheme is not a valid base64", e);
                return null;
            }
            // Rejects input that decodes to zero bytes, for example an empty parameter, since an
            // empty string can never form a URL.
            if (inboxBase64Data.length == 0) {
                Log.e(this.getClass().getCanonicalName(), "Scheme is not a valid base64");
                return null;
            }
            // Uses the platform default charset to turn the decoded bytes into the URL text.
            final String inboxUrl = new String(inboxBase64Data);
            if (Patterns.WEB_URL.matcher(inboxUrl).matches()) {
                final androidx.core.util.Pair<String, String> data = InboxHelper.getInstance().parseServerUrl(inboxUrl);
                // The pair's first part becomes the first argument to findInstance and its second
                // part the second; without the second part no lookup is tried.
                if (data.second == null) {
                    Log.e(this.getClass().getCanonicalName(), "Inbox url is defined but instance is not.");
                } else {
                    try {
                        // findInstance can throw NetworkException. Here it is reached from the
                        // background method loadInstanceFromIntent.
                        applicationInstance = InboxHelper.getInstance().findInstance(this.getApplicationContext(), data.first, data.second);
                    } catch (NetworkException ne) {
                        Log.e(this.getClass().getCanonicalName(), ne.getLocalizedMessage(), ne);
                    }
                }
            } else {
                Log.e(this.getClass().getCanonicalName(), "String from scheme is not a valid url");
            }
        }
        return applicationInstance;
    }

    /**
     * Sets up the shared AnalyticsClient singleton with the collect server URL and an AppInfo. The
     * AppInfo carries a bundle-identifier property and a device-model property built as
     * manufacturer, a space, then model. initialize calls it in both branches.
     */
    protected void configureAnalytics() {
        final AnalyticsClient analytics = AnalyticsClient.getInstance();
        analytics.setServerUrl(getString(R.string.COLLECT_SERVER));
        AppInfo app = new AppInfo();
        app.setType(AppType.MOBILE);
        app.setId("inbox-android");
        app.setName(getString(R.string.inbox_global_title));
        app
                .setVersion("2.2.1");
        Property bundle = new Property();
        bundle.setKey("bundle-identifier");
        bundle.setValue("com.talvivan.inbox.signe");
        Property model = new Property();
        model.setKey("device-model");
        model.setValue(Build.MANUFACTURER + " " + Build.MODEL);
        app.setProperties(Arrays.asList(bundle, model));
        analytics.setApplicationInfo(app);
    }

    /**
     * Shows a dialog offering to install a newer version of the app.
     */
    protected void showUpdateDialog(final Settings settings, final boolean block) {
        // The install button exists only when the settings carry a non-empty Android URL; pressing
        // it closes the dialog and opens that URL with ACTION_VIEW. With block set to true, every
        // dismissal reopens the dialog with the same arguments, so it cannot be got rid of.
        // checkForUpdate passes false, so there a dismissal is final.
        final CustomDialog updateAppDialog = createDialog(getString(R.string.inbox_new_version_available), getString(R.string.inbox_new_version_available_description));
        if (settings.getAndroidUrl() != null && app.store.StringUtils.isNotEmpty(settings.getAndroidUrl())) {
            updateAppDialog.setPositiveButton(getString(R.string.inbox_global_install), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissCurrentFragment();
                    final String appUrl = settings.getAndroidUrl(); //get the app url from setting
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                    startActivity(intent);
                }
            });
        }
        updateAppDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (block) { //Do not let the user dismiss the dialog
                    showUpdateDialog(settings, block);
                }
            }
        });
        showFragment(updateAppDialog);
    }


    /**
     * Offers two ways to set up an instance. The QR route launches ConfigReaderActivity_ for a
     * result with request code 8954; handleQrIntent accepts a result carrying config_qr_instance.
     * The manual route opens settingsDialog in instance mode, unlike the menu item, which opens it
     * with instance mode off.
     */
    protected void showSetupDialog() {
        final WizardDialogBase wizardDialog = WizardDialog.builder().build();
        wizardDialog.setListener(new WizardDialogBase.WizardListener() {
            @Override
            public void onQrSelected() {
                wizardDialog.dismiss();
                ConfigReaderActivity_.intentBuilder(LoginActivity.this).startForResult(8954);
            }

            @Override
            public void onManualSelected() {
                wizardDialog.dismiss();
                settingsDialog.setInstanceMode(true);
                showFragment(settingsDialog);
            }
        });
        showFragment(wizardDialog);
    }


    public void checkDeviceSecurity() {
        // Check for rooted phone
        final com.scottyab.rootbeer.RootBeer rootBeer = new com.scottyab.rootbeer.RootBeer(getApplicationContext());
        // A rooted device gets a toast and the activity is finished.
        if (rootBeer.isRooted()) {
            Toast.makeText(getApplicationContext(), getString(R.string.inbox_rooted_device_error), Toast.LENGTH_LONG).show();
            finish();
        }

        // Blocks screenshots in the app
        if (getResources().getBoolean(R.bool.BLOCK_TAKE_SCREENSHOTS)) {
            // FLAG_SECURE stops screenshots and screen recording of this window and hides its
            // content in the recent apps preview.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        //Checks that the signature of the app is correct
        if (getResources().getBoolean(R.bool.CHECK_APP_SIGNATURE)) {
            // The signature check and the debuggable check run only when the CHECK_APP_SIGNATURE
            // resource flag is on; each failure shows a toast and finishes the activity.
            if (!SignatureChecker.getInstance().isSignatureValid(this)) {
                // Let's quit
                Toast.makeText(getApplicationContext(), "Security validation failed: App signature don't match.", Toast.LENGTH_LONG).show();
                finish();
            }
            //Debugging is not allowed on release
            if (SignatureChecker.getInstance().isDebuggable(this)) {
                // Let's quit
                Toast.makeText(getApplicationContext(), "Security validation failed: Application debuggable in release mode.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /*
     *   User interaction
     * ###################################################################
     */
    @Click
    void certificateTab() {
        // Each tab click sets currentTab, saves and tints through updateTabColors, then swaps the
        // fragment in with replaceFragment.
        currentTab = 2;
        updateTabColors(currentTab);
        replaceFragment(currentTab);
    }

    @Click
    void secondTab() {
        currentTab = 1;
        updateTabColors(currentTab);
        replaceFragment(currentTab);
    }

    @Click
    void loginTab() {
        currentTab = 0;
        updateTabColors(currentTab);
        replaceFragment(currentTab);
    }

    @Background
    protected void loadLogo() {
        final Drawable logo = ThemeHelper.getInstance(getApplicationContext()).getLogoDrawable();
        runOnUiThread(() -> {
            setLogo(logo);
        });
    }

    @UiThread
    void updateTabVisibility(final Settings settings) {
        if (settings != null) {
            int visibleTabs = 0;
            if (settings.isUserPassEnabled()) {
                loginTab.setVisibility(View.VISIBLE);
                visibleTabs++;
            } else {
                loginTab.setVisibility(View.GONE);
            }
            if (settings.isPlatformLoginEnabled()) {
                certificateTab.setVisibility(View.VISIBLE);
                visibleTabs++;
            } else {
                certificateTab.setVisibility(View.GONE);
            }
            if (settings.isFortressLoginEnabled()) {
                secondTab.setVisibility(View.VISIBLE);
                visibleTabs++;
            } else {
                secondTab.setVisibility(View.GONE);
            }
            if (visibleTabs <= 1) {
                tabLayout.setVisibility(View.INVISIBLE);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @UiThread
    protected void updateVersionInfo() {
        try {
            if (FileStorage.getInstance().loadHistory(getApplicationContext()).size() > 1) { //has more than 1 server
                footerText.setText(AppPreferences.getInstance().getAppName(getApplicationContext()) + "\n" + AppPreferences.getInstance().getVersionName(getApplicationContext()));
            }
        } catch (IOException e) {
            Log.e(this.getClass().getCanonicalName(), e.getLocalizedMessage(), e);
        }
    }

    @Override
    public CertificateSelectionDialogBase.CertificateSelectionListener buildDialogConfig() {
        final CertificateSelectionDialogBase.CertificateSelectionListener callback = new CertificateSelectionDialogBase.CertificateSelectionListener() {
            @Override
            public void onCertificateSelected(final CertificateInfo cert, final String pin) {
                showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_login));
                performLogin(cert, pin);
            }

            @Override
            public void onKeychainSelected() {
                SignFacade.chooseKeychainCertificate(LoginActivity.this, new EventListener() {
                    @Override
                    public void onEvent(CertificateInfo certificateInfo) {
                        loginWithCertificate(certificateInfo);
                    }

                    @Override
                    public void onError(final int errorCode, final String text) {
                        // The int error code is turned into a string for ErrorCode.fromCode; a
                        // snackbar appears only when a non-empty message maps to it.
                        final String errorMessage = InboxHelper.getInstance().getErrorMessageForCode(LoginActivity.this, ErrorCode.fromCode("" + errorCode));
                        if (!TextUtils.isEmpty(errorMessage)) {
                            showErrorSnackbar(errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onSmartcardSelected() {
                loadCardReader();
            }
        };
        return callback;
    }

    @Override
    protected InboxHelper.OperationType buildCertificateFilter() {
        return InboxHelper.OperationType.AUTHENTICATION;
    }

    @Override
    public void onSessionMissing() {
        showSetupDialog();
    }

    @UiThread
    protected void replaceFragment(final int tabNumber) {
        if (!isFinishing()) {
            final Fragment fragment = getTabFragment(tabNumber);
            if (fragment != null) {
                final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.login_frame_container, fragment);
                fragmentTransaction.commitAllowingStateLoss();

                if (fragment.isAdded() && fragment.isVisible() && fragment instanceof Themeable) {
                    final Themeable theme = (Themeable) fragment;
                    theme.applyTheme();
                }
            }
            if (tabNumber == 2) { //certificate tab: check storage permission
                if (checkStoragePermission()) {
                    showCertificatePicker();
                }
            }
        }
    }

    @UiThread
    void checkForUpdate(final Settings settings) {
        if (settings != null && settings.getAndroidMinVersion() != null) {
            if (!InboxHelper.getInstance().isVersionSupported("2.2.1", settings.getAndroidMinVersion())) {
                showUpdateDialog(settings, false);
            }
        }
    }

    @Override
    @UiThread
    public void onFortressLoginSuccess(final String userId, final UrlResponse urlResponse) {
        openWebView(userId, urlResponse);
    }

    @UiThread
    protected void processLoginResponse(UserInfo userInfo, final Settings settings) {
        if (Boolean.TRUE.equals(userInfo.getSecondFactorAuthRequired())) {
            final TfaOptionDialog.TfaOptionDialogBuilder builder = TfaOptionDialog.builder();
            final boolean totpEnabled = Boolean.TRUE.equals(userInfo.getSecondFactorTotpEnabled());
            final boolean smsEnabled = Boolean.TRUE.equals(userInfo.getSecondFactorSmsEnabled());

            if (userInfo.getSecondFactorMailCode() != null && !totpEnabled && !smsEnabled) { //Only if mail is available
                showOtpDialog(userInfo, settings, TfaOptionDialogBase.TfaMethod.MAIL, userInfo.getSecondFactorMailCode());
            } else {
                final HashSet<TfaOptionDialogBase.TfaMethod> options = new HashSet<>();
                if (totpEnabled && userInfo.getSecondFactorTotpCode() != null) {
                    options.add(TfaOptionDialogBase.TfaMethod.TOTP);
                    builder.withTotpToken(userInfo.getSecondFactorTotpCode());
                }
                if (smsEnabled) {
                    options.add(TfaOptionDialogBase.TfaMethod.SMS);
                }
                options.add(TfaOptionDialogBase.TfaMethod.MAIL);
                builder.withOptions(options);
                builder.withUserId(userInfo.getIdUser());
                final TfaOptionDialogBase optionDialog = builder.build();

                optionDialog.setListener(new TfaOptionDialogBase.OptionListener() {
                    @Override
                    public void onFailure(NetworkException exception) {
                        onLoginError(exception);
                    }

                    @Override
                    public void onCodeReady(TfaOptionDialogBase.TfaMethod method, String vid) {
                        showOtpDialog(userInfo, settings, method, vid);
                    }
                });
                showFragment(optionDialog);
            }
        } else {
            saveSettingsAndOpenMain(userInfo, settings);
        }
    }

    @Override
    @UiThread
    public void onUserPassLoginSuccess(UserInfo userInfo, Settings settings) {
        processLoginResponse(userInfo, settings);
        dismissDialog();
    }

    /**
     * Applies the selected instance
     */
    @UiThread
    public void applyInstance(final ApplicationInstance instance) {
        if (instance != null) {
            //Clear the information about the certificates
            AppPreferences.getInstance().clearCertificateInfo(getApplicationContext());

            if (instance.getBaseUrl() != null) {
                AppPreferences.getInstance().setServerUrl(getApplicationContext(), instance.getBaseUrl());
                updateVersionInfo();
            }

            FileStorage.getInstance().saveHistoryItem(getApplicationContext(), instance); //Store it on the history
            //Reload using the new instance
            refreshInstance(instance);
        }
    }

    @AfterViews
    public void initialize() {
        // Title for the main screen
        styleToolbar(toolbar);
        getSupportActionBar().setTitle(R.string.inbox_global_title);
        setupSettingsDialog();

        //Show the version of the application
        versionLabel.setText("2.2.1 (308)");
        updateVersionInfo();

        // Default logo
        logoImage.setImageDrawable(ThemeHelper.getInstance(getApplicationContext()).getDefaultLogo());

        //Open the main screen directly while the user login is still valid
        final User user = AppPreferences.getInstance().getUser(getApplicationContext());
        if (user == null || user.isLoginExpired()) {
            InputStream is = null;
            try {
                is = getResources().openRawResource(R.raw.default_instance);
                final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                final Gson gson = new Gson();
                final ApplicationInstance defaultInstance = gson.fromJson(reader, ApplicationInstance.class);
                defaultInstance.setBaseUrl(getResources().getString(R.string.DEFAULT_INBOX_URL));
                if (!getResources().getBoolean(R.bool.CHANGE_INSTANCE_ENABLED) && defaultInstance != null) { //Instance cannot be changed
                    AppPreferences.getInstance().setServerUrl(LoginActivity.this, getString(R.string.DEFAULT_INBOX_URL));
                    AppPreferences.getInstance().saveInstance(LoginActivity.this, defaultInstance);
                }
            } catch (final Exception ex) {
                Log.d(this.getClass().getCanonicalName(), "No default instance defined", ex);
            } finally {
                // closeQuietly accepts a null stream, which happens when openRawResource throws
                // before is is assigned.
                org.apache.commons.io.IOUtils.closeQuietly(is);
            }
            loadInstanceFromIntent();
        } else {
            // Extras from the launching Intent become a PushMessage, so the data of the
            // notification that opened the app is handed to the main screen.
            final PushMessage push = getIntent().getExtras() != null ? new PushMessage(getIntent().getExtras()) : null;
            super.openMainActivity(push);
        }

        configureAnalytics();

    }

    public void loginWithCertificate(CertificateInfo certificateInfo) {
        // Keychain certificates log in without a PIN, so null is passed to performLogin.
        showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_login));
        performLogin(certificateInfo, null);
    }

    @Override
    @UiThread
    public void onLoginError(final NetworkException exception) {
        if (exception instanceof ServerException) {
            final ErrorResponse error = ((ServerException) exception).getErrorResponse();
            if (error.getErrorCode().equals(-3)) {
                RegisterActivity_.builder(this).setCertificateUserId(error.getNumberUserId()).setCertificateRegistration(false).start();
                finish(); //close so we don't return to this point
            } else {
                handleError(error, getString(R.string.inbox_error_default), FeedbackType.SNACKBAR);
            }
        } else {
            handleNetworkError(exception, getString(R.string.inbox_error_default), FeedbackType.SNACKBAR);
        }
        dismissDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // tintMenuItems applies the tint to the menu items just inflated.
        tintMenuItems(menu); //Tint the items
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Only the settings item has an action: it opens settingsDialog with instance mode off.
        // Every item returns true.
        if (id == R.id.action_settings) {
            settingsDialog.setInstanceMode(false);
            showFragment(settingsDialog);

        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request code 100 is the storage permission request on the certificate tab; a
                    // grant fills the certificate list.
                    showCertificatePicker();
                } else {
                    // On denial, a true result from shouldShowRequestPermissionRationale leads to
                    // showStoragePermissionDenied and a false one to
                    // showStoragePermissionRationale.
                    if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showStoragePermissionDenied();
                    } else {
                        showStoragePermissionRationale();
                    }
                }
            }
        }
    }

    @Background
    void loadInstanceFromIntent() {
        ApplicationInstance instance = null;
        final String dataString = getIntent().getDataString();
        if (dataString != null) {
            showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_customization_setting));
            instance = parseInstanceUri(dataString);
        }
        if (instance != null) {
            applyInstance(instance);
        } else {
            refreshInstance(null);
        }
    }

    @Background
    void refreshInstance(final ApplicationInstance instance) {
        showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_global_loading));

        if (instance != null) {
            AppPreferences.getInstance().saveInstance(this, instance);
            showSuccessToast(getString(R.string.inbox_settings_instance_selected, instance.getName()));
        }
        final Settings settings = loadUserConfig();
        loadLogo();
        int tab = AppPreferences.getInstance().getSavedTab(getApplicationContext());
        if (settings != null) {
            //check that the previous selected tab is still available
            if (tab == 0 && !settings.isUserPassEnabled()) {
                tab = 2;
            }
            if (tab == 2 && !settings.isPlatformLoginEnabled()) {
                tab = 1;
            }
            if (tab == 1 && !settings.isFortressLoginEnabled()) {
                tab = 0;
            }
            updateTabVisibility(settings);
        }
        final int selectedTab = tab;
        // selectedTab is a final copy for the lambda; the tints are posted because this method
        // runs off the main thread.
        runOnUiThread(() -> updateTabColors(selectedTab));
        replaceFragment(tab);
        currentTab = tab;
        dismissDialog();

        //unregister the push notifications
        unregisterPushes();

        //Clear previous session
        InboxApiClient.getInstance().clearSession(getApplicationContext());

        if (settings != null && settings.getAndroidMinVersion() != null) {
            // The setup wizard opens only when the settings have no minimum version and no
            // instance is saved; a minimum version leads to the update check instead.
            checkForUpdate(settings);
        } else if (AppPreferences.getInstance().getSavedInstance(getApplicationContext()) == null) {
            //Opens setup assistant when there is not active instance defined.
            showSetupDialog();
        }

    }

    @Override
    protected void saveSettingsAndOpenMain(UserInfo userInfo, Settings settings) {
        // The Firebase token is registered under the user id string before the parent class saves
        // the settings and opens the main screen.
        registerFirebaseToken(userInfo.getIdUser().toString());
        super.saveSettingsAndOpenMain(userInfo, settings);
    }

    @UiThread
    protected void showOtpDialog(final UserInfo userInfo, final Settings settings, TfaOptionDialogBase.TfaMethod method, final String otpReference) {
        final TfaCodeDialog.TfaCodeDialogBuilder builder = TfaCodeDialog.builder();
        builder.withType(method);
        builder.withValidationCode(otpReference);
        builder.withUserId(userInfo.getIdUser());

        final TfaCodeDialogBase codeDialog = builder.build();
        codeDialog.setListener(new TfaCodeDialogBase.CodeValidatedListener() {
            @Override
            public void onSuccess() {
                saveSettingsAndOpenMain(userInfo, settings);
            }
        });

        showFragment(codeDialog);
    }

    public void handleQrIntent(Intent data) {
        // Acts only when the result carries a serialized ApplicationInstance under
        // config_qr_instance, which then goes through applyInstance.
        if (data != null && data.hasExtra("config_qr_instance")) {
            final ApplicationInstance instance = (ApplicationInstance) data.getExtras().getSerializable("config_qr_instance");
            applyInstance(instance);
        }
    }

    /**
     * Handles the result from the custom login
     */
    void handleLoginResult(final Intent data) {
        // Reads the result of the web login started by openWebView: the extra result holds the
        // token and user holds the user. A result without the result extra is ignored.
        if (data != null && data.hasExtra("result")) {
            //Execute the login request
            final String user = data.getExtras().getString("user");
            final String token = data.getExtras().getString("result");
            showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_login));
            loginWithCredentials(user, token);
        }
    }

    @Background
    void performLogin(CertificateInfo certificate, String pin) {
        final Settings settings = loadUserConfig();

        //Sign the credentials with the selected certificate
        final SignatureRequest credentials = buildCredentials();
        try {
            SignFacade.signWithCertificate(getApplicationContext(), credentials, certificate, pin);
            SignFacade.prepareSignature(getApplicationContext(), certificate, pin);
        } catch (GenericException capiSigningException) {
            capiSigningException.printStackTrace();
            showGenericError(capiSigningException);
            return;
        }

        try {
            //Fetch the signature ID information
            final UserInfo userInfo = InboxApiClient.getInstance().loginByNumberUserId(this, certificate.getThumbprint());
            processLoginResponse(userInfo, settings);
        } catch (ServerException e) {
            handleServerError(certificate, e.getErrorResponse());
        } catch (NetworkException e) {
            handleNetworkError(e, getString(R.string.inbox_error_default), FeedbackType.SNACKBAR);
        } finally {
            dismissDialog();
        }
    }

    @UiThread
    public void showCertificatePicker() {
        //display the list of certificates
        if (certificateFragment != null) {
            // Example: aliases "beta" and "Alpha" sort as "Alpha", "beta", because
            // compareToIgnoreCase ignores letter case.
            final List<CertificateInfo> certificates = SignFacade.listP12Certificates(this);
            //sort the certificates by alias
            Collections.sort(certificates, new java.util.Comparator<CertificateInfo>() {
                @Override
                public int compare(CertificateInfo lhs, CertificateInfo rhs) {
                    return lhs.getAlias().compareToIgnoreCase(rhs.getAlias());
                }
            });
            certificateFragment.setCertificateList(certificates);
        }
    }

    @UiThread
    public void showGenericError(GenericException e) {
        showErrorSnackbar(InboxHelper.getInstance().getErrorMessage(this, e));
        dismissDialog();
    }

    /**
     * Checks what is the cause of the server exception in order to identify
     * the case of a missing user and how to display it properly
     */
    @UiThread
    public void handleServerError(CertificateInfo certificate, ErrorResponse error) {
        if (error.getErrorCode().equals(-3)) { // has not registered
            String[] chunks = certificate.getSubject().split(" ");
            String firstSurname = certificate.getSubject();
            String secondSurname = "";
            if (chunks.length == 2) {
                firstSurname = chunks[0];
                secondSurname = chunks[1];
            }

            RegisterActivity_.builder(LoginActivity.this).setCertificateUserId(certificate.getThumbprint()).setCertificateUserName(certificate.getSubject())
                    .setCertificateUserFirstLastName(firstSurname).setCertificateUserSecondLastName(secondSurname)
                    .setCertificateUserEmail(certificate.getOwner()).setCertificateRegistration(true).start();
            finish();
        } else if (error.getErrorCode().equals(51)) {
            String[] chunks = certificate.getSubject().split(" ");
            String firstSurname = certificate.getSubject();
            String secondSurname = "";
            if (chunks.length == 2) {
                firstSurname = chunks[0];
                secondSurname = chunks[1];
            }

            RegisterActivity_.builder(LoginActivity.this).setCertificateUserId(certificate.getThumbprint()).setCertificateUserName(certificate.getSubject())
                    .setCertificateUserFirstLastName(firstSurname).setCertificateUserSecondLastName(secondSurname)
                    .setCertificateUserEmail(certificate.getOwner()).setCertificateRegistration(true).start();
            finish();
        } else {
            handleError(error, getString(R.string.inbox_register_no_register), FeedbackType.SNACKBAR);
        }
    }


    @Background
    public void loginWithCredentials(final String user, final String token) {
        UserInfo loginInfo = null;
        final String serverVersion = AppPreferences.getInstance().getSettings(getApplicationContext()).getVersion();
        try {
            if (InboxHelper.getInstance().isVersionSupported(serverVersion, "3.0.0")) {
                loginInfo = InboxApiClient.getInstance().loginWithToken(LoginActivity.this, token);
            } else {
                loginInfo = InboxApiClient.getInstance().loginFortressLegacy(LoginActivity.this, user, token);
            }
            processLoginResponse(loginInfo, loadUserConfig());
        } catch (NetworkException e) {
            handleNetworkError(e, getString(R.string.inbox_error_manager_login_error_cert), FeedbackType.SNACKBAR);
        } finally {
            dismissDialog();
        }
    }

    @UiThread
    public void openWebView(final String userId, UrlResponse urlResponse) {
        dismissDialog(); //remove any loading message
        if (urlResponse != null) {
            WebViewActivity_.builder(this).setUrl(urlResponse.getUrl()).setUser(userId).startForResult(10);
        } else {
            showErrorSnackbar(getString(R.string.inbox_error_manager_login_error_fortress));
        }
    }


}
