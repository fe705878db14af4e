/*
 * Lets the user pick a server instance by scanning a qr code, by using a settings dialog, or by
 * choosing from a history dialog, and hands that instance back to the caller as the activity
 * result. A decoded code goes to onQrDecoded, which splits it into a server url and a filter url
 * and passes both to configureInstance for the lookup; a found instance, or a choice made in
 * either dialog, ends in finishWithResult. The busy flag is shared by all of these paths. It is
 * set while a code is being resolved or a dialog is open, so the reader ignores new codes in that
 * time. It is cleared on a parse error, on a NetworkException and when a dialog is dismissed. The
 * camera needs the CAMERA permission, and when the permission is granted after a request, the
 * activity is recreated instead of starting the reader directly.
 */
package com.talvivan.inbox.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.talvivan.inbox.TalviVanActivity;
import com.talvivan.inbox.dialog.BaseSettingsDialog;
import com.talvivan.inbox.dialog.HistoricBaseDialog;
import com.talvivan.inbox.dialog.QrHistoryDialog;
import com.talvivan.inbox.dialog.SettingsDialog;
import com.talvivan.inbox.model.ApplicationInstance;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.InboxHelper;
import com.talvivan.inbox.utils.PermissionHelper;

import androidx.core.util.Pair;

public class QrConfigActivity extends TalviVanActivity {
    //****************************************************************************
    //**   Attributes
    //****************************************************************************

    /**
     * Widget to scan the camera to process the qr.
     */
    com.dlazaro66.qrcodereaderview.QRCodeReaderView qrReaderView;

    /**
     * The app toolbar.
     */
    Toolbar toolbar;

    /**
     * Indicates if the view is currently being processed.
     */
    private boolean busy = false;

    /**
     * Settings dialog opened from the add-instance menu item.
     */
    private BaseSettingsDialog instanceDialog;

    //****************************************************************************
    //**   User interaction
    //****************************************************************************

    /**
     * Returns the chosen instance to the caller, or cancels when there is none, and closes the screen.
     */
    private void finishWithResult(ApplicationInstance instance) {
        // The intent is passed on both branches, so the caller always gets a data intent; only the
        // RESULT_OK case carries the "config_qr_instance" extra.
        Intent answer = new Intent();
        if (instance != null) {
            answer.putExtra("config_qr_instance", instance);
            setResult(Activity.RESULT_OK, answer);
        } else {
            setResult(Activity.RESULT_CANCELED, answer);
        }
        // setResult runs before closeScreen so the result is already in place when the screen
        // closes.
        closeScreen();
    }

