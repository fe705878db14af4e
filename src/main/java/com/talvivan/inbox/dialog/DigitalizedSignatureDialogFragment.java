/*
 * Inflates dialog_digitalized_signature, binds its title, frame and three buttons into
 * DigitalizedSignatureDialog, and wires cancel, clear and sign to onCancel, onClear and onSign.
 * The builder's "trackLocation" flag is stored in the arguments and copied into trackLocation
 * during onCreate. Because this happens before the view exists, setupViews knows whether to start
 * a location lookup. A private OnViewChangedNotifier is installed only while onCreate runs, so the
 * fragment registers with it; onViewCreated fires it, which binds the views and then calls
 * setupViews. onDestroyView drops every view reference.
 */
package com.talvivan.inbox.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvivan.inbox.signe.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * A Fragment implementation for the dialog_digitalized_signature layout.
 *
 * @see com.talvivan.inbox.dialog.DigitalizedSignatureDialog
 */
public final class DigitalizedSignatureDialogFragment extends DigitalizedSignatureDialog implements HasViews, OnViewChangedListener {

    public static class DigitalizedSignatureFragmentBuilder extends FragmentBuilder<DigitalizedSignatureFragmentBuilder, DigitalizedSignatureDialog> {

        /**
         * Stores the flag under "trackLocation", the key readArguments reads.
         */
        public DigitalizedSignatureFragmentBuilder setTrackLocation(boolean track) {
            args.putBoolean("trackLocation", track);
            return this;
        }

        @Override
        public DigitalizedSignatureDialog build() {
            // Every instance built here carries the builder's bundle; without setTrackLocation,
            // location tracking stays off.
            DigitalizedSignatureDialogFragment fragment = new DigitalizedSignatureDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static DigitalizedSignatureFragmentBuilder builder() {
        return new DigitalizedSignatureFragmentBuilder();
    }

    /**
     * Runs inside onCreate before super.onCreate, so trackLocation and the dialog style are set
     * before the dialog or its view exists.
     */
    private void bindAndApplyStyle(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
        applyStyle();
    }

    /**
     * Leaves trackLocation unchanged when there is no bundle or no "trackLocation" key.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null && args.containsKey("trackLocation")) {
            this.trackLocation = args.getBoolean("trackLocation");
        }
    }

    /**
     * The only view root searched by internalFindViewById; set in onCreateView.
     */
    private View rootView;
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view exists, so bindings then come back empty.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Each lookup is cast to the base class field type; ids must match
        // dialog_digitalized_signature.
        titleView =
                (TextView) viewFinder.internalFindViewById(R.id.dialog_title);
        signatureFrame =
                (FrameLayout) viewFinder.internalFindViewById(R.id.digitalized_signature_frame_layout);
        cancelButton =
                (Button) viewFinder.internalFindViewById(R.id.digitalized_signature_cancel_button);
        clearButton =
                (Button) viewFinder.internalFindViewById(R.id.digitalized_signature_clear_button);
        signButton =
                (Button) viewFinder.internalFindViewById(R.id.digitalized_signature_sign_button);
        // Each button's click is wired only if its view was found, so a missing id leaves that
        // action unconnected.
        View dialogCancelClickedView = cancelButton;
        if (dialogCancelClickedView != null) {
            dialogCancelClickedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancel();
                }
            });
        }
        // The clear button's handler is onClear.
        View dialogRetryClickedView = clearButton;
        if (dialogRetryClickedView != null) {
            dialogRetryClickedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClear();
                }
            });
        }
        // Signing is reached only through this click, which calls onSign.
        View dialogSignClickedView = signButton;
        if (dialogSignClickedView != null) {
            dialogSignClickedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSign();
                }
            });
        }
        
        
        // Runs last, because setupViews uses titleView, signButton and signatureFrame bound above.
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in injector for the duration of onCreate, so the registration in bindAndApplyStyle
        // reaches it, then restores the previous notifier.
        OnViewChangedNotifier oldInjector = OnViewChangedNotifier.replaceNotifier(injector);
        bindAndApplyStyle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(oldInjector);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflates dialog_digitalized_signature when the superclass supplies no view, without
        // attaching it to parent.
        rootView = super.onCreateView(inflater, parent, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.dialog_digitalized_signature, parent, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared after super.onDestroyView; the next onViewChanged rebinds them, and the
        // signature object itself is kept.
        rootView = null;
        titleView = null;
        signatureFrame = null;
        cancelButton = null;
        clearButton = null;
        signButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged now that rootView is set, so binding and setupViews happen after the
        // view is created.
        injector.notifyViewChanged(this);
    }
}
