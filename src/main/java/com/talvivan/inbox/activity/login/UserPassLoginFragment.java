package com.talvivan.inbox.activity.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.textfield.TextInputLayout;
import com.talvivan.inbox.signe.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserPassLoginFragment extends BaseUserPassLoginFragment implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    /**
     * Automatically generated builder for fragment.
     */
    public static UserPassLoginBuilder builder() {
        return new UserPassLoginBuilder();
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
        return this.rootView == null ? null : (T) this.rootView.findViewById(id);
    }

    /**
     * Runs the login in a background task.
     */
    @Override
    public void performLogin(final String username, final String password) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    UserPassLoginFragment.super.performLogin(username, password);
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
        this.usernameField = (EditText) finder.internalFindViewById(R.id.login_user_edit_text);
        this.passwordField = (EditText) finder.internalFindViewById(R.id.login_password_edit_text);
        this.rememberCheckBox = (AppCompatCheckBox) finder.internalFindViewById(R.id.login_remember_checkbox);
        this.usernameIcon = (ImageView) finder.internalFindViewById(R.id.username_icon);
        this.passwordIcon = (ImageView) finder.internalFindViewById(R.id.password_icon);
        this.loginButton = (Button) finder.internalFindViewById(R.id.login_login_button);
        this.usernameLayout = (TextInputLayout) finder.internalFindViewById(R.id.login_user_edit_text_layout);
        this.passwordLayout = (TextInputLayout) finder.internalFindViewById(R.id.login_password_edit_text_layout);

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

        restoreCredentials();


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
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_login_userpass, container, false);
        }
        return this.rootView;
    }

    /**
     * Cleans all references to views when the view hierarchy is detached.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        this.usernameField = null;
        this.passwordField = null;
        this.rememberCheckBox = null;
        this.usernameIcon = null;
        this.passwordIcon = null;
        this.loginButton = null;
        this.usernameLayout = null;
        this.passwordLayout = null;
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
    public static class UserPassLoginBuilder extends FragmentBuilder<UserPassLoginBuilder, BaseUserPassLoginFragment> {

        /**
         * Generates the fragment instance.
         */
        @Override
        public BaseUserPassLoginFragment build() {
            UserPassLoginFragment fragment = new UserPassLoginFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
