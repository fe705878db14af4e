/*
 * Wraps QrConfigActivity so its UI methods run on the main thread and its network-style work runs
 * on a background executor, each override just re-dispatching the call to the matching super
 * method. During onCreate a private notifier is swapped in as the current static notifier so this
 * activity registers as its view listener. Every setContentView overload then fires that notifier,
 * which calls onViewChanged to bind the toolbar and run initViews. The nested builder creates
 * intents that target this subclass.
 */
package com.talvivan.inbox.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.SnackbarHelper;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConfigReaderActivity_ extends QrConfigActivity implements HasViews, OnViewChangedListener {
  /**
   * Per-instance notifier that holds this activity as its listener; each setContentView overload
   * fires it, so onViewChanged runs again after every layout change.
   */
  private final OnViewChangedNotifier stateHelper = new OnViewChangedNotifier();

  // Registers this activity to be notified once its views are bound.
  private void restoreState(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  /**
   * Callers start this subclass through the returned builder, not QrConfigActivity directly, so
   * the thread routing in this class applies.
   */
  public static ConfigReaderIntentBuilder intentBuilder(Context context) {
    return new ConfigReaderIntentBuilder(context);
  }

  @Override
  protected void showInfoToast(final String message) {
    // The message is captured and the super call is handed to UiThreadExecutor, so background code
    // such as configureInstance can ask for a toast without touching views off the main thread;
    // the other show, dismiss and logout overrides use the same pattern.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ConfigReaderActivity_.super.showInfoToast(message);
      }
    }, 0L);
  }

  @Override
  public void showDialog(final String title, final String message) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ConfigReaderActivity_.super.showDialog(title, message);
      }
    }, 0L);
  }

  @Override
  protected void showCustomMessage(final SnackbarHelper snackbarHelper) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ConfigReaderActivity_.super.showCustomMessage(snackbarHelper);
      }
    }, 0L);
  }

  @Override
  public void showWarningToast(final String message) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ConfigReaderActivity_.super.showWarningToast(message);
      }
    }, 0L);
  }

  @Override
  protected void configureInstance(final String serverUrl, final String filterUrl) {
    // The super call runs on BackgroundExecutor with no delay, so this method returns at once and
    // gives no result or error to its caller.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          ConfigReaderActivity_.super.configureInstance(serverUrl, filterUrl);
        } catch (Throwable exception) {
          // A failure inside the task is passed to the default uncaught-exception handler instead
          // of being swallowed by the executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }
    });
  }

  @Override
  protected void showHistoryDialog() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ConfigReaderActivity_.super.showHistoryDialog();
      }
    }, 0L);
  }

  @Override
  public void dismissDialog() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ConfigReaderActivity_.super.dismissDialog();
      }
    }, 0L);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Plain lookup in the current content view; it yields null when the id is not in the layout
    // that is set.
    return findViewById(id);
  }

  @Override
  public void dismissDialogIfVisible() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ConfigReaderActivity_.super.dismissDialogIfVisible();
      }
    }, 0L);
  }

  @Override
  public void logout() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ConfigReaderActivity_.super.logout();
      }
    }, 0L);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    // The cast fails if R.id.toolbar is not a Toolbar; the field is assigned before initViews so
    // that method can rely on it.
    toolbar = (Toolbar) finder.internalFindViewById(R.id.toolbar);
    initViews();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping stateHelper in first makes the static registration in restoreState attach this
    // activity to stateHelper rather than to another notifier.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(stateHelper);
    restoreState(savedInstanceState);
    super.onCreate(savedInstanceState);
    // The previous notifier is restored after super.onCreate, so registration is scoped to this
    // activity's creation only.
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // This call fires stateHelper, so onViewChanged and initViews run after super.onCreate has
    // finished.
    setContentView(R.layout.activity_qr_camera);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Notifying after super.setContentView ensures the new layout is attached before onViewChanged
    // looks up views.
    stateHelper.notifyViewChanged(this);
  }

  @Override
  protected void registerPushes(final String userId, final String token) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          ConfigReaderActivity_.super.registerPushes(userId, token);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }
    });
  }

  @Override
  public void showErrorToast(final String message) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ConfigReaderActivity_.super.showErrorToast(message);
      }
    }, 0L);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    stateHelper.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    stateHelper.notifyViewChanged(this);
  }

  public static class ConfigReaderIntentBuilder extends ActivityIntentBuilder<ConfigReaderIntentBuilder> {
    private Fragment fragment;

    public ConfigReaderIntentBuilder(Context context) {
      super(context, ConfigReaderActivity_.class);
    }

    // Starts from the fragment if set, otherwise from the context.
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // A fragment takes priority; with an Activity context the request code and options are
      // passed through, so the caller gets onActivityResult.
      if (fragment != null) {
        fragment.startActivityForResult(intent, requestCode);
      } else if (context instanceof Activity) {
        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
      } else {
        // A non-Activity context cannot receive a result, so the request code is dropped and a
        // plain start is made.
        context.startActivity(intent, lastOptions);
      }
      return new PostActivityStarter(context);
    }
  }
}
