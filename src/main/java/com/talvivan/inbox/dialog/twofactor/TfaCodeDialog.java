/*
 * Provides the concrete two-factor code-entry dialog and hands all of its behaviour to
 * TfaCodeDialogBase. onCreate reads the validation code and method from the argument bundle and
 * sets the dialog style. onCreateView inflates dialog_tfa_code. onViewCreated fires the
 * AndroidAnnotations view notifier, and onViewChanged then binds the widgets, wires the close and
 * continue clicks, and calls setupViews. Callers build it through builder(), whose with* methods
 * write the same bundle keys that injectFragmentArguments reads. onDestroyView drops every view
 * reference so the next view creation rebinds from scratch.
 */
package com.talvivan.inbox.dialog.twofactor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvivan.inbox.signe.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TfaCodeDialog extends TfaCodeDialogBase implements HasViews, OnViewChangedListener {

    /**
     * Root view kept from onCreateView. internalFindViewById searches only inside it and returns
     * null once onDestroyView has cleared it.
     */
    private View contentView;

    /**
     * Per-instance notifier. onCreate makes it the current one so that init registers this
     * fragment with it, and onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public static TfaCodeDialogBuilder builder() {
        return new TfaCodeDialogBuilder();
    }

    private void init(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments();
        applyDialogTheme();
    }

    /**
     * Copies each bundle entry that is present into the base-class fields. A missing key leaves
     * that field at its current value, which is null on a fresh instance.
     */
    private void injectFragmentArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("validationCode")) {
                expectedCode = arguments.getString("validationCode");
            }
            if (arguments.containsKey("type")) {
                // The cast expects the builder to have stored a TfaMethod under type. Any other
                // Serializable stored there would throw ClassCastException.
                codeType = (TfaOptionDialogBase.TfaMethod) arguments.getSerializable("type");
            }
            if (arguments.containsKey("userId")) {
                Long userId = (Long) arguments.getSerializable("userId");
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View contentView = this.contentView;
        return contentView == null ? null : contentView.findViewById(id);
    }

    /**
     * Looks up each widget by id, getting null if the layout lacks it. It wires close to
     * onCloseClicked and continue to onSubmitClicked, then calls setupViews, which dereferences
     * titleView, labelView and continueButton.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        titleView = (TextView) hasViews.internalFindViewById(R.id.dialog_tfa_code_title);
        labelView = (TextView) hasViews.internalFindViewById(R.id.dialog_tfa_code_label);
        errorView = (TextView) hasViews.internalFindViewById(R.id.dialog_tfa_code_error);
        codeInput = (EditText) hasViews.internalFindViewById(R.id.dialog_tfa_code_text);
        this.continueButton = (Button) hasViews.internalFindViewById(R.id.dialog_tfa_code_continue);
        View closeView = hasViews.internalFindViewById(R.id.dialog_tfa_code_close);
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TfaCodeDialog.this.onCloseClicked();
                }
            });
        }
        Button continueButton = this.continueButton;
        if (continueButton != null) {
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TfaCodeDialog.this.onSubmitClicked();
                }
            });
        }
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier only while init runs and then restores the previous
        // one, so the listener registration lands on this instance's notifier. init runs before
        // super.onCreate so the arguments and dialog style are in place before the dialog is
        // built.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates dialog_tfa_code only when the superclass supplies no view.
        if ((contentView = super.onCreateView(inflater, container, savedInstanceState)) == null) {
            contentView = inflater.inflate(R.layout.dialog_tfa_code, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Fields are cleared after super so the destroyed hierarchy is not held. The next
        // onViewChanged binds them again.
        contentView = null;
        titleView = null;
        labelView = null;
        errorView = null;
        codeInput = null;
        continueButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged with this fragment as the view source.
        onViewChangedNotifier.notifyViewChanged(this);
    }

    /**
     * Writes arguments under the keys injectFragmentArguments reads. Renaming a key on only one
     * side leaves the matching field unset without any error.
     */
    public static class TfaCodeDialogBuilder extends FragmentBuilder<TfaCodeDialogBuilder, TfaCodeDialogBase> {

        public TfaCodeDialogBuilder withType(TfaOptionDialogBase.TfaMethod type) {
            args.putSerializable("type", type);
            return this;
        }

        public TfaCodeDialogBuilder withUserId(Long userId) {
            args.putSerializable("userId", userId);
            return this;
        }

        public TfaCodeDialogBuilder withValidationCode(String code) {
            args.putString("validationCode", code);
            return this;
        }

        /**
         * Returns the concrete subclass, typed as the base, with the collected bundle attached as
         * its arguments.
         */
        public TfaCodeDialogBase build() {
            TfaCodeDialog fragment = new TfaCodeDialog();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
