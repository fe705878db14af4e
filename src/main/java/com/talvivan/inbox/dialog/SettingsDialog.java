/*
 * Binds BaseSettingsDialog to the dialog_settings layout through the AndroidAnnotations
 * view-notifier API, and moves its network calls off the main thread. onCreate reads the
 * instanceMode argument and sets the style, onCreateView keeps the root view, and onViewCreated
 * triggers onViewChanged. onViewChanged finds each view, attaches the click handlers and then
 * calls loadSettings. The two loaders run on BackgroundExecutor, and the three result callbacks
 * are posted through UiThreadExecutor, so base code reached from a worker thread updates views on
 * the main thread. onDestroyView clears every view reference.
 */
package com.talvivan.inbox.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvivan.inbox.model.ApplicationInstance;
import com.talvivan.inbox.signe.R;

import java.util.List;

public final class SettingsDialog extends BaseSettingsDialog implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    /* Privates */
    private final org.androidannotations.api.view.OnViewChangedNotifier presenter = new org.androidannotations.api.view.OnViewChangedNotifier();
    /**
     * Set in onCreateView and cleared in onDestroyView. internalFindViewById returns null while it
     * is null.
     */
    private View rootView;


    public static SettingsDialogBuilder newBuilder() {
        return new SettingsDialogBuilder();
    }

    /**
     * Registers with whichever notifier is currently installed. onCreate has swapped that to
     * presenter, so presenter later calls onViewChanged on this dialog.
     */
    private void initialize(Bundle savedInstanceState) {
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadArguments();
        startCorners();

    }


    /**
     * instanceMode is overwritten only when the key is present, so without it the field keeps its
     * default of false.
     */
    private void loadArguments() {
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey("instanceMode")) {
                this.instanceMode = extras.getBoolean("instanceMode");
            }

        }
    }

    // Runs the request on a background thread
    @Override
    protected void loadInstanceConfig(final String url, final String filter) {
        // Any Throwable from the base method, runtime errors included, is handed to the thread's
        // default uncaught exception handler. The base method's listener call and dismiss run on
        // this worker thread.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SettingsDialog.super.loadInstanceConfig(url, filter);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    // Runs the request on a background thread
    @Override
    protected void loadInstances(final String url) {
        // The base method then calls onValidationError or onInstancesLoaded, and this class
        // overrides both to run on the main thread.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SettingsDialog.super.loadInstances(url);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    // Posts the update to the main thread
    @Override
    public void onValidationError() {
        // The base method calls resetValidateButton, which this class posts again. The button
        // reset therefore runs as a later main-thread task, after hideInstancesLayout.
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SettingsDialog.super.onValidationError();
            }
        }, 0L);
    }

    // Posts the update to the main thread
    @Override
    public void onInstancesLoaded(final List<ApplicationInstance> instances) {
        // Likewise, the button reset inside the base method is posted again, so setInstances runs
        // before it.
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SettingsDialog.super.onInstancesLoaded(instances);
            }
        }, 0L);
    }

    // Posts the update to the main thread
    @Override
    public void resetValidateButton() {
        // Callers on any thread get the button update on the main thread.
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SettingsDialog.super.resetValidateButton();
            }
        }, 0L);
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(viewId);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews finder) {
        titleView = finder.internalFindViewById(R.id.settings_dialog_title);
        menuLayout = finder.internalFindViewById(R.id.settings_menu_layout);
        installCertificateButton = finder.internalFindViewById(R.id.settings_dialog_install_certificate_button);
        instancesButton = finder.internalFindViewById(R.id.settings_dialog_instances_button);
        closeButton = finder.internalFindViewById(R.id.settings_dialog_close_button);
        instancesRootLayout = finder.internalFindViewById(R.id.settings_dialog_instances_root_layout);
        urlEditText = finder.internalFindViewById(R.id.settings_url_edit_text);
        validateButton = finder.internalFindViewById(R.id.settings_validate_url_button);
        instancesLayout = finder.internalFindViewById(R.id.settings_dialog_instances_layout);
        instancesList = finder.internalFindViewById(R.id.settings_instances_list);
        negativeButton = finder.internalFindViewById(R.id.settings_dialog_neg_button);
        positiveButton = finder.internalFindViewById(R.id.settings_dialog_pos_button);

        if (negativeButton != null) {
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNegativeClicked();
                }
            });
        }

        if (positiveButton != null) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPositiveClicked();
                }
            });
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                }
            });
        }

        if (installCertificateButton != null) {
            installCertificateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClicked();
                }
            });
        }

        if (instancesButton != null) {
            instancesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openConfigReader();
                }
            });
        }

        if (validateButton != null) {
            validateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onValidateClicked();
                }
            });
        }

        // loadSettings runs last because it reads and styles the views bound above.
        loadSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initialize runs before super.onCreate so the arguments and style are set before the base
        // class builds anything. The notifier the first replaceNotifier call returns is put back afterwards.
        final org.androidannotations.api.view.OnViewChangedNotifier presenterCopy = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(presenter);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(presenterCopy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment's default onCreateView returns null without a layout id, so the layout is
        // inflated here unless a superclass supplies a view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.dialog_settings, container, false);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clearing these lets the destroyed view hierarchy be collected, and later calls see null
        // instead of stale views.
        super.onDestroyView();
        rootView = null;
        titleView = null;
        menuLayout = null;
        installCertificateButton = null;
        instancesButton = null;
        closeButton = null;
        instancesRootLayout = null;
        urlEditText = null;
        validateButton = null;
        instancesLayout = null;
        instancesList = null;
        negativeButton = null;
        positiveButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // presenter.notifyViewChanged gets this dialog only after rootView is set.
        presenter.notifyViewChanged(this);
    }


    public static class SettingsDialogBuilder extends org.androidannotations.api.builder.FragmentBuilder<SettingsDialogBuilder, BaseSettingsDialog> {

        /**
         * Returns the SettingsDialog typed as BaseSettingsDialog, with the builder's argument
         * bundle attached.
         */
        public BaseSettingsDialog build() {
            SettingsDialog dialog = new SettingsDialog();
            dialog.setArguments(args);
            return dialog;
        }


        /**
         * loadArguments reads the value back under the same "instanceMode" key.
         */
        public SettingsDialogBuilder setInstanceMode(boolean instanceMode) {
            args.putBoolean("instanceMode", instanceMode);
            return this;
        }

    }

}
