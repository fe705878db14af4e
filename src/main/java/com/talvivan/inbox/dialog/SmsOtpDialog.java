/*
 * Binds BaseOtpDialog to the dialog_sms layout with the same notifier sequence as SettingsDialog.
 * onCreate reads otpType and sets the style, onCreateView keeps the root view, and onViewCreated
 * triggers onViewChanged. onViewChanged finds the five views, attaches the close and continue
 * handlers and calls setupViews. The same layout serves every otpType, and setupViews picks the
 * texts. onDestroyView drops every view reference, and SmsOtpDialogBuilder carries otpType in the
 * argument Bundle.
 */
package com.talvivan.inbox.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvivan.inbox.model.enums.SignatureMethod;
import com.talvivan.inbox.signe.R;

public final class SmsOtpDialog extends BaseOtpDialog implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    /* Privates */
    private final org.androidannotations.api.view.OnViewChangedNotifier presenter = new org.androidannotations.api.view.OnViewChangedNotifier();
    private View rootView;

    public static SmsOtpDialogBuilder newBuilder() {
        return new SmsOtpDialogBuilder();
    }

    private void initialize(Bundle savedInstanceState) {
        // Registers with the notifier that onCreate has just installed, which is presenter.
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadArguments();
        starCorners();

    }


    /**
     * A missing key leaves otpType null, and setupViews then sets only the hint. A stored value
     * that is not a SignatureMethod makes the cast throw.
     */
    private void loadArguments() {
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey("otpType")) {
                this.otpType = (SignatureMethod) extras.getSerializable("otpType");
            }

        }
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        if (rootView == null) {
            return null;
        }
        // The cast is unchecked. A mismatched view type throws ClassCastException at the caller's
        // assignment.
        return (T) rootView.findViewById(viewId);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews finder) {
        titleView = finder.internalFindViewById(R.id.dialog_sms_title);
        descriptionLabel = finder.internalFindViewById(R.id.dialog_sms_label);
        codeInput = finder.internalFindViewById(R.id.dialog_sms_text);
        continueButton = finder.internalFindViewById(R.id.dialog_sms_continue);
        closeButton = finder.internalFindViewById(R.id.dialog_sms_close);

        // The handlers are attached only for views that were found.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseClicked();
                }
            });
        }

        if (continueButton != null) {
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onContinueClicked();
                }
            });
        }

        // setupViews runs after binding because it dereferences the title, description, code field
        // and continue button.
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initialize runs before super.onCreate so the arguments and dialog style are set before
        // the base class builds anything. The notifier the first replaceNotifier call returns is
        // put back afterwards.
        final org.androidannotations.api.view.OnViewChangedNotifier presenterCopy = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(presenter);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(presenterCopy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            // attachToRoot is false because the fragment itself adds the returned view to the
            // dialog.
            rootView = inflater.inflate(R.layout.dialog_sms, container, false);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // After this, onContinueClicked cannot run until the view is rebuilt, since it reads
        // codeInput.
        super.onDestroyView();
        rootView = null;
        titleView = null;
        descriptionLabel = null;
        codeInput = null;
        continueButton = null;
        closeButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // presenter.notifyViewChanged gets this dialog only after rootView is set, so internalFindViewById can find views.
        presenter.notifyViewChanged(this);
    }


    public static class SmsOtpDialogBuilder extends org.androidannotations.api.builder.FragmentBuilder<SmsOtpDialogBuilder, BaseOtpDialog> {

        /**
         * Typed as BaseOtpDialog so callers can set the listener through the base type.
         */
        public BaseOtpDialog build() {
            SmsOtpDialog dialog = new SmsOtpDialog();
            dialog.setArguments(args);
            return dialog;
        }


        /**
         * Stored as a Serializable under "otpType", the key loadArguments reads back.
         */
        public SmsOtpDialogBuilder setOtpType(SignatureMethod otpType) {
            args.putSerializable("otpType", otpType);
            return this;
        }

    }

}
