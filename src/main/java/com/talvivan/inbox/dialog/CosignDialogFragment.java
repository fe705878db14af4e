/*
 * Inflates dialog_cosign, binds its widgets into the CosignDialog fields and wires the close and
 * continue clicks. During onCreate it installs its own OnViewChangedNotifier, so registering
 * itself lands on that notifier, and then restores the previous one. onViewCreated fires the
 * notifier, which calls onViewChanged to bind the views and then setupViews. onDestroyView clears
 * the view references, and the next created view is bound afresh. Create instances through
 * builder().
 */
package com.talvivan.inbox.dialog;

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

/**
 * A Fragment implementation for the dialog_cosign layout.
 *
 * @see com.talvivan.inbox.dialog.CosignDialog
 */
public final class CosignDialogFragment extends CosignDialog implements HasViews, OnViewChangedListener {

    /**
     * Attaches the builder's argument bundle to a new fragment. This dialog reads no arguments, so
     * the bundle only travels with the fragment.
     */
    public static class CosignFragmentBuilder extends FragmentBuilder<CosignFragmentBuilder, CosignDialog> {
        @Override
        public CosignDialog build() {
            CosignDialogFragment fragment = new CosignDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static CosignFragmentBuilder builder() {
        return new CosignFragmentBuilder();
    }

    private void bindAndApplyStyle(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has just set to this
        // instance's injector.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Called before super.onCreate, so the dialog style is in place before any dialog window
        // is created.
        applyStyle();
    }

    private View rootView;
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view is created and after it is destroyed, so any binding done
        // then receives nulls.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Each lookup is cast to the widget type the base class expects. A layout id that points
        // at another widget type would fail here with ClassCastException.
        titleView =
                (TextView) viewFinder.internalFindViewById(R.id.dialog_title);
        usernameText =
                (EditText) viewFinder.internalFindViewById(R.id.dialog_cosign_username_text);
        passwordText =
                (EditText) viewFinder.internalFindViewById(R.id.dialog_cosign_password_text);
        continueButton =
                (Button) viewFinder.internalFindViewById(R.id.dialog_cosign_continue);
        View dialogCloseClickedView =
                viewFinder.internalFindViewById(R.id.dialog_cosign_close);
        // The close control is looked up only to attach its click listener; it is not kept in a
        // field.
        if (dialogCloseClickedView != null) {
            dialogCloseClickedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCloseClicked();
                }
            });
        }
        // The continue click is wired through the button that was just bound.
        View dialogContinueClickedView = continueButton;
        if (dialogContinueClickedView != null) {
            dialogContinueClickedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onContinueClicked();
                }
            });
        }
        
        
        // Runs last, after every field is bound, because setupViews reads those fields.
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the previous notifier, which is put back once super.onCreate
        // returns. Only registrations made during this call reach injector.
        OnViewChangedNotifier oldInjector = OnViewChangedNotifier.replaceNotifier(injector);
        bindAndApplyStyle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(oldInjector);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflates dialog_cosign when the superclass supplies no view. The view is not attached to
        // parent; it is returned to the caller instead.
        rootView = super.onCreateView(inflater, parent, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.dialog_cosign, parent, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared after super.onDestroyView so the old view tree is not held. onViewChanged
        // assigns these fields again for the next view.
        rootView = null;
        titleView = null;
        usernameText = null;
        passwordText = null;
        continueButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Now that rootView is set, this triggers onViewChanged with this fragment as the view
        // finder.
        injector.notifyViewChanged(this);
    }
}
