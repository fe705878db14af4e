/*
 * Drives the login activity through the smartcard path: readCard puts a card object with a given
 * CAN into the static field that ContactlessCardShadow reads. It opens the CAN dialog, types
 * 123456 and delivers a discovered-tag intent, then returns the certificate dialog that follows.
 * The success test checks the certificates that dialog read, then a second listing through
 * SignFacade. The failure test passes a different CAN, so the card refuses PACE and the dialog
 * shows its error label.
 */
package com.talvivan.inbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.talvivan.inbox.ContactlessCardShadow;
import com.talvivan.inbox.StandInTest;
import com.talvivan.inbox.dialog.CanBaseDialog;
import com.talvivan.inbox.dialog.SmartcardCertificatesBaseDialog;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.standin.StandInCard;

import app.signing.model.certificate.CertificateInfo;
import f.h.signing.facade.SignFacade;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Logging in with a DNIe over NFC: PACE with the CAN opens the secure channel, and the stand-in card
 * gives its certificate directory and certificates through it.
 */
@Config(shadows = ContactlessCardShadow.class)
public class NfcCardTest extends StandInTest {

    private static Tag cardTag() {
        // Tag has no public constructor, so the hidden createMockTag factory is called by
        // reflection with a four-byte id, one technology entry and one matching extras bundle.
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[]{3}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
    }

    /** Types the CAN 123456 on the login screen, holds Ana's card to the phone, and gives the certificate list. */
    private SmartcardCertificatesBaseDialog readCard(String cardCan) throws Exception {
        // The card is set before configure() and the activity build so the shadowed NFC code finds
        // it; its CAN is the argument, while the dialog always types 123456, so any other argument
        // makes the two differ.
        ContactlessCardShadow.card = new StandInCard(cardCan, "Ana", "Garcia Lopez", "12345678Z");
        configure();
        // NFC is declared present before the activity is built, because setup() creates the
        // activity and it sees only the features that exist then.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class, new Intent()).setup().get();
        idle();
        activity.buildDialogConfig().onSmartcardSelected();
        idle();
        CanBaseDialog can = LoginScreenTest.find(activity, CanBaseDialog.class);
        ((EditText) can.getView().findViewById(R.id.dialog_can)).setText("123456");
        can.getView().findViewById(R.id.dialog_can_nfc_continue).performClick();
        idle();
        // The typed CAN is already saved and the dialog waits for a tag before any card is
        // touched.
        assertEquals("123456", AppPreferences.getInstance().getLastCan(app));
        assertTrue(can.isWaiting());

        // Delivers the tag the way foreground dispatch would, through onNewIntent with
        // ACTION_TAG_DISCOVERED and the tag in EXTRA_TAG.
        activity.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, cardTag()));
        idle();
        return LoginScreenTest.find(activity, SmartcardCertificatesBaseDialog.class);
    }

    @Test
    public void canOpensPaceAndTheCardsCertificatesAreRead() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The dialog keeps the certificates it read in a private field, which is read here by
        // reflection.
        List<CertificateInfo> login = ReflectionHelpers.getField(readCard("123456"), "certificates");
        assertEquals(1, login.size());
        assertEquals("Ana (DNIe)", login.get(0).getAlias());
        // The thumbprint equals the id number the card object was built with.
        assertEquals("12345678Z", SignFacade.prepareSignature(app, login.get(0), null).getThumbprint());

        // The card was released: listing again runs a new PACE with the card.
        List<String> names = new ArrayList<>();
        for (CertificateInfo certificate : SignFacade.listProviderCertificates(app)) {
            names.add(certificate.getAlias());
        }
        assertEquals(Arrays.asList("Ana (DNIe)", "Signing certificate (DNIe)"), names);
        assertTrue(ContactlessCardShadow.card.isPaceEstablished());
    }

    @Test
    public void wrongCanIsRefusedByTheCard() throws Exception {
        SmartcardCertificatesBaseDialog list = readCard("654321");
        assertEquals(app.getString(R.string.inbox_nfc_error),
                ((TextView) list.getView().findViewById(R.id.dialog_smartcard_certificate_error_label)).getText().toString());
        // With the wrong CAN no secure channel was opened, and the negative button still closes
        // the dialog.
        assertFalse(ContactlessCardShadow.card.isPaceEstablished());
        list.getView().findViewById(R.id.dialog_smartcard_certificate_selection_neg_button).performClick();
        idle();
        assertFalse(list.isAdded());
    }
}
