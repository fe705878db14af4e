/*
 * Inflates dialog_cosign_select, binds its widgets into the CosignSelectDialog fields and wires
 * the cancel and confirm clicks. The certificate list travels in the argument bundle: the builder
 * writes it under "cosignUsers", and onCreate reads it back before the view exists. During
 * onCreate a private OnViewChangedNotifier is swapped in, so this fragment registers with it, and
 * the previous notifier is restored afterwards. onViewCreated fires the notifier, which binds
 * views and then calls setupViews. onDestroyView drops the view references until the next view is
 * created.
 */
package com.talvivan.inbox.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.model.CosignCertificate;
import com.talvivan.inbox.signe.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.ArrayList;

/**
 * A Fragment implementation for the dialog_cosign_select layout.
 *
 * @see com.talvivan.inbox.dialog.CosignSelectDialog
 */
public final class CosignSelectDialogFragment extends CosignSelectDialog implements HasViews, OnViewChangedListener {

    public static class CosignSelectFragmentBuilder extends FragmentBuilder<CosignSelectFragmentBuilder, CosignSelectDialog> {
        /**
         * Stores the list as a Serializable under "cosignUsers", the same key readUsersArgument
         * reads.
         */
        public CosignSelectFragmentBuilder setUsers(ArrayList<CosignCertificate> users) {
            args.putSerializable("cosignUsers", users);
            return this;
        }

        @Override
        public CosignSelectDialog build() {
            // Every instance gets the builder's bundle, which holds the list only if setUsers was
            // called.
            CosignSelectDialogFragment fragment = new CosignSelectDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static CosignSelectFragmentBuilder builder() {
        return new CosignSelectFragmentBuilder();
    }

    /**
     * Arguments are read before applyStyle, and both run inside onCreate. This way users is set
     * before setupViews needs it.
     */
    private void bindAndApplyStyle(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readUsersArgument();
        applyStyle();
    }

    /**
     * Without a bundle or without the "cosignUsers" key, users keeps its current value.
     */
    private void readUsersArgument() {
        Bundle args = getArguments();
        if (args != null && args.containsKey("cosignUsers")) {
            // Unchecked cast back to the list type written by setUsers.
            this.users = (ArrayList<CosignCertificate>) args.getSerializable("cosignUsers");
        }
    }

    private View rootView;
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null while no view exists, so lookups outside the view's lifetime yield null.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Each found view is cast to the field's widget type, matching the ids in
        // dialog_cosign_select.
        titleView =
                (TextView) viewFinder.internalFindViewById(R.id.dialog_title);
        smsText =
                (EditText) viewFinder.internalFindViewById(R.id.dialog_cosign_sms);
        usersList =
                (RecyclerView) viewFinder.internalFindViewById(R.id.dialog_cosign_selection_list);
        confirmButton =
                (Button) viewFinder.internalFindViewById(R.id.dialog_cosign_selection_pos_button);
        View dialogCancelClickedView =
                viewFinder.internalFindViewById(R.id.dialog_cosign_selection_neg_button);
        // The cancel control is looked up only to attach onCancel and is not stored.
        if (dialogCancelClickedView != null) {
            dialogCancelClickedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancel();
                }
            });
        }
        // A disabled view does not fire its click listener, so onConfirm is reached only while the
        // form is valid.
        View dialogConfirmClickedView = confirmButton;
        if (dialogConfirmClickedView != null) {
            dialogConfirmClickedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onConfirm();
                }
            });
        }
        
        
        // Runs last because setupViews reads every field bound above.
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in injector for the duration of onCreate and puts the previous notifier back
        // afterwards.
        OnViewChangedNotifier oldInjector = OnViewChangedNotifier.replaceNotifier(injector);
        bindAndApplyStyle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(oldInjector);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflates dialog_cosign_select when the superclass supplies no view, without attaching it
        // to parent.
        rootView = super.onCreateView(inflater, parent, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.dialog_cosign_select, parent, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropped after super.onDestroyView; the next onViewChanged rebinds them.
        rootView = null;
        titleView = null;
        smsText = null;
        usersList = null;
        confirmButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView is set by now, so internalFindViewById can find the widgets during binding.
        injector.notifyViewChanged(this);
    }
}
