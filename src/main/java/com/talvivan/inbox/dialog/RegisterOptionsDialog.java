/*
 * Concrete register-options dialog: inflates dialog_register_options, binds the title, message,
 * list and both buttons into RegisterOptionsBaseDialog's fields, and wires the negative and
 * positive clicks. onCreate installs this fragment's notifier while registering and applying the
 * dialog style. onViewCreated fires it so onViewChanged binds the views and calls applyTheme,
 * which fills in any title, message and list set earlier. onDestroyView clears the view references
 * so later setter calls only store values.
 */
package com.talvivan.inbox.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talvivan.inbox.signe.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public final class RegisterOptionsDialog extends RegisterOptionsBaseDialog implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier delegate = new OnViewChangedNotifier();
    private View view;

    public RegisterOptionsDialog() {
        // Required empty public constructor
    }

    private void setupBinding(@Nullable Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Setting the style here, before the dialog is built, lets it take effect.
        applyDialogTheme();
    }

    @Override
    public <T extends View> T internalFindViewById(@IdRes int id) {
        // Null while no view exists; the base class setters check their views for null, so they
        // still work in that window.
        return view != null ? view.findViewById(id) : null;
    }

    @Override
    public void onViewChanged(@NonNull HasViews viewFinder) {
        this.titleText = viewFinder.internalFindViewById(R.id.register_options_dialog_title);
        this.messageText = viewFinder.internalFindViewById(R.id.register_options_dialog_message);
        this.optionList = viewFinder.internalFindViewById(R.id.register_options_dialog_list);
        this.negButton = viewFinder.internalFindViewById(R.id.register_options_dialog_neg_button);
        this.posButton = viewFinder.internalFindViewById(R.id.register_options_dialog_pos_button);
        if (this.negButton != null) {
            this.negButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    onNegativeClicked();
                }
            });
        }

        if (this.posButton != null) {
            this.posButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    onPositiveClicked();
                }
            });
        }
        // Runs after binding because applyTheme uses titleText, messageText, posButton and
        // optionList and pushes the stored title, message and adapter into them.
        applyTheme();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Swapping the notifier around setupBinding directs this fragment's registration to its
        // own delegate; the old notifier is put back afterwards.
        OnViewChangedNotifier __oldObject = OnViewChangedNotifier.replaceNotifier(delegate);
        setupBinding(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(__oldObject);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.dialog_register_options, container, false);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With these fields null, setTitle, setMessage and the list setters only keep their values
        // until the views are bound again.
        view = null;
        this.titleText = null;
        this.messageText = null;
        this.optionList = null;
        this.negButton = null;
        this.posButton = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged now that onCreateView has stored the layout in view.
        delegate.notifyViewChanged(this);
    }

    /**
     * Use {@link #newBuilder()} to instantiate a new {@link RegisterOptionsDialog}.
     */
    public static class Builder extends FragmentBuilder<Builder, RegisterOptionsBaseDialog> {

        /**
         * Use {@link #newBuilder()} to instantiate a new {@link RegisterOptionsDialog.Builder}.
         */
        public Builder() {
        }

        public RegisterOptionsBaseDialog build() {
            RegisterOptionsDialog fragment = new RegisterOptionsDialog();
            // This builder adds no keys, so the dialog's content comes from the setters, not from
            // arguments.
            fragment.setArguments(this.args);
            return fragment;
        }
    }

    /**
     * Constructs a new {@link RegisterOptionsDialog.Builder} for instantiation control.
     */
    public static Builder newBuilder() {
        return new Builder();
    }
}
