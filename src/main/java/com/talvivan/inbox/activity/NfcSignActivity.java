/*
 * Base for activities that sign with a certificate, either from the device store or from a
 * smartcard read through a card reader or over NFC. The NFC path runs in steps: loadCardReader
 * asks for the card's CAN and caches it, and the foreground dispatch set up in onStart and
 * onResume delivers a discovered tag to onNewIntent. Then handleTag checks that a CAN is ready,
 * and signWithTag writes the card and lists its certificates in a selection dialog. Subclasses
 * supply the dialog listener and the operation type used to filter certificates.
 */
package com.talvivan.inbox.activity;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.talvivan.inbox.TalviVanActivity;
import com.talvivan.inbox.dialog.CanBaseDialog;
import com.talvivan.inbox.dialog.CanDialog;
import com.talvivan.inbox.dialog.CertificateSelectionDialog;
import com.talvivan.inbox.dialog.CertificateSelectionDialogBase;
import com.talvivan.inbox.dialog.SmartcardCertificatesDialog;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.InboxHelper;

import app.signing.model.certificate.CertificateInfo;
import f.h.signing.facade.SignFacade;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class NfcSignActivity extends TalviVanActivity {

    NfcAdapter nfcAdapter;

    PendingIntent pendingIntent;

    IntentFilter[] intentFilters;

    protected CertificateSelectionDialogBase dialog;

    /**
     * CAN entry dialog. handleTag acts on a tag only while this dialog reports itself as waiting.
     */
    private CanBaseDialog cardReader;

    /**
     * CAN typed into the card reader dialog. It is null until submitted, after a cancel, and after
     * each signing attempt.
     */
    private String cachedPin;

    protected abstract CertificateSelectionDialogBase.CertificateSelectionListener buildDialogConfig();

    protected abstract InboxHelper.OperationType buildCertificateFilter();

    Tag tag;

    public enum SignMode {
        CERT,
        READER,
        NFC
    }

    /**
     * CERT builds a plain certificate list dialog, while READER and NFC both build the smartcard
     * dialog and differ only in its NFC flag. The result is kept in the dialog field so that
     * showCertificates can fill it afterwards.
     */
    private void showSignDialog(SignMode signMode) {

        if (signMode == SignMode.CERT) {
            final CertificateSelectionDialog.CertificateDialogBuilder builder = CertificateSelectionDialog.builder();
            builder.setTitle(getString(R.string.inbox_sign_certificate_title));
            dialog = builder.build();
        } else {
            final SmartcardCertificatesDialog.SmartcardDialogBuilder builder = SmartcardCertificatesDialog.builder();
            builder.setTitle(getString(R.string.inbox_sign_certificate_title));
            builder.setNfc(signMode == SignMode.NFC);
            dialog = builder.build();
        }

        dialog.setListener(buildDialogConfig());

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hideKeyboard();
            }
        });
    }

    /**
     * Disables the handling of NFC tags while the app is in the background
     */
    protected void disableNfcForeground() {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Enables the handling of NFC tags while the app is in foreground
     */
    protected void enableNfcForeground() {
        if (this.nfcAdapter == null) {
            this.initNfcAdapter();
        }
        // Still null when the device has no NFC adapter, in which case nothing is enabled.
        if (this.nfcAdapter != null) {
            this.nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
        }
    }

    /**
     * The CAN is taken from cachedPin, as passed by handleTag. The card goes
     * to SignFacade before provider certificates are listed and filtered by
     * buildCertificateFilter.
     */
    public void signWithTag(Tag tag, String can) {
        SignFacade.writeNfcCard(this, tag, can);

        // Cleared right after the write, so a later tag cannot reuse this CAN without a new entry.
        cachedPin = null;

        List<CertificateInfo> certificates = SignFacade.listProviderCertificates(this);
        final List<CertificateInfo> certificateRequested = InboxHelper.getInstance().filterByMode(certificates, buildCertificateFilter());
        // Closes the loading dialog that handleTag opened before calling this method.
        dismissDialog();
        showCertificates(certificateRequested, SignMode.NFC);
    }

    /**
     * Starts the NFC Adapter and sets the correspondent intent filters
     */
    protected void initNfcAdapter() {
        // Setup runs again only while the adapter or the pending intent is missing, so the
        // repeated calls from onStart and enableNfcForeground do not rebuild them.
        if (this.nfcAdapter == null || this.pendingIntent == null) {
            this.nfcAdapter = NfcAdapter.getDefaultAdapter(this.getApplicationContext());
            if (this.nfcAdapter == null) {
                return;
            }
            // The intent targets this same activity class with FLAG_ACTIVITY_SINGLE_TOP. A tag
            // found while the activity is on top therefore reaches the running instance through
            // onNewIntent instead of starting a new one.
            this.pendingIntent =
                    PendingIntent.getActivity(
                            this.getApplicationContext(), 0,
                            new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            // Mutable, so the NFC service can add the discovered tag to it.
                            PendingIntent.FLAG_MUTABLE);

            final IntentFilter discovery = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            discovery.addCategory(Intent.CATEGORY_DEFAULT);

            this.intentFilters = new IntentFilter[] {discovery};
        }
    }

    /**
     * A new dialog is built on each call, and the given list is sorted in place before it is
     * handed over. For example, aliases "beta" and "Alpha" come out as "Alpha", "beta".
     */
    public void showCertificates(List<CertificateInfo> certificates, SignMode mode) {
        showSignDialog(mode);
        // Sort certificates alphabetically by name, ignoring case
        Collections.sort(certificates, new Comparator<CertificateInfo>() {
            @Override
            public int compare(CertificateInfo first, CertificateInfo second) {
                return first.getAlias().compareToIgnoreCase(second.getAlias());
            }
        });

        dialog.setCertificateList(certificates);
        showFragment(dialog);
    }

    protected void loadCardReader() {
        // Pre-fills the dialog with the CAN saved at the last submission, and each new submission
        // overwrites that saved value.
        final String previousCan = AppPreferences.getInstance().getLastCan(getApplicationContext());
        CanDialog.Builder builder = CanDialog.newBuilder();
        builder.withPreviousCan(previousCan);
        cardReader = builder.build();
        cardReader.setListener(new CanBaseDialog.CanListener() {
            @Override
            public void onCanCancelled() {
                cachedPin = null;
            }

            @Override
            public void onCanSubmitted(String can) {
                cachedPin = can;
                AppPreferences.getInstance().saveLastCan(getApplicationContext(), cachedPin);
            }
        });
        showFragment(cardReader);
    }

    /**
     * Handles a given {@link Tag}
     * @param tag The tag to handle
     */
    public void handleTag(Tag tag) {
        // A tag that arrives when no CAN dialog is waiting, or before a CAN was submitted, is
        // ignored rather than kept for later.
        if (cardReader != null && cardReader.isWaiting()) {
            if (cachedPin != null) {
                cardReader.dismiss();
                cardReader.setWaiting(false);
                this.tag = tag;
                showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_smartcard_load));
                signWithTag(this.tag, cachedPin);
            }
        }
    }

    /**
     * Handle an intent from the NFC adapter
     * @param intent The intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            this.handleTag(tag);
        }
    }

    /**
     * Stops all the NFC processing in background
     */
    @Override
    public void onPause() {
        super.onPause();
        // Foreground dispatch has to be turned off before the activity leaves the foreground;
        // onResume turns it on again.
        this.disableNfcForeground();
    }

    /**
     * Enables the handling of NFC if possible
     */
    @Override
    public void onResume() {
        super.onResume();
        this.enableNfcForeground();
    }

    /**
     * Gets the NFC adapter and sets it up
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.initNfcAdapter();
    }


}
