/*
 * Concrete reject dialog: inflates dialog_reject, binds the progress, content, spinner,
 * description and button views into RejectBaseDialog's fields, and wires both buttons. onCreate
 * swaps in this fragment's notifier, registers itself, reads the serialized reason list from the
 * arguments and sets the dialog style. onViewCreated fires the notifier so onViewChanged binds the
 * views and calls applyThemeColors, which also fills the spinner from those reasons. The Builder
 * stores the reason list under the key that readRejectReasons looks for.
 */
package com.talvivan.inbox.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talvivan.inbox.model.ActionReason;
import com.talvivan.inbox.signe.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public final class RejectDialog extends RejectBaseDialog implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier delegate = new OnViewChangedNotifier();
    private View view;

    public RejectDialog() {
        // Required empty public constructor
    }

    private void setupBinding(@Nullable Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Reasons are read before any view exists; applyThemeColors later turns them into the
        // spinner adapter.
        readRejectReasons();
        applyDialogTheme();
    }

    private void readRejectReasons() {
        Bundle args = getArguments();
        if(args != null) {
            // A missing key leaves rejectReasons as it was, which on a fresh instance is null, and
            // the spinner then stays empty.
            if(args.containsKey("rejectReasonsList")) {
                // The cast is unchecked; the list is whatever withRejectReasons serialized.
                rejectReasons = (ArrayList<ActionReason>)(args.getSerializable("rejectReasonsList"));
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(@IdRes int id) {
        // Null outside the span from onCreateView to onDestroyView, which is why each button is
        // null-checked before wiring.
        return view != null ? view.findViewById(id) : null;
    }

    @Override
    public void onViewChanged(@NonNull HasViews viewFinder) {
        this.progressBar = viewFinder.internalFindViewById(R.id.reject_progress);
        this.progressLayout = viewFinder.internalFindViewById(R.id.reject_dialog_progress_layout);
        this.contentLayout = viewFinder.internalFindViewById(R.id.reject_dialog_content_layout);
        this.reasonSpinner = viewFinder.internalFindViewById(R.id.reject_dialog_reason_spinner);
        this.descriptionInput = viewFinder.internalFindViewById(R.id.reject_dialog_description_edit_text);
        this.negButton = viewFinder.internalFindViewById(R.id.reject_dialog_neg_button);
        this.posButton = viewFinder.internalFindViewById(R.id.reject_dialog_pos_button);

        if(this.negButton != null) {
            this.negButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    RejectDialog.this.onNegativeClicked();
                }
            });
        }

        if(this.posButton != null) {
            this.posButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    RejectDialog.this.onPositiveClicked();
                }
            });
        }
        // Runs last because it tints progressBar and posButton and fills reasonSpinner, all bound
        // just above.
        applyThemeColors();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Only calls made before the old notifier is restored register with delegate.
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
            view = inflater.inflate(R.layout.dialog_reject, container, false);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, setRejectReasons and showContent would touch null fields, so they belong
        // between view creation and destruction.
        view = null;
        this.progressBar = null;
        this.progressLayout = null;
        this.contentLayout = null;
        this.reasonSpinner = null;
        this.descriptionInput = null;
        this.negButton = null;
        this.posButton = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreateView has stored the layout in view by now, so the lookups in onViewChanged find
        // the widgets.
        delegate.notifyViewChanged(this);
    }

    /**
     * Use {@link #newBuilder()} to instantiate a new {@link RejectDialog}.
     */
    public static class Builder extends FragmentBuilder<Builder, RejectBaseDialog> {

        /**
         * Use {@link #newBuilder()} to instantiate a new {@link RejectDialog.Builder}.
         */
        public Builder() {
        }

        public RejectBaseDialog build() {
            RejectDialog fragment = new RejectDialog();
            fragment.setArguments(this.args);
            return fragment;
        }

        public Builder withRejectReasons(ArrayList<ActionReason> rejectReasons) {
            // ArrayList, unlike List, is Serializable, so it fits putSerializable; the key must
            // match the one readRejectReasons checks.
            this.args.putSerializable("rejectReasonsList", rejectReasons);
            return this;
        }
    }

    /**
     * Constructs a new {@link RejectDialog.Builder} for instantiation control.
     */
    public static Builder newBuilder() {
        return new Builder();
    }
}
