package com.talvivan.inbox.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.StandInTest;
import com.talvivan.inbox.TestCertificates;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Log in with a certificate: the certificate tab lists the device's PKCS#12 files. */
public class CertificateLoginTest extends StandInTest {

    /**
     * The instance must be saved before the activity is built, and the storage permissions
     * granted, so the tab can list the files in Downloads. idle runs the work the screen posts
     * after setup and again after the tab switch.
     */
    private LoginActivity_ certificateTab() throws Exception {
        configure();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class, new Intent()).setup().get();
        idle();
        activity.certificateTab();
        idle();
        return activity;
    }

    private void pick(LoginActivity_ activity, String pin) {
        RecyclerView list = activity.findViewById(R.id.dialog_certificate_selection_list);
        // The list is measured and laid out by hand at 800x800 so that its first row exists for
        // getChildAt(0).
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        list.getChildAt(0).findViewById(R.id.unselected_item_root_view).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.dialog_certificate_selection_password_edit_text)).setText(pin);
        activity.findViewById(R.id.dialog_certificate_selection_pos_button).performClick();
        idle();
    }

    /**
     * Uses the same subject data as TestCertificates.ana, with the national id in SERIALNUMBER,
     * but held in the KeyChain instead of a file.
     */
    static void installAnaInTheKeyChain() throws Exception {
        java.security.KeyPair keys = com.talvivan.standin.Certificates.newKeyPair();
        com.talvivan.inbox.KeyChainShadow.install("ana-keychain", keys.getPrivate(), com.talvivan.standin.Certificates.selfSigned(keys,
                "CN=GARCIA LOPEZ ANA - 12345678Z, SERIALNUMBER=IDCES-12345678Z, GIVENNAME=Ana, SURNAME=Garcia Lopez, C=ES"));
    }

    /** What the system's certificate picker does when the user picks Ana's alias. */
    static void chooseInTheKeyChainPicker(android.app.Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.keychain.CHOOSER", chooser.getAction());
        // The chooser intent carries a response binder. Calling its alias method with the
        // installed alias is what the picker does on a choice, and the 300 ms idle lets the app's
        // callback and the login run.
        Object response = chooser.getExtras().getBinder("response");
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(response, "alias",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "ana-keychain"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void registeredHolderLogsInWithPkcs12FileAndPin() throws Exception {
        TestCertificates.ana();
        LoginActivity_ activity = certificateTab();
        pick(activity, TestCertificates.PIN);
        assertEquals(MainActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Long.valueOf(1), AppPreferences.getInstance().getUserId(app));
    }

    @Test
    public void keyChainCertificateChosenInTheSystemPickerLogsIn() throws Exception {
        installAnaInTheKeyChain();
        configure();
        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class, new Intent()).setup().get();
        idle();
        activity.buildDialogConfig().onKeychainSelected();
        chooseInTheKeyChainPicker(activity);
        assertEquals(MainActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Long.valueOf(1), AppPreferences.getInstance().getUserId(app));
    }

    @Test
    public void unknownHolderIsSentToRegistrationWithTheCertificateData() throws Exception {
        TestCertificates.p12("dora", "CN=DORA NUNEZ, SERIALNUMBER=IDCES-99999999R, GIVENNAME=Dora, SURNAME=Nunez, C=ES");
        LoginActivity_ activity = certificateTab();
        pick(activity, TestCertificates.PIN);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity_.class.getName(), next.getComponent().getClassName());
        // The id is the SERIALNUMBER without its prefix: IDCES-99999999R gives 99999999R.
        assertEquals("99999999R", next.getStringExtra("certificateUserId"));
        assertEquals(true, next.getBooleanExtra("certificateRegistration", false));
    }
}
