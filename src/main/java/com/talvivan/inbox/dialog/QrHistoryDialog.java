/*
 * Concrete history dialog: inflates dialog_qr_history, binds the list, title and accept button
 * into HistoricBaseDialog's fields, and wires accept and cancel. onCreate swaps in this fragment's
 * notifier, registers itself and applies the no-title dialog style. onViewCreated fires the
 * notifier, whose onViewChanged binds the views, attaches the click listeners and calls
 * loadHistoric. onDestroyView drops the view references.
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
public final class QrHistoryDialog extends HistoricBaseDialog implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier delegate = new OnViewChangedNotifier();
    private View view;

    public QrHistoryDialog() {
        // Required empty public constructor
    }

    private void setupBinding(@Nullable Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // setStyle has to come before the dialog is created, which is why it runs here in onCreate
        // rather than with the views.
        applyTheme();
    }

    @Override
    public <T extends View> T internalFindViewById(@IdRes int id) {
        // Returns null outside the span between onCreateView and onDestroyView; onViewChanged
        // null-checks the buttons for that case.
        return view != null ? view.findViewById(id) : null;
    }

    @Override
    public void onViewChanged(@NonNull HasViews viewFinder) {
        this.titleView = viewFinder.internalFindViewById(R.id.dialog_title);
        this.historicList = viewFinder.internalFindViewById(R.id.historicList);
        this.acceptButton = viewFinder.internalFindViewById(R.id.btnAccept);
        // The cancel button is kept only as a local since nothing else touches it; its click goes
        // to onCancelClicked.
        android.view.View cancelButton = viewFinder.internalFindViewById(R.id.btnCancel);
        if(cancelButton != null) {
            cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    QrHistoryDialog.this.onCancelClicked();
                }
            });
        }

        if(this.acceptButton != null) {
            this.acceptButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    QrHistoryDialog.this.onAcceptClicked();
                }
            });
        }

        // Runs last because loadHistoric writes to titleView, acceptButton and historicList.
        this.loadHistoric();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Restored after super.onCreate, so the registration in setupBinding goes to delegate and
        // not to another fragment's notifier.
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
            view = inflater.inflate(R.layout.dialog_qr_history, container, false);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
        this.titleView = null;
        this.historicList = null;
        this.acceptButton = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view field is set by onCreateView by now, so the lookups in onViewChanged find the
        // inflated widgets.
        delegate.notifyViewChanged(this);
    }

    /**
     * Use {@link #newBuilder()} to instantiate a new {@link QrHistoryDialog}.
     */
    public static class Builder extends FragmentBuilder<Builder, HistoricBaseDialog> {

        /**
         * Use {@link #newBuilder()} to instantiate a new {@link QrHistoryDialog.Builder}.
         */
        public Builder() {
        }

        public HistoricBaseDialog build() {
            QrHistoryDialog fragment = new QrHistoryDialog();
            fragment.setArguments(this.args);
            return fragment;
        }
    }

    /**
     * Constructs a new {@link QrHistoryDialog.Builder} for instantiation control.
     */
    public static Builder newBuilder() {
        return new Builder();
    }
}
