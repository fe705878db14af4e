/*
 * Concrete CAN dialog: inflates dialog_nfc_can, binds its views to the fields of CanBaseDialog and
 * wires the buttons. onCreate installs this fragment's own OnViewChangedNotifier while it
 * registers itself and reads the previousCan argument. onViewCreated then fires that notifier,
 * which runs onViewChanged to look up the views and call setupViews. onDestroyView clears the view
 * fields so nothing holds the destroyed layout. Instances come from the Builder, which stores the
 * previous CAN in the arguments bundle.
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
public final class CanDialog extends CanBaseDialog implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier delegate = new OnViewChangedNotifier();
    private View view;

    public CanDialog() {
        // Required empty public constructor
    }

    private void setupBinding(@Nullable Bundle savedInstanceState) {
        // Registers with whichever notifier is current; onCreate has just swapped in delegate, so
        // the registration lands there.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readPreviousCan();
    }

    private void readPreviousCan() {
        Bundle args = getArguments();
        if (args != null) {
            // Without the key, previousCan stays null and the input starts empty.
            if (args.containsKey("previousCan")) {
                previousCan = args.getString("previousCan");
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(@IdRes int id) {
        // Null before onCreateView and after onDestroyView, which is why onViewChanged checks each
        // button before wiring it.
        return view != null ? view.findViewById(id) : null;
    }

    @Override
    public void onViewChanged(@NonNull HasViews viewFinder) {
        this.titleView = viewFinder.internalFindViewById(R.id.dialog_title);
        this.canInput = viewFinder.internalFindViewById(R.id.dialog_can);
        this.continueButton = viewFinder.internalFindViewById(R.id.dialog_can_nfc_continue);
        this.cancelButton = viewFinder.internalFindViewById(R.id.dialog_can_nfc_cancel);
        this.introLayout = viewFinder.internalFindViewById(R.id.can_introduce);
        this.waitLayout = viewFinder.internalFindViewById(R.id.can_wait);

        if(this.continueButton != null) {
            this.continueButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    CanDialog.this.onSubmitClicked();
                }
            });
        }

        if(this.cancelButton != null) {
            this.cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    CanDialog.this.onCancelClicked();
                }
            });
        }
        // Runs last because setupViews writes to titleView, continueButton and canInput, which
        // must be bound first.
        this.setupViews();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so only registrations made in
        // between go to delegate.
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
            // Inflates this dialog's own layout only when the superclass supplied no view.
            view = inflater.inflate(R.layout.dialog_nfc_can, container, false);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
        this.titleView = null;
        this.canInput = null;
        this.continueButton = null;
        this.cancelButton = null;
        this.introLayout = null;
        this.waitLayout = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // By now the view field holds the layout from onCreateView, so the lookups in
        // onViewChanged find the widgets.
        delegate.notifyViewChanged(this);
    }

    /**
     * Use {@link #newBuilder()} to instantiate a new {@link CanDialog}.
     */
    public static class Builder extends FragmentBuilder<Builder, CanBaseDialog> {

        /**
         * Use {@link #newBuilder()} to instantiate a new {@link CanDialog.Builder}.
         */
        public Builder() {
        }

        public CanBaseDialog build() {
            CanDialog fragment = new CanDialog();
            fragment.setArguments(this.args);
            return fragment;
        }

        public Builder withPreviousCan(String can) {
            // Read back by readPreviousCan in onCreate; the two key strings must match.
            this.args.putString("previousCan", can);
            return this;
        }
    }

    /**
     * Constructs a new {@link CanDialog.Builder} for instantiation control.
     */
    public static Builder newBuilder() {
        return new Builder();
    }
}
