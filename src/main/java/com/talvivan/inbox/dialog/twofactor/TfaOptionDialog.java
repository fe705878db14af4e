/*
 * Provides the concrete dialog in which the user picks a two-factor method, handing behaviour to
 * TfaOptionDialogBase. It reads the allowed methods, TOTP token and user id from its arguments,
 * inflates dialog_tfa_option, and binds the title, the three option buttons and close. It also
 * moves work between threads: deliverTotpToken, requestMailCode and requestSmsCode run their base
 * versions on a BackgroundExecutor thread, while deliverCode and onRequestFailed post their base
 * versions to the UI thread. Because the base methods call deliverCode and onRequestFailed through
 * these overrides, results and failures from background work reach the dialog and its listener on
 * the main thread.
 */
package com.talvivan.inbox.dialog.twofactor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;

import java.util.HashSet;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TfaOptionDialog extends TfaOptionDialogBase implements HasViews, OnViewChangedListener {

    /**
     * Root view kept from onCreateView. internalFindViewById returns null after onDestroyView
     * clears it.
     */
    private View contentView;

    /**
     * Per-instance notifier that onCreate installs while init registers this fragment, and that
     * onViewCreated fires.
     */
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public static TfaOptionDialogBuilder builder() {
        return new TfaOptionDialogBuilder();
    }

    private void init(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments();
        applyDialogTheme();
    }

    private void injectFragmentArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("options")) {
                // Unchecked raw cast that expects the HashSet of TfaMethod the builder stores
                // under options.
                options = (HashSet) arguments.getSerializable("options");
            }
            if (arguments.containsKey("totpToken")) {
                totpToken = arguments.getString("totpToken");
            }
            if (arguments.containsKey("userId")) {
                userId = (Long) arguments.getSerializable("userId");
            }
        }
    }

    /**
     * Returns at once. The base method, which checks the listener and passes the token to
     * deliverCode, runs on a background thread.
     */
    @Override
    void deliverTotpToken() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TfaOptionDialog.super.deliverTotpToken();
                } catch (Throwable e) {
                    // Any throwable that the base method does not catch itself is forwarded to the
                    // default uncaught-exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Reached from background tasks. Posting to the UI thread with no delay makes the dismiss and
     * the listener's onCodeReady run on the main thread.
     */
    @Override
    void deliverCode(TfaMethod method, String code) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TfaOptionDialog.super.deliverCode(method, code);
            }
        }, 0L);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View contentView = this.contentView;
        return contentView == null ? null : contentView.findViewById(id);
    }

    /**
     * Binds the title and the three option buttons and wires each click to its selection handler.
     * It then calls updateOptionButtons, which dereferences every button and so needs all three
     * ids in the layout.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        titleView = (TextView) hasViews.internalFindViewById(R.id.dialog_tfa_code_title);
        this.totpButton = (Button) hasViews.internalFindViewById(R.id.totp_option_button);
        this.mailButton = (Button) hasViews.internalFindViewById(R.id.mail_option_button);
        this.smsButton = (Button) hasViews.internalFindViewById(R.id.sms_option_button);
        View closeView = hasViews.internalFindViewById(R.id.close_button);
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TfaOptionDialog.this.onCloseClicked();
                }
            });
        }
        Button totpButton = this.totpButton;
        if (totpButton != null) {
            totpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TfaOptionDialog.this.onTotpSelected();
                }
            });
        }
        Button mailButton = this.mailButton;
        if (mailButton != null) {
            mailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TfaOptionDialog.this.onMailSelected();
                }
            });
        }
        Button smsButton = this.smsButton;
        if (smsButton != null) {
            smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TfaOptionDialog.this.onSmsSelected();
                }
            });
        }
        updateOptionButtons();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier only for init, then restores the previous one. init
        // precedes super.onCreate so the arguments and style are set before the dialog is built.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ((contentView = super.onCreateView(inflater, container, savedInstanceState)) == null) {
            // Inflates dialog_tfa_option only when the superclass supplies no view.
            contentView = inflater.inflate(R.layout.dialog_tfa_option, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped after super and rebound by the next onViewChanged.
        contentView = null;
        titleView = null;
        totpButton = null;
        mailButton = null;
        smsButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    /**
     * Reached on a background thread when the API client throws NetworkException. It posts the
     * dismiss and onFailure call to the UI thread.
     */
    @Override
    void onRequestFailed(NetworkException error) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TfaOptionDialog.super.onRequestFailed(error);
            }
        }, 0L);
    }

    /**
     * Runs the base request, which calls the API client synchronously for a String, off the main
     * thread. The SMS override below works the same way.
     */
    @Override
    void requestMailCode() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TfaOptionDialog.super.requestMailCode();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void requestSmsCode() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TfaOptionDialog.super.requestSmsCode();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Writes the keys injectFragmentArguments reads. Both sides must use the same key names.
     */
    public static class TfaOptionDialogBuilder extends FragmentBuilder<TfaOptionDialogBuilder, TfaOptionDialogBase> {

        public TfaOptionDialogBuilder withOptions(HashSet<TfaMethod> options) {
            args.putSerializable("options", options);
            return this;
        }

        public TfaOptionDialogBuilder withTotpToken(String token) {
            args.putString("totpToken", token);
            return this;
        }

        public TfaOptionDialogBuilder withUserId(Long userId) {
            args.putSerializable("userId", userId);
            return this;
        }

        /**
         * Returns the concrete subclass, typed as the base, with the collected bundle as its
         * arguments.
         */
        public TfaOptionDialogBase build() {
            TfaOptionDialog fragment = new TfaOptionDialog();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
