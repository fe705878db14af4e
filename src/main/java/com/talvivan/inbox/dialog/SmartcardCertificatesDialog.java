/*
 * Binds the smartcard certificate layout to SmartcardCertificatesBaseDialog. It reads a title, an
 * embed flag and an NFC flag from the arguments, inflates the smartcard layout, and on view
 * creation looks up both the shared certificate views and a second set of smartcard views. That
 * second set's cancel and accept buttons call the same onNegativeClick and onPositiveClick as the
 * shared buttons, and a compatibility button calls openSmartcardHelp. As in the other dialogs,
 * onCreate makes a per-fragment notifier current around initialize, onViewCreated fires it, and
 * onViewChanged goes on to setupViews. showCertificates and updateCertificateList are re-posted to
 * the UI thread.
 */
package com.talvivan.inbox.dialog;

import android.view.View;

import com.talvivan.inbox.signe.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SmartcardCertificatesDialog extends SmartcardCertificatesBaseDialog implements HasViews, OnViewChangedListener
{

    // Always runs on the UI thread
    @Override
    public void showCertificates(final java.util.List<app.signing.model.certificate.CertificateInfo> certificates) {
        // Handed to the UI thread executor with no delay; the qualified super call avoids
        // re-entering this override.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SmartcardCertificatesDialog.super.showCertificates(certificates);
            }
        }, 0);
    }

    // Always runs on the UI thread
    @Override
    public void updateCertificateList() {
        // Posted the same way as showCertificates, so list refreshes requested from any thread
        // touch the views only on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SmartcardCertificatesDialog.super.updateCertificateList();
            }
        }, 0);
    }

    /**
     * Set in onCreateView and cleared in onDestroyView; while it is null, lookups return null.
     */
    private View rootView;
    /**
     * Made current during onCreate so this fragment's listener registers here, and fired from
     * onViewCreated.
     */
    private final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    /**
     * Creates the fragment with its arguments through SmartcardDialogBuilder.
     */
    public static SmartcardDialogBuilder builder()
    {
        return new SmartcardDialogBuilder();
    }

    /**
     * Runs before super.onCreate inside onCreate, so the arguments and style are in place before
     * the superclass onCreate runs.
     */
    private void initialize(android.os.Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        readArguments();

        setDialogTheme();

        setDialogTheme();
    }

    /**
     * Absent keys leave their fields untouched.
     */
    private void readArguments()
    {
        android.os.Bundle arguments = getArguments();
        if (arguments != null)
        {
            if (arguments.containsKey("dialogTitle"))
            {
                this.dialogTitle = arguments.getString("dialogTitle");
            }
            if (arguments.containsKey("showAsFragment"))
            {
                this.showAsFragment = arguments.getBoolean("showAsFragment");
            }
            // The value that the builder's setNfc writes under this key is stored in hasError.
            if (arguments.containsKey("isNFC"))
            {
                this.hasError = arguments.getBoolean("isNFC");
            }

        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // Returns null before onCreateView and after onDestroyView, so each listener below is
        // attached only to views that were found.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    /**
     * Every field set here is inherited; a lookup returns null when its id is not in the inflated
     * layout.
     */
    @Override
    public void onViewChanged(HasViews view)
    {
        this.emptyListView = (android.widget.TextView) view.internalFindViewById(R.id.dialog_certificate_empty_list);
        this.pinLabel = (com.google.android.material.textfield.TextInputLayout) view.internalFindViewById(R.id.enter_pin_label_textview);
        this.titleView = (android.widget.TextView) view.internalFindViewById(R.id.dialog_certificate_selection_title);
        this.selectionListLayout = (android.widget.LinearLayout) view.internalFindViewById(R.id.dialog_certificate_selection_list_layout);
        this.selectionButtonLayout = (android.widget.LinearLayout) view.internalFindViewById(R.id.dialog_certificate_selection_button_layout);
        this.certificateList = (androidx.recyclerview.widget.RecyclerView) view.internalFindViewById(R.id.dialog_certificate_selection_list);
        this.passwordLayout = (android.widget.LinearLayout) view.internalFindViewById(R.id.dialog_certificate_selection_password_layout);
        this.passwordEditText = (android.widget.EditText) view.internalFindViewById(R.id.dialog_certificate_selection_password_edit_text);
        this.negativeButton = (android.widget.Button) view.internalFindViewById(R.id.dialog_certificate_selection_neg_button);
        this.positiveButton = (android.widget.Button) view.internalFindViewById(R.id.dialog_certificate_selection_pos_button);
        this.keychainButton = (android.widget.TextView) view.internalFindViewById(R.id.dialog_certificate_keychain_button);
        this.keychainButtonIcon = (android.widget.ImageView) view.internalFindViewById(R.id.dialog_certificate_keychain_button_icon);
        this.smartcardButton = (android.widget.TextView) view.internalFindViewById(R.id.dialog_certificate_smartcard_button);
        this.smartcardButtonIcon = (android.widget.ImageView) view.internalFindViewById(R.id.dialog_certificate_smartcard_button_icon);
        this.dnieLayout = (android.widget.LinearLayout) view.internalFindViewById(R.id.layout_menu_dnie);
        // From here on, the smartcard layout's own views are bound alongside the shared ones.
        this.compatibleButton = (android.widget.TextView) view.internalFindViewById(R.id.dialog_smartcard_compatible_button);
        this.errorView = (android.widget.TextView) view.internalFindViewById(R.id.dialog_smartcard_certificate_error_label);
        this.hintView = (android.widget.TextView) view.internalFindViewById(R.id.dialog_smartcard_certificate_selection_label);
        this.subtitleView = (android.widget.TextView) view.internalFindViewById(R.id.dialog_smartcard_certificate_selection_title);
        this.certificateContainer = (android.widget.LinearLayout) view.internalFindViewById(R.id.dialog_smartcard_certificate_selection_list_layout);
        this.footerContainer = (android.widget.LinearLayout) view.internalFindViewById(R.id.dialog_smartcard_certificate_selection_button_layout);
        this.certificateList2 = (androidx.recyclerview.widget.RecyclerView) view.internalFindViewById(R.id.dialog_smartcard_certificate_selection_list);
        this.pinContainer = (android.widget.LinearLayout) view.internalFindViewById(R.id.dialog_smartcard_certificate_selection_password_layout);
        this.pinInput = (android.widget.EditText) view.internalFindViewById(R.id.dialog_smartcard_certificate_selection_password_edit_text);
        this.cancelButton = (android.widget.Button) view.internalFindViewById(R.id.dialog_smartcard_certificate_selection_neg_button);
        this.acceptButton = (android.widget.Button) view.internalFindViewById(R.id.dialog_smartcard_certificate_selection_pos_button);
        if (smartcardButton != null)
        {
            smartcardButton.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(android.view.View v)
                {
                    onSmartcardClick();
                }
            });
        }
        if (keychainButton != null)
        {
            keychainButton.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(android.view.View v)
                {
                    onKeychainClick();
                }
            });
        }
        if (negativeButton != null)
        {
            negativeButton.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(android.view.View v)
                {
                    onNegativeClick();
                }
            });
        }
        if (positiveButton != null)
        {
            positiveButton.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(android.view.View v)
                {
                    onPositiveClick();
                }
            });
        }
        // The smartcard buttons reuse the shared cancel and accept handlers, so both button sets
        // behave the same.
        if (cancelButton != null)
        {
            cancelButton.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(android.view.View v)
                {
                    onNegativeClick();
                }
            });
        }
        if (acceptButton != null)
        {
            acceptButton.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(android.view.View v)
                {
                    onPositiveClick();
                }
            });
        }
        if (compatibleButton != null)
        {
            compatibleButton.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(android.view.View v)
                {
                    openSmartcardHelp();
                }
            });
        }
        setupViews();
        setupViews();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        // Listeners registered during initialization go to this fragment's notifier
        OnViewChangedNotifier previousViewBinder = OnViewChangedNotifier.replaceNotifier(viewBinder);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewBinder);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState)
    {
        // Falls back to inflating the smartcard layout, unattached, when the superclass supplies
        // no view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
        {
            rootView =
                    inflater.inflate(R.layout.dialog_smartcard_certificates, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Clears both the shared and the smartcard view references so the destroyed hierarchy is
        // not held.
        super.onDestroyView();
        rootView = null;
        emptyListView = null;
        pinLabel = null;
        titleView = null;
        selectionListLayout = null;
        selectionButtonLayout = null;
        certificateList = null;
        passwordLayout = null;
        passwordEditText = null;
        negativeButton = null;
        positiveButton = null;
        keychainButton = null;
        keychainButtonIcon = null;
        smartcardButton = null;
        smartcardButtonIcon = null;
        dnieLayout = null;
        compatibleButton = null;
        errorView = null;
        hintView = null;
        subtitleView = null;
        certificateContainer = null;
        footerContainer = null;
        certificateList2 = null;
        pinContainer = null;
        pinInput = null;
        cancelButton = null;
        acceptButton = null;
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Fires after rootView is set, so the lookups in onViewChanged can succeed.
        viewBinder.notifyViewChanged(this);
    }

    /**
     * Builds the concrete class but returns the base type; it writes only dialogTitle and isNFC,
     * so no showAsFragment argument comes from this builder.
     */
    public static class SmartcardDialogBuilder extends FragmentBuilder<SmartcardDialogBuilder, SmartcardCertificatesBaseDialog>
    {
        @Override
        public SmartcardCertificatesBaseDialog build()
        {
            SmartcardCertificatesDialog fragment = new SmartcardCertificatesDialog();
            fragment.setArguments(args);
            return fragment;
        }

        public SmartcardDialogBuilder setTitle(String title)
        {
            args.putString("dialogTitle", title);
            return this;
        }

        /**
         * The key must match the one readArguments checks.
         */
        public SmartcardDialogBuilder setNfc(boolean nfc)
        {
            args.putBoolean("isNFC", nfc);
            return this;
        }
    }
}
