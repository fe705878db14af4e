/*
 * Wraps LoginActivity so each UI-facing method is re-dispatched to the main thread through
 * UiThreadExecutor and each login, push, analytics or instance-loading method runs on
 * BackgroundExecutor, with failures forwarded to the default uncaught-exception handler. During
 * onCreate a private notifier is made current so this activity registers as its view listener, and
 * checkDeviceSecurity runs before the base onCreate. setContentView then fires the notifier, and
 * onViewChanged binds the toolbar, logo, tab buttons and footer labels, wires the three tab click
 * handlers and calls initialize. onActivityResult sends two request codes to the login or QR
 * handlers, and the nested builder creates intents targeting this subclass.
 */
package com.talvivan.inbox.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.talvivan.inbox.model.ApplicationInstance;
import com.talvivan.inbox.model.Settings;
import com.talvivan.inbox.model.UrlResponse;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.SnackbarHelper;
import com.talvivan.lib.util.exceptions.GenericException;

import app.signing.model.certificate.CertificateInfo;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginActivity_ extends LoginActivity implements HasViews, OnViewChangedListener {
  /**
   * Notifier that owns this activity's view callback; every setContentView overload fires it, so
   * views are rebound after each layout change.
   */
  private final OnViewChangedNotifier stateHelper = new OnViewChangedNotifier();

  // Registers this activity for view callbacks before the views exist.
  private void restoreState(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // checkDeviceSecurity runs here, before super.onCreate and before any view is bound, so it
    // must not rely on the fields set in onViewChanged.
    checkDeviceSecurity();
  }

  /**
   * Returns a builder aimed at this subclass so launches get the thread routing defined here.
   */
  public static LoginIntentBuilder intentBuilder(Context context) {
    return new LoginIntentBuilder(context);
  }

  @Override
  protected void configureAnalytics() {
    // Runs the base analytics setup off the main thread with no delay; the call returns before the
    // work is done.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          LoginActivity_.super.configureAnalytics();
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }
    });
  }

  @Override
  public void showDialog(final String title, final String message) {
    // Captures the arguments and hands the super call to the main thread, so background tasks such
    // as performLogin can show dialogs; the other show, tint, update, dismiss and logout overrides
    // follow the same pattern.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.showDialog(title, message);
      }
    }, 0L);
  }

  @Override
  protected void showUpdateDialog(final Settings settings, final boolean block) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.showUpdateDialog(settings, block);
      }
    }, 0L);
  }

  @Override
  protected void showSetupDialog() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.showSetupDialog();
      }
    }, 0L);
  }

  @Override
  protected void showCustomMessage(final SnackbarHelper snackbarHelper) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.showCustomMessage(snackbarHelper);
      }
    }, 0L);
  }

  @Override
  protected void showStoragePermissionRationale() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.showStoragePermissionRationale();
      }
    }, 0L);
  }

  @Override
  protected void showStoragePermissionDenied() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.showStoragePermissionDenied();
      }
    }, 0L);
  }

  @Override
  protected void showSuccessToast(final String message) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.showSuccessToast(message);
      }
    }, 0L);
  }

  @Override
  public void showWarningToast(final String message) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.showWarningToast(message);
      }
    }, 0L);
  }

  @Override
  void updateTabVisibility(final Settings settings) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.updateTabVisibility(settings);
      }
    }, 0L);
  }

  @Override
  protected void updateVersionInfo() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.updateVersionInfo();
      }
    }, 0L);
  }

  @Override
  protected void tintButton(final Button button, final int color) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.tintButton(button, color);
      }
    }, 0L);
  }

  @Override
  public void signWithTag(final Tag tag, final String can) {
    // The tag and CAN are captured and used on a background thread, so NFC signing never blocks
    // the main thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          LoginActivity_.super.signWithTag(tag, can);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }
    });
  }

  @Override
  public void showCertificates(final List<CertificateInfo> certificates, final NfcSignActivity.SignMode mode) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.showCertificates(certificates, mode);
      }
    }, 0L);
  }

  /**
   * Reloads the fragment for the tab saved in AppPreferences for this activity, on the main
   * thread.
   */
  protected void refreshViews() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // Calls super.replaceFragment directly so the already-posted task does not pass through
        // this class's replaceFragment override and post a second time.
        LoginActivity_.super.replaceFragment(com.talvivan.inbox.utils.AppPreferences.getInstance().getSavedTab(LoginActivity_.this));
      }
    }, 0L);
  }

  @Override
  public void dismissDialog() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.dismissDialog();
      }
    }, 0L);
  }

  @Override
  protected void replaceFragment(final int tabNumber) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.replaceFragment(tabNumber);
      }
    }, 0L);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  @Override
  public void dismissDialogIfVisible() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.dismissDialogIfVisible();
      }
    }, 0L);
  }

  @Override
  public void logout() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.logout();
      }
    }, 0L);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    // Each lookup runs against the current layout; a missing id leaves its field null, and a view
    // of the wrong type makes the cast throw.
    toolbar = (Toolbar) finder.internalFindViewById(R.id.toolbar);
    logoImage = (ImageView) finder.internalFindViewById(R.id.login_logo);
    tabLayout = (LinearLayout) finder.internalFindViewById(R.id.login_tabs_layout);
    certificateTab = (Button) finder.internalFindViewById(R.id.login_tab_certificate);
    loginTab = (Button) finder.internalFindViewById(R.id.login_tab_userpass);
    secondTab = (Button) finder.internalFindViewById(R.id.login_tab_fortress);
    footerText = (TextView) finder.internalFindViewById(R.id.textUrl);
    versionLabel = (TextView) finder.internalFindViewById(R.id.textVersion);
    // Click handlers are wired only for tabs that exist in the layout, so a layout without one of
    // the three buttons still binds without a NullPointerException.
    if (loginTab != null) {
      loginTab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          LoginActivity_.this.loginTab();
        }
      });
    }
    if (certificateTab != null) {
      certificateTab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          LoginActivity_.this.certificateTab();
        }
      });
    }
    if (secondTab != null) {
      secondTab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          LoginActivity_.this.secondTab();
        }
      });
    }
    // initialize runs last, after all fields and click handlers are in place.
    initialize();
  }

  @Override
  public void loginWithCertificate(final CertificateInfo certificateInfo) {
    // The login is posted with a 200 ms delay, so the base method runs at least 200 ms after this
    // call returns.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.loginWithCertificate(certificateInfo);
      }
    }, 200L);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The base handling runs first for every request code; the switch then adds handling for two
    // codes and ignores all others.
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // Request code 10 routes the returned intent, which may be null, to handleLoginResult.
      case 10: {
        handleLoginResult(data);
        break;
      }
      // Request code 8954 routes the returned intent to handleQrIntent.
      case 8954: {
        handleQrIntent(data);
        break;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping stateHelper in first makes the static registration in restoreState attach this
    // activity to it.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(stateHelper);
    restoreState(savedInstanceState);
    super.onCreate(savedInstanceState);
    // The previous notifier is restored right after super.onCreate, so only this activity's
    // creation uses stateHelper as the current notifier.
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Setting the login layout fires stateHelper, so onViewChanged binds views and calls
    // initialize after the base onCreate.
    setContentView(R.layout.activity_login);
  }

  @Override
  void loadInstanceFromIntent() {
    // Loading the instance runs in the background with no delay, so the result is not ready when
    // this method returns.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          LoginActivity_.super.loadInstanceFromIntent();
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }
    });
  }

  @Override
  void refreshInstance(final ApplicationInstance instance) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          LoginActivity_.super.refreshInstance(instance);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }
    });
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Notifying after super.setContentView ensures the new views exist before onViewChanged looks
    // them up.
    stateHelper.notifyViewChanged(this);
  }

  @Override
  public void registerFirebaseToken(final String userId) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          LoginActivity_.super.registerFirebaseToken(userId);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }
    });
  }

  @Override
  public void unregisterPushes() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          LoginActivity_.super.unregisterPushes();
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }
    });
  }

  @Override
  public void performLogin(final CertificateInfo certificateInfo, final String pin) {
    // The certificate and PIN are captured by the task and used by the base login on a background
    // thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          LoginActivity_.super.performLogin(certificateInfo, pin);
        } catch (Throwable exception) {
          // Errors from the base login go to the default uncaught-exception handler, not to the
          // caller, which has already returned.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }
    });
  }

  @Override
  protected void registerPushes(final String userId, final String token) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          LoginActivity_.super.registerPushes(userId, token);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }
    });
  }

  @Override
  public void showGenericError(final GenericException e) {
    // The exception is shown on the main thread, so background tasks can report failures through
    // this method.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.showGenericError(e);
      }
    }, 0L);
  }

  @Override
  public void showErrorToast(final String message) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.showErrorToast(message);
      }
    }, 0L);
  }

  @Override
  public void loginWithCredentials(final String user, final String token) {
    // Credential login runs in the background; its outcome reaches the UI only through the
    // main-thread overrides it calls.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          LoginActivity_.super.loginWithCredentials(user, token);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }
    });
  }

  @Override
  public void openWebView(final String userId, final UrlResponse urlResponse) {
    // Opening the web view is posted to the main thread, so it can be called from a background
    // login task.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginActivity_.super.openWebView(userId, urlResponse);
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

  public static class LoginIntentBuilder extends ActivityIntentBuilder<LoginIntentBuilder> {
    private Fragment fragment;

    public LoginIntentBuilder(Context context) {
      super(context, LoginActivity_.class);
    }

    // Starts from the fragment if set, otherwise from the context.
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // A fragment takes priority; an Activity context receives the request code and options and
      // gets a result back.
      if (fragment != null) {
        fragment.startActivityForResult(intent, requestCode);
      } else if (context instanceof Activity) {
        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
      } else {
        // A non-Activity context has no result path, so the request code is dropped and neither it
        // nor the options are passed.
        context.startActivity(intent);
      }
      return new PostActivityStarter(context);
    }
  }
}