    /**
     * Handles a decoded qr code; reads are ignored while another one is being processed.
     */
    private void onQrDecoded(String data, PointF[] points) {

        // Setting busy before parsing drops any decode callback that arrives during the lookup;
        // below, the flag is released here only when parsing fails.
        if(!busy) {
            busy = true;
            Pair<String, String> result = InboxHelper.getInstance().parseServerUrl(data);
            // Both parts of the parsed pair are required. A code that yields a server url but a
            // null filter url shows the qr error toast and leaves the reader free for another try.
            if (result.first == null || result.second == null) {
                busy = false;
                showErrorToast(getString(R.string.inbox_customization_qr_error));
            } else {
                // The loading dialog is shown before configureInstance starts its lookup on this
                // same call.
                showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_customization_setting));
                configureInstance(result.first, result.second);

            }
        }
    }


    /**
     * Listener target for the history dialog; any selection, including null, goes straight to
     * finishWithResult.
     */
    private void onInstanceSelected(ApplicationInstance instance) {
        finishWithResult(instance);
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        // Clearing busy re-enables scanning once the history dialog closes without a selection.
        busy = false;

    }

    private void requestCameraPermission(String permissionName) {
        PermissionHelper.requestCameraPermission(this);
    }

    /**
     * Builds the settings dialog in instance mode and stores it in instanceDialog without showing
     * it; the add-instance menu item shows it later. A chosen instance is returned through
     * finishWithResult, and dismissal frees the reader and hides the keyboard.
     */
    private void showInstanceDialog() {
        SettingsDialog.SettingsDialogBuilder builder = SettingsDialog.newBuilder();
        builder.setInstanceMode(true);
        instanceDialog = builder.build();
        instanceDialog.setListener(new BaseSettingsDialog.SettingsDialogListener() {
            @Override
            public void onInstanceSelected(ApplicationInstance instance) {
                finishWithResult(instance);
            }

            @Override
            public void onCancelled() {

            }
        });
        instanceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                busy = false;
                hideKeyboard();
            }
        });
    }



    private void resumeQrReader(){
        if(qrReaderView != null) {
            qrReaderView.startCamera();
        }
    }

    private void pauseQrReader(){
        if(qrReaderView != null) {
            qrReaderView.stopCamera();
        }
    }


    //****************************************************************************
    //**   View handling
    //****************************************************************************


    /**
     * Initializes the qr reader view.
     */
    public void setupQrReader() {
        qrReaderView = ((com.dlazaro66.qrcodereaderview.QRCodeReaderView) findViewById(R.id.qrdecoderview));
        // Every read from the camera goes through onQrDecoded, where the busy check filters
        // duplicates.
        qrReaderView.setOnQRCodeReadListener((s, pointFs) -> onQrDecoded(s, pointFs));
        qrReaderView.setQRDecodingEnabled(true);
        // The autofocus interval is given in milliseconds, so 2000L refocuses every two seconds.
        qrReaderView.setAutofocusInterval(2000L);
        qrReaderView.setBackCamera();
        qrReaderView.startCamera();
    }


    /**
     * Sets the values in the views.
     */
    public void initViews() {
        styleToolbar(toolbar);

        // Showing the back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.inbox_settings_configure_instance);

        tintNavigationIcon(toolbar);

        // With the permission granted, the reader starts and a help toast explains scanning.
        // Without it, only a request is made, and onRequestPermissionsResult handles the answer.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
           setupQrReader();
            showInfoToast(getString(R.string.inbox_customization_qr_help));
        } else {
            requestCameraPermission(Manifest.permission.CAMERA);
        }

        // Prepares the settings dialog opened from the menu.
        showInstanceDialog();
    }

    //****************************************************************************
    //**   Calls
    //****************************************************************************

    protected void configureInstance(String serverUrl, String filterUrl) {
        try {
            // A null instance from findInstance ends the screen as cancelled. A NetworkException
            // instead keeps the screen open and allows new scans.
            ApplicationInstance instance = InboxHelper.getInstance().findInstance(this, serverUrl, filterUrl);
            finishWithResult(instance);
        } catch (NetworkException ne) {
            // busy is cleared so the next scanned code is processed after the error feedback.
            busy = false;
            handleNetworkError(ne, getString(R.string.inbox_customization_setting_error), FeedbackType.TOAST);
        }
    }

    //****************************************************************************
    //**   UI Events
    //****************************************************************************


    protected void showHistoryDialog() {
        HistoricBaseDialog dialog = QrHistoryDialog.newBuilder().build();
        dialog.setListener(instance -> onInstanceSelected(instance));
        dialog.setOnDismissListener(dialogInterface -> onDialogDismissed(dialogInterface));
        // Setting busy before showing the fragment blocks scans while the dialog is up;
        // onDialogDismissed releases it.
        busy = true;
        showFragment(dialog);

    }

    public void restartActivity() {
        recreate();
    }

    //****************************************************************************
    //**   ACTIVITY LISTENERS
    //****************************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_instances, menu);

        tintMenuItems(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home: {
                closeScreen();
                return true;
            }

            case R.id.action_add_instance: {
                // The dialog's dismiss listener, set in showInstanceDialog, is what clears busy
                // again.
                busy = true;
                showFragment(instanceDialog);
            }
            // After break, these items also reach super.onOptionsItemSelected, unlike home, which
            // returns true directly.
            break;

            case R.id.action_history_instance: {
                busy = true;
                showHistoryDialog();
            }
            break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // We search for the camera permission, and then we check the result.
        boolean cameraRequestGranted = false;
        // permissions and grantResults are read in step by index. The name match ignores case, and
        // the loop stops at the first granted CAMERA entry.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[i];
            if (permission != null) {
                if (permission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        cameraRequestGranted = true;
                        break;
                    }
                }
            }
        }
        if (cameraRequestGranted) {
            // Recreating runs the view setup again, so the permission check now passes and the
            // reader is created.
            restartActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeQrReader();
    }

    @Override
    protected void onStop() {
        // The camera stops before super.onStop and restarts in onResume.
        pauseQrReader();
        super.onStop();
    }

}
