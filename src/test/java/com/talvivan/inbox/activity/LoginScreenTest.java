/*
 * Drives LoginActivity_ under Robolectric against a StandInServer. It covers server setup from a
 * deep link, password, web and two-factor login, remembered credentials, forwarding a tapped push,
 * and refusals on rooted devices and outdated app versions. Tests launch the activity with a
 * chosen intent and type into its fields. They read the outcome from the next started activity,
 * AppPreferences and the server's records. The static helpers label, totp and find are shared with
 * InboxScreenTest, which finds every dialog through find.
 */
package com.talvivan.inbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.talvivan.inbox.StandInTest;
import com.talvivan.inbox.api.FortressPage;
import com.talvivan.inbox.dialog.WizardDialogBase;
import com.talvivan.inbox.dialog.twofactor.TfaCodeDialogBase;
import com.talvivan.inbox.dialog.twofactor.TfaOptionDialogBase;
import com.talvivan.inbox.firebase.model.PushMessage;
import com.talvivan.inbox.model.User;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;

import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.time.SystemTimeProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class LoginScreenTest extends StandInTest {

    private LoginActivity_ launch(Intent intent) {
        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The inbox URL (server base plus /app/default) is Base64-encoded with NO_WRAP and passed as
     * the inbox_url query parameter, so no line break enters the query. This sets both the server
     * URL and the filter default.
     */
    private LoginActivity_ launchWithDeepLink() {
        String url = Base64.encodeToString((server.getBaseUrl() + "/app/default").getBytes(), Base64.NO_WRAP);
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(server.getBaseUrl() + "/?inbox_url=" + url)));
    }

    /**
     * Switches to the login tab first, so the user and password fields belong to password login.
     * Then it clicks login and idles.
     */
    private void typeAndLogin(LoginActivity_ activity, String user, String password) {
        activity.loginTab();
        idle();
        ((EditText) activity.findViewById(R.id.login_user_edit_text)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password_edit_text)).setText(password);
        activity.findViewById(R.id.login_login_button).performClick();
        idle();
    }

    /**
     * Returns null when nothing was started, which lets tests assert that the screen stayed put.
     * Each call consumes one started intent.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void deepLinkConfiguresTheServer() {
        launchWithDeepLink();
        assertEquals("default", AppPreferences.getInstance().getSavedInstance(app).getFilterUrl());
        assertEquals(server.getBaseUrl(), AppPreferences.getInstance().getServerUrl(app));
    }

    @Test
    public void deepLinkThatIsNotBase64LeavesTheServerUnset() {
        // %%% is not valid Base64, so no saved instance is stored at all.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(server.getBaseUrl() + "/?inbox_url=%%%")));
        assertNull(AppPreferences.getInstance().getSavedInstance(app));
    }

    @Test
    public void userAndPasswordLoginOpensTheInboxAndRegistersThePushToken() {
        LoginActivity_ activity = launchWithDeepLink();
        typeAndLogin(activity, "ana", "ana-secret");
        assertEquals(MainActivity_.class.getName(), started(activity));
        assertEquals(Long.valueOf(1), AppPreferences.getInstance().getUserId(app));
        assertEquals(Long.valueOf(1), server.getPushTokenOwner(AppPreferences.getInstance().getPushToken(app)));
    }

    @Test
    public void wrongPasswordStaysOnTheLoginScreen() {
        LoginActivity_ activity = launchWithDeepLink();
        typeAndLogin(activity, "ana", "nope");
        assertNull(started(activity));
        assertNull(AppPreferences.getInstance().getUser(app));
    }

    @Test
    public void rememberedCredentialsAreFilledInNextTime() {
        LoginActivity_ activity = launchWithDeepLink();
        activity.loginTab();
        idle();
        // Ticks remember before typing. After login the user is cleared with saveUser(null), so
        // the second launch stays on the login screen, and its user field must come back filled
        // with ana.
        activity.findViewById(R.id.login_remember_checkbox).performClick();
        typeAndLogin(activity, "ana", "ana-secret");
        assertTrue(AppPreferences.getInstance().isRememberCredentials(app));
        assertEquals("ana", AppPreferences.getInstance().getSavedUsername(app));
        AppPreferences.getInstance().saveUser(app, null);
        LoginActivity_ again = launch(new Intent());
        again.loginTab();
        idle();
        assertEquals("ana", ((EditText) again.findViewById(R.id.login_user_edit_text)).getText().toString());
    }

    @Test
    public void unknownUserIsSentToRegistration() {
        LoginActivity_ activity = launchWithDeepLink();
        typeAndLogin(activity, "nobody", "x");
        assertEquals(RegisterActivity_.class.getName(), started(activity));
    }

    @Test
    public void loginWithoutAServerOpensTheSetupWizard() {
        LoginActivity_ activity = launch(new Intent());
        // Without a deep link no server is configured, so pressing login must open a
        // WizardDialogBase instead of contacting a server.
        typeAndLogin(activity, "ana", "ana-secret");
        boolean wizard = false;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Scans every fragment instead of using find, so a missing wizard fails the assertTrue
            // rather than throwing.
            wizard |= fragment instanceof WizardDialogBase;
        }
        assertTrue(wizard);
    }

    @Test
    public void validStoredLoginSkipsTheScreenAndForwardsThePush() throws Exception {
        // With a valid stored login the screen forwards to MainActivity_ at once. The push extras
        // arrive as strings and are passed on as a PushMessage whose message id reads 101.
        login("ana", "ana-secret");
        Intent tap = new Intent();
        tap.putExtra("entityId", "7");
        tap.putExtra("folder", "INBOX");
        tap.putExtra("messageId", "101");
        LoginActivity_ activity = launch(tap);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        PushMessage push = (PushMessage) next.getSerializableExtra("pushNotification");
        assertEquals(Long.valueOf(101), push.getMessageId());
    }

    @Test
    public void webLoginReturnsWithTheCodeAndLogsIn() throws Exception {
        LoginActivity_ activity = launchWithDeepLink();
        activity.secondTab();
        idle();
        ((EditText) activity.findViewById(R.id.login_user_edit_text)).setText("ana");
        activity.findViewById(R.id.login_login_button).performClick();
        idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity_.class.getName(), web.getComponent().getClassName());

        WebViewActivity_ page = Robolectric.buildActivity(WebViewActivity_.class, web).setup().get();
        idle();
        // This redirect carries both the user name and the password. The web client must intercept
        // it and finish the page with a result, which receiveResult then hands back to the login
        // screen.
        String redirect = FortressPage.redirect(web.getStringExtra("url"), "ana", "ana-secret");
        ShadowWebView shadow = shadowOf((WebView) page.findViewById(R.id.webview));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading((WebView) page.findViewById(R.id.webview), redirect));
        assertTrue(page.isFinishing());

        shadowOf(activity).receiveResult(web, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        idle();
        assertEquals(MainActivity_.class.getName(), started(activity));
        assertEquals(Long.valueOf(1), AppPreferences.getInstance().getUserId(app));
    }

    @Test
    public void legacyServerWebLoginRemembersTheUserName() throws Exception {
        // On version 2.13.0 the web login URL must end with fortress/login?user=ana. With remember
        // ticked, a fresh launch's second tab shows ana again.
        server.setVersion("2.13.0");
        LoginActivity_ activity = launchWithDeepLink();
        activity.secondTab();
        idle();
        activity.findViewById(R.id.login_remember_checkbox).performClick();
        ((EditText) activity.findViewById(R.id.login_user_edit_text)).setText("ana");
        activity.findViewById(R.id.login_login_button).performClick();
        idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertTrue(web.getStringExtra("url").endsWith("/fortress/login?user=ana"));

        LoginActivity_ again = launch(new Intent());
        again.secondTab();
        idle();
        assertEquals("ana", ((EditText) again.findViewById(R.id.login_user_edit_text)).getText().toString());
    }

    @Test
    public void secondFactorByAuthenticatorAppThenTheInbox() {
        LoginActivity_ activity = launchWithDeepLink();
        typeAndLogin(activity, "ben", "ben-secret");
        // ben has a second factor, so login stops at the option dialog. Both the authenticator and
        // the SMS choices must be labelled.
        TfaOptionDialogBase options = find(activity, TfaOptionDialogBase.class);
        assertEquals(app.getString(R.string.inbox_2fa_option_totp), label(options.getView(), R.id.totp_option_button));
        assertEquals(app.getString(R.string.inbox_2fa_option_sms), label(options.getView(), R.id.sms_option_button));
        options.getView().findViewById(R.id.totp_option_button).performClick();
        idle();
        TfaCodeDialogBase code = find(activity, TfaCodeDialogBase.class);
        android.view.View error = code.getView().findViewById(R.id.dialog_tfa_code_error);
        assertEquals(android.view.View.GONE, error.getVisibility());
        ((EditText) code.getView().findViewById(R.id.dialog_tfa_code_text)).setText("000000");
        code.getView().findViewById(R.id.dialog_tfa_code_continue).performClick();
        idle();
        assertNull(started(activity));
        assertEquals(android.view.View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.inbox_2fa_wrong_code), label(code.getView(), R.id.dialog_tfa_code_error));
        String valid = totp("JBSWY3DPEHPK3PXP");
        ((EditText) code.getView().findViewById(R.id.dialog_tfa_code_text)).setText(valid);
        code.getView().findViewById(R.id.dialog_tfa_code_continue).performClick();
        idle();
        assertEquals(MainActivity_.class.getName(), started(activity));
    }

    @Test
    public void secondFactorBySmsUsesTheCodeTheServerSent() {
        LoginActivity_ activity = launchWithDeepLink();
        typeAndLogin(activity, "ben", "ben-secret");
        find(activity, TfaOptionDialogBase.class).getView().findViewById(R.id.sms_option_button).performClick();
        idle();
        TfaCodeDialogBase code = find(activity, TfaCodeDialogBase.class);
        ((EditText) code.getView().findViewById(R.id.dialog_tfa_code_text)).setText(server.getLoginCode(2));
        code.getView().findViewById(R.id.dialog_tfa_code_continue).performClick();
        idle();
        assertEquals(MainActivity_.class.getName(), started(activity));
    }

    @Test
    public void rootedDeviceIsRefused() {
        // Installs a package with this name so the device looks rooted. The activity must finish
        // at once and toast inbox_rooted_device_error.
        android.content.pm.PackageInfo superuser = new android.content.pm.PackageInfo();
        superuser.packageName = "eu.chainfire.supersu";
        shadowOf(app.getPackageManager()).installPackage(superuser);
        LoginActivity_ activity = launch(new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.inbox_rooted_device_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerMinimumVersionAsksToUpdate() throws Exception {
        // With a minimum version of 9.0.0 and a store link set, the launch shows a CustomDialog.
        // Its positive button must start a view of that exact link.
        server.setMinimumAndroidVersion("9.0.0", "https://store.example.test/app");
        LoginActivity_ activity = launchWithDeepLink();
        com.talvivan.inbox.dialog.CustomDialog dialog = find(activity, com.talvivan.inbox.dialog.CustomDialog.class);
        dialog.getView().findViewById(R.id.custom_dialog_positive_button).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://store.example.test/app", store.getDataString());
    }

    static String label(android.view.View parent, int id) {
        return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * SystemTimeProvider gives seconds since the epoch, so dividing by 30 gives the current TOTP
     * time step. The code for that step is generated with the library's default settings, and any
     * checked exception is rethrown unchecked.
     */
    static String totp(String secret) {
        try {
            long step = new SystemTimeProvider().getTime() / 30;
            return new DefaultCodeGenerator().generate(secret, step);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the first attached fragment that is an instance of type, subclasses included, in
     * getFragments order. When none matches, the AssertionError names the missing type.
     */
    static <T> T find(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " shown");
    }
}
