/*
 * Wraps TalviVanActivity so its dialog, toast, snackbar and logout helpers can be called from
 * worker threads, and so the blocking push registration runs off the caller's thread. Each
 * override captures its arguments as finals and hands them to an executor, which later calls the
 * superclass version. onCreate and the setContentView overloads drive an OnViewChangedNotifier, so
 * HasViews listeners learn when the content view is in place.
 */
package com.talvivan.inbox;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.talvivan.inbox.utils.SnackbarHelper;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of TalviVanActivity that sends dialog, toast, snackbar and logout calls to the main
 * thread and sends registerPushes to a background thread, so callers can invoke them from any
 * thread.
 */
public final class BaseActivity_
    extends TalviVanActivity
    implements HasViews
{

    /**
     * Per-activity notifier that collects the listeners registered while onCreate runs and fires
     * them after each setContentView.
     */
    private final OnViewChangedNotifier delegate = new OnViewChangedNotifier();

    @Override
    public void showDialog(final String title, final String message) {
        // The call is handed to UiThreadExecutor with an empty id and zero delay, so the
        // superclass method runs on the main thread and may run after this call returns. Each UI
        // override below follows the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BaseActivity_ . super .showDialog(title, message);
            }

        }, ((long) 0));
    }

    @Override
    protected void showCustomMessage(final SnackbarHelper snackbarHelper) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BaseActivity_ . super .showCustomMessage(snackbarHelper);
            }

        }, ((long) 0));
    }

    @Override
    public void showWarningToast(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BaseActivity_ . super .showWarningToast(message);
            }

        }, ((long) 0));
    }

    @Override
    public void dismissDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BaseActivity_ . super .dismissDialog();
            }

        }, ((long) 0));
    }

    @Override
    @SuppressWarnings("unchecked")
	public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: if T is wrong at the call site, the ClassCastException is thrown where
        // the result is used, not here.
        return ((T) findViewById(id));
    }

    @Override
    public void dismissDialogIfVisible() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BaseActivity_ . super .dismissDialogIfVisible();
            }

        }, ((long) 0));
    }

    @Override
    public void logout() {
        // Because logout is also deferred, the session clearing, the login launch and finish() may
        // all happen after this call returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BaseActivity_ . super .logout();
            }

        }, ((long) 0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier becomes the current one, so anything registered during
        // initBindings and super.onCreate attaches to this activity. The previous notifier is
        // restored afterwards, so code after onCreate sees the notifier that was active before.
        OnViewChangedNotifier previousDelegate = OnViewChangedNotifier.replaceNotifier(delegate);
        initBindings(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousDelegate);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Listeners fire only after the layout is attached, so view lookups made in them find the
        // inflated views.
        delegate.notifyViewChanged(this);
    }

    @Override
    protected void registerPushes(final String userId, final String token) {
        // The superclass makes a synchronous network call, so it runs here as a BackgroundExecutor
        // task with an empty id and serial and no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", ((long) 0), "") {


            @Override
            public void execute() {
                try {
                    BaseActivity_ . super .registerPushes(userId, token);
                } catch (Throwable e) {
                    // Any Throwable is passed to the default uncaught-exception handler, so a
                    // failure in the background task still reaches the process-wide handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void showErrorToast(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BaseActivity_ . super .showErrorToast(message);
            }

        }, ((long) 0));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        delegate.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        delegate.notifyViewChanged(this);
    }

    private void initBindings(Bundle savedInstanceState) {
    }

}
