package com.talvivan.inbox.activity.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.talvivan.inbox.signe.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FortressLoginFragment extends BaseFortressLoginFragment implements HasViews, OnViewChangedListener {

    private View fortressView;

    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    /**
     * Automatically generated builder for fragment.
     */
    public static FortressLoginBuilder builder() {
        return new FortressLoginBuilder();
    }

    /**
     * Registers this fragment for view change notifications.
     */
    private void inject(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Finds a view which id is 'id' in current view tree.
     *
     * @param id Identifier of viewto find.
     * @return View with given id.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final <T extends View> T internalFindViewById(int id) {
        return this.fortressView == null ? null : (T) this.fortressView.findViewById(id);
    }

    /**
     * Runs the login in a background task.
     */
    @Override
    protected void performLogin(final String username) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    FortressLoginFragment.super.performLogin(username);
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                            exception);
                }
            }
        });
    }

    /**
     * Called when view hierarchy is generated. Needs to inject data.
     *
     * @param finder Class used to find views.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        this.fortressBox = finder.internalFindViewById(R.id.login_fortress_box);
        this.fortressHelp = (TextView) finder.internalFindViewById(R.id.login_fortress_help);
        this.usernameField = (EditText) finder.internalFindViewById(R.id.login_user_edit_text);
        this.rememberCheckBox = (AppCompatCheckBox) finder.internalFindViewById(R.id.login_remember_checkbox);
        this.loginButton = (Button) finder.internalFindViewById(R.id.login_login_button);
        this.fortressImage = (ImageView) finder.internalFindViewById(R.id.login_fortress_image);
        if (rememberCheckBox != null) {
            rememberCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveRememberMe();
                }
            });
        }

        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitLogin();
                }
            });
        }

        refreshLoginMode();

    }

    /**
     * Called when fragment is created. Registers through the fragment's
     * own view change notifier.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.injectionHelper);
        inject(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    /**
     * Called when view hierarchy is generated. Needs to use the
     * content view with provided layout id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.fortressView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.fortressView == null) {
            this.fortressView = inflater.inflate(R.layout.fragment_login_fortress, container, false);
        }
        return this.fortressView;
    }

    /**
     * Cleans all references to views when the view hierarchy is detached.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.fortressView = null;
        this.fortressBox = null;
        this.fortressHelp = null;
        this.usernameField = null;
        this.rememberCheckBox = null;
        this.loginButton = null;
        this.fortressImage = null;
    }

    /**
     * Called after view hierarchy is generated. Notifies the view change
     * listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.injectionHelper.notifyViewChanged(this);
    }

    /**
     * Automatically generated builder.
     */
    public static class FortressLoginBuilder extends FragmentBuilder<FortressLoginBuilder, BaseFortressLoginFragment> {

        /**
         * Generates the fragment instance.
         */
        @Override
        public BaseFortressLoginFragment build() {
            FortressLoginFragment fragment = new FortressLoginFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
