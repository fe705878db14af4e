/*
 * Inflates dialog_custom, binds its widgets into the CustomDialog fields and then calls
 * setupViews. The builder writes title, message, progress and red-style values into the argument
 * bundle. readArguments copies them into the fields during onCreate, before the view exists. A
 * private OnViewChangedNotifier is installed during onCreate so the fragment registers with it; it
 * is fired from onViewCreated, which binds views and styles them. Button listeners are not
 * arguments; they come from the setters on CustomDialog.
 */
package com.talvivan.inbox.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvivan.inbox.signe.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * A Fragment implementation for the dialog_custom layout.
 *
 * @see com.talvivan.inbox.dialog.CustomDialog
 */
public final class CustomDialogFragment extends CustomDialog implements HasViews, OnViewChangedListener {

    public static class CustomDialogFragmentBuilder extends FragmentBuilder<CustomDialogFragmentBuilder, CustomDialog> {

        /**
         * Each setter writes under a fixed key: "isProgressDialog", "message", "redStyle" or
         * "title". readArguments must use the same keys.
         */
        public CustomDialogFragmentBuilder setProgressDialog(boolean isProgressDialog) {
            args.putBoolean("isProgressDialog", isProgressDialog);
            return this;
        }

        public CustomDialogFragmentBuilder setMessage(String msg) {
            args.putString("message", msg);
            return this;
        }

        public CustomDialogFragmentBuilder setRedStyle(boolean redStyle) {
            args.putBoolean("redStyle", redStyle);
            return this;
        }



        public CustomDialogFragmentBuilder setTitle(String title) {
            args.putString("title", title);
            return this;
        }

        @Override
        public CustomDialog build() {
            // The new fragment carries only the arguments given to this builder.
            CustomDialogFragment fragment = new CustomDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static CustomDialogFragmentBuilder builder() {
        return new CustomDialogFragmentBuilder();
    }

    /**
     * Arguments are read before applyStyle, so setupViews later sees title, message and flags
     * already in place.
     */
    private void bindAndApplyStyle(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
        applyStyle();
    }

    private void readArguments() {
        Bundle args = getArguments();
        // A value is copied only when its key is present. Missing keys keep the field defaults:
        // false for the flags and null for the texts, which setupViews leaves to the layout.
        if (args != null) {
            if (args.containsKey("isProgressDialog")) {
                this.showProgress = args.getBoolean("isProgressDialog");
            }
            if (args.containsKey("title")) {
                this.title = args.getString("title");
            }
            if (args.containsKey("message")) {
                this.message = args.getString("message");
            }
            if (args.containsKey("redStyle")) {
                this.redStyle = args.getBoolean("redStyle");
            }
        }
    }

    /**
     * Set in onCreateView and cleared in onDestroyView; internalFindViewById searches under it.
     */
    private View rootView;
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null outside the view's lifetime.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Binds to the custom_dialog_* ids of dialog_custom. A mismatched widget type fails at the
        // cast.
        titleView =
                (TextView) viewFinder.internalFindViewById(R.id.custom_dialog_title);
        messageView =
                (TextView) viewFinder.internalFindViewById(R.id.custom_dialog_message);
        progressBar =
                (ProgressBar) viewFinder.internalFindViewById(R.id.custom_dialog_progress_bar);
        negativeButton =
                (Button) viewFinder.internalFindViewById(R.id.custom_dialog_negative_button);
        positiveButton =
                (Button) viewFinder.internalFindViewById(R.id.custom_dialog_positive_button);
        
        
        // No click listeners are wired here; setupViews attaches the stored button listeners after
        // all fields are bound.
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier returned by replaceNotifier is restored once super.onCreate
        // returns.
        OnViewChangedNotifier oldInjector = OnViewChangedNotifier.replaceNotifier(injector);
        bindAndApplyStyle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(oldInjector);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflates dialog_custom when the superclass supplies no view. The view is returned rather
        // than attached to parent.
        rootView = super.onCreateView(inflater, parent, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.dialog_custom, parent, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared after super.onDestroyView; a new view is rebound through onViewChanged.
        rootView = null;
        titleView = null;
        messageView = null;
        progressBar = null;
        negativeButton = null;
        positiveButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged now that rootView can be searched.
        injector.notifyViewChanged(this);
    }

}
