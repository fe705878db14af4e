/*
 * Covers the two ways a server instance gets chosen. The QR reader activity finishes with an
 * ApplicationInstance in the result extra config_qr_instance, and the login settings dialog stores
 * the instance and server URL in AppPreferences. scan calls the reader view's private listener
 * directly in place of a camera decode. The reader helper grants camera permission and features
 * before the activity is built. The reader's result is also handed to a login activity to show the
 * instance ends up saved.
 */
package com.talvivan.inbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.talvivan.inbox.StandInTest;
import com.talvivan.inbox.dialog.BaseSettingsDialog;
import com.talvivan.inbox.dialog.HistoricBaseDialog;
import com.talvivan.inbox.model.ApplicationInstance;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Choosing the server: by QR code on the reader screen, or typed in the settings dialog. */
public class ServerSetupTest extends StandInTest {

    /**
     * Permission and camera features are set before setup(), because the activity is created
     * during it and sees only what exists then.
     */
    private ConfigReaderActivity_ reader() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        ConfigReaderActivity_ activity = Robolectric.buildActivity(ConfigReaderActivity_.class, new Intent()).setup().get();
        idle();
        return activity;
    }

    /** What the camera hands the reader view once it decodes a code. */
    private static void scan(Activity activity, String text) {
        QRCodeReaderView view = activity.findViewById(R.id.qrdecoderview);
        // The library keeps the listener in a private field, so reflection reaches it; calling
        // onQRCodeRead with the text and an empty point array hands over what a decode would.
        QRCodeReaderView.OnQRCodeReadListener listener = ReflectionHelpers.getField(view, "mOnQRCodeReadListener");
        listener.onQRCodeRead(text, new PointF[0]);
        idle();
    }

    @Test
    public void qrCodeOfTheServerReturnsItsInstanceToTheLoginScreen() throws Exception {
        ConfigReaderActivity_ activity = reader();
        // The instance name is the path part after /app/, so the base URL plus /app/default gives
        // the filter URL default.
        scan(activity, server.getBaseUrl() + "/app/default");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ApplicationInstance instance = (ApplicationInstance) shadowOf(activity).getResultIntent().getSerializableExtra("config_qr_instance");
        assertEquals("default", instance.getFilterUrl());

        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class, new Intent()).setup().get();
        // The login activity receives the reader's result intent as an activity result and saves
        // the instance from it.
        login.onActivityResult(8954, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        idle();
        assertEquals("default", AppPreferences.getInstance().getSavedInstance(app).getFilterUrl());
    }

    @Test
    public void serverUsedBeforeIsPickedFromTheHistory() throws Exception {
        // The history dialog lists what storage holds when it opens, so the instance is saved
        // there before the reader starts.
        ApplicationInstance used = com.talvivan.inbox.utils.InboxHelper.getInstance().findInstance(app, server.getBaseUrl(), "default");
        com.talvivan.inbox.utils.FileStorage.getInstance().saveHistoryItem(app, used);
        ConfigReaderActivity_ activity = reader();
        shadowOf(activity).clickMenuItem(R.id.action_history_instance);
        idle();
        HistoricBaseDialog history = LoginScreenTest.find(activity, HistoricBaseDialog.class);
        RecyclerView rows = history.getView().findViewById(R.id.historicList);
        // The rows must be laid out before getChildAt(0) returns a row to click.
        InboxScreenTest.layout(rows);
        rows.getChildAt(0).performClick();
        history.getView().findViewById(R.id.btnAccept).performClick();
        assertTrue(activity.isFinishing());
        ApplicationInstance picked = (ApplicationInstance) shadowOf(activity).getResultIntent().getSerializableExtra("config_qr_instance");
        assertEquals(used.getUrl(), picked.getUrl());
    }

    @Test
    public void qrCodeWithoutAnInstanceKeepsTheReaderOpen() {
        ConfigReaderActivity_ activity = reader();
        // A bare base URL with no /app/ instance path and plain text both leave the reader running
        // instead of finishing it.
        scan(activity, server.getBaseUrl());
        scan(activity, "not a server");
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void serverTypedInSettingsIsSaved() throws Exception {
        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class, new Intent()).setup().get();
        idle();
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_settings));
        idle();
        BaseSettingsDialog settings = LoginScreenTest.find(activity, BaseSettingsDialog.class);
        ((EditText) settings.getView().findViewById(R.id.settings_url_edit_text)).setText(server.getBaseUrl() + "/app/default");
        settings.getView().findViewById(R.id.settings_validate_url_button).performClick();
        idle();
        assertEquals("default", AppPreferences.getInstance().getSavedInstance(app).getFilterUrl());
        // The stored server URL is the typed address without its /app/default part.
        assertEquals(server.getBaseUrl(), AppPreferences.getInstance().getServerUrl(app));
    }

    @Test
    public void installingACertificateOpensTheSystemInstaller() {
        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class, new Intent()).setup().get();
        idle();
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_settings));
        idle();
        BaseSettingsDialog settings = LoginScreenTest.find(activity, BaseSettingsDialog.class);
        settings.getView().findViewById(R.id.settings_dialog_install_certificate_button).performClick();
        idle();
        // The install button starts an intent with the system credential-install action.
        assertEquals("android.credentials.INSTALL", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
