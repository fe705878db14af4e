/*
 * Wires the certificate selection fragment to its layout. It reads the title and embed flag from
 * the fragment arguments, inflates the selection layout, looks up each view by id once the view
 * exists, and attaches click handlers that route to the base class. During onCreate it makes its
 * own view-change notifier current, so the registration in initialize lands there. onViewCreated
 * then fires that notifier, which calls onViewChanged, which in turn calls setupViews.
 * showCertificates is re-posted to the UI thread so callers on other threads can deliver a list.
 */
package com.talvivan.inbox.dialog;

import android.view.View;

import com.talvivan.inbox.signe.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CertificateSelectionDialog extends CertificateSelectionDialogBase implements HasViews, OnViewChangedListener
{

    // Always runs on the UI thread
    @Override
    public void showCertificates(final java.util.List<app.signing.model.certificate.CertificateInfo> certificates) {
        // Passes an empty id and zero delay, so the superclass update is handed to the UI thread
        // executor without waiting.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches the base implementation; a plain
                // showCertificates call here would re-enter this override and post again without
                // end.
                CertificateSelectionDialog.super.showCertificates(certificates);
            }
        }, 0);
    }

    /**
     * Set in onCreateView and cleared in onDestroyView; while it is null, every view lookup
     * returns null.
     */
    private View rootView;
    /**
     * Belongs to this fragment alone; onCreate makes it current so this fragment's listener
     * registers on it, and onViewCreated fires it.
     */
    private final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    /**
     * Creates the fragment with its arguments; see CertificateDialogBuilder for the keys it can
     * set.
     */
    public static CertificateDialogBuilder builder()
    {
        return new CertificateDialogBuilder();
    }

    /**
     * Runs inside onCreate before super.onCreate, so showAsFragment is already read when the base
     * onCreate chooses between dialog and embedded mode, and the style is set before any dialog is
     * created.
     */
    private void initialize(android.os.Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
        setDialogTheme();
    }

    /**
     * Copies only the keys that are present; with no arguments or a missing key the fields keep
     * their values, for example a null title and a false showAsFragment.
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

        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // Returns null before onCreateView and after onDestroyView, which is why onViewChanged
        // checks each view before attaching a listener.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    /**
     * Called by the notifier each time a view is created; it binds every view field the base class
     * uses, then hands off to setupViews.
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
        // A handler is attached only if its view exists in the inflated layout; the click methods
        // themselves live in the base class.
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
        // Must stay last, because setupViews reads titleView, negativeButton, passwordEditText and
        // dnieLayout and renders any list stored before the view existed.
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
        // Uses the superclass view if it supplies one; otherwise inflates the selection layout
        // without attaching it, since the fragment machinery adds the returned view to its
        // container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
        {
            rootView =
                    inflater.inflate(R.layout.dialog_certificate_selection, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops every view reference so the destroyed hierarchy is not kept alive; a later
        // onCreateView and onViewCreated rebind them all.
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
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Fires only after onCreateView has set rootView, so the lookups in onViewChanged can
        // succeed.
        viewBinder.notifyViewChanged(this);
    }

    /**
     * Builds the concrete class but returns the base type; its args bundle becomes the fragment
     * arguments, so these key strings must match the ones readArguments checks.
     */
    public static class CertificateDialogBuilder extends FragmentBuilder<CertificateDialogBuilder,CertificateSelectionDialogBase>
    {
        @Override
        public CertificateSelectionDialogBase build()
        {
            CertificateSelectionDialog fragment = new CertificateSelectionDialog();
            fragment.setArguments(args);
            return fragment;
        }

        public CertificateDialogBuilder setTitle(String title)
        {
            args.putString("dialogTitle", title);
            return this;
        }

        /**
         * True embeds the fragment without a dialog window and without the title or cancel button,
         * and it stops the dismiss after a choice.
         */
        public CertificateDialogBuilder setShowAsFragment(boolean showAsFragment)
        {
            args.putBoolean("showAsFragment", showAsFragment);
            return this;
        }
    }
}
