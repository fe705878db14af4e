package com.talvivan.inbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.talvivan.inbox.StandInTest;
import com.talvivan.inbox.dialog.CanBaseDialog;
import com.talvivan.inbox.dialog.CertificateSelectionDialog2;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Logging in with a DNIe over NFC, as far as the stand-in card lets it run: the card answers every
 * command with 6A80, so PACE with the CAN fails and the card lists no certificates.
 */
public class NfcCardTest extends StandInTest {

    private static Tag refusingCard() {
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[]{3}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
        shadowOf(IsoDep.get(tag)).setTransceiveResponse(new byte[]{0x6A, (byte) 0x80});
        return tag;
    }

    @Test
    public void canIsKeptAndTheRefusingCardListsNoCertificates() throws Exception {
        configure();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class, new Intent()).setup().get();
        idle();
        activity.buildDialogConfig().onSmartcardSelected();
        idle();
        CanBaseDialog can = LoginScreenTest.find(activity, CanBaseDialog.class);
        ((EditText) can.getView().findViewById(R.id.dialog_can)).setText("123456");
        can.getView().findViewById(R.id.dialog_can_nfc_continue).performClick();
        idle();
        assertEquals("123456", AppPreferences.getInstance().getLastCan(app));
        assertTrue(can.isWaiting());

        activity.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, refusingCard()));
        idle();
        CertificateSelectionDialog2 list = LoginScreenTest.find(activity, CertificateSelectionDialog2.class);
        TextView error = list.getView().findViewById(R.id.dialog_smartcard_certificate_error_label);
        assertEquals(app.getString(R.string.inbox_nfc_error), error.getText().toString());
    }
}
