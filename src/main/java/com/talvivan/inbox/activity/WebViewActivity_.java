/*
 * Extends WebAuthActivity to open a url in a WebView with the user id, the onlySigning flag and an
 * optional entity id taken from the intent. onCreate reads those extras before super.onCreate,
 * then setContentView(R.layout.activity_webview) fires onViewChanged, which binds the toolbar and
 * the web view and calls initWebView. The dialog, toast, message and logout overrides post their
 * base call to the main thread through UiThreadExecutor. registerPushes runs on
 * BackgroundExecutor. WebViewActivityBuilder writes the four extras under the keys that
 * readIntentExtras reads and starts the activity.
 */
package com.talvivan.inbox.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.SnackbarHelper;

public final class WebViewActivity_ extends WebAuthActivity
    implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{

  /**
   * Each setContentView overload fires this notifier, so binding follows any layout change.
   */
  private final org.androidannotations.api.view.OnViewChangedNotifier injector = new org.androidannotations.api.view.OnViewChangedNotifier();

  private void injectExtras(Bundle savedInstanceState) {
    org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
    readIntentExtras();
  }

  private void readIntentExtras() {
    Intent intent_ = getIntent();
    Bundle extras_ = intent_.getExtras();
    // Absent keys leave fields unchanged. Note that the "user" key fills userId.
    if (extras_!= null) {
      if (extras_.containsKey("url")) {
        url = extras_.getString("url");
      }
      if (extras_.containsKey("user")) {
        userId = extras_.getString("user");
      }
      if (extras_.containsKey("onlySigning")) {
        // getBoolean is reached only when the key exists, so a missing "onlySigning" keeps the
        // base value instead of resetting it to false.
        onlySigning = extras_.getBoolean("onlySigning");
      }
      if (extras_.containsKey("entityId")) {
        // entityId travels as a Serializable Long, so a null put by setEntityId arrives as null. A
        // value of another type under this key fails the cast.
        entityId = ((Long) extras_.getSerializable("entityId"));
      }
    }
  }

  public static WebViewActivity_.WebViewActivityBuilder builder(Context context) {
    return new WebViewActivity_.WebViewActivityBuilder(context);
  }

  /**
   * The base call runs when the Runnable given to UiThreadExecutor.runTask with 0L is run, so the caller
   * returns first.
   */
  @Override
  public void showDialog(final String title, final String message) {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        WebViewActivity_.super.showDialog(title, message);
      }

    } , 0L);
  }

  @Override
  protected void showCustomMessage(final SnackbarHelper snackbarHelper) {
    // Posted to the main thread; the caller returns before the message appears.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        WebViewActivity_.super.showCustomMessage(snackbarHelper);
      }

    } , 0L);
  }

  @Override
  public void showWarningToast(final String message) {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        WebViewActivity_.super.showWarningToast(message);
      }

    } , 0L);
  }

  @Override
  public void dismissDialog() {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        WebViewActivity_.super.dismissDialog();
      }

    } , 0L);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // The unchecked cast leaves type checking to the assignment at the call site.
    return ((T) findViewById(id));
  }

  @Override
  public void dismissDialogIfVisible() {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        WebViewActivity_.super.dismissDialogIfVisible();
      }

    } , 0L);
  }

  @Override
  public void logout() {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        WebViewActivity_.super.logout();
      }

    } , 0L);
  }

  @Override
  public void onViewChanged(org.androidannotations.api.view.HasViews finder) {
    // Both views are assigned before initWebView, so it can use either. A view missing from the
    // layout is assigned as null.
    toolbar = ((Toolbar) finder.internalFindViewById(R.id.toolbar));
    webView = ((WebView) finder.internalFindViewById(R.id.webview));
    initWebView();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Only injectExtras and super.onCreate run with the injector as the current notifier; the
    // previous notifier comes back after them.
    org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(injector);
    injectExtras(savedInstanceState);
    super.onCreate(savedInstanceState);
    org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // This call fires the notifier, so onViewChanged and initWebView run before onCreate returns.
    setContentView(R.layout.activity_webview);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // The extras of a new intent replace url, userId, onlySigning and entityId only where their
    // keys are present.
    readIntentExtras();
  }

  /**
   * Runs as a task passed to BackgroundExecutor.execute. Failures go to the default uncaught exception handler,
   * not to the caller.
   */
  @Override
  protected void registerPushes(final String userId, final String token) {
    org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          WebViewActivity_.super.registerPushes(userId, token);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }

    }
    );
  }

  @Override
  public void showErrorToast(final String message) {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        WebViewActivity_.super.showErrorToast(message);
      }

    } , 0L);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    injector.notifyViewChanged(this);
  }

  public static class WebViewActivityBuilder
      extends org.androidannotations.api.builder.ActivityIntentBuilder<WebViewActivity_.WebViewActivityBuilder>
  {

    private Fragment fragment;

    public WebViewActivityBuilder(Context context) {
      super(context, WebViewActivity_.class);
    }

    @Override
    public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
      // A set fragment receives the result. Otherwise an Activity context starts for result with
      // lastOptions, and any other context starts the activity without one.
      if (fragment!= null) {
        fragment.startActivityForResult(intent, requestCode);
      } else {
        if (context instanceof Activity) {
          ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
        } else {
          context.startActivity(intent);
        }
      }
      return new org.androidannotations.api.builder.PostActivityStarter(context);
    }

    /**
     * Stored as a Serializable Long to match the getSerializable read; null is accepted.
     */
    public WebViewActivity_.WebViewActivityBuilder setEntityId(Long entityId) {
      super.extra("entityId", entityId);
      return this;
    }

    /**
     * Stored as a boolean, read with getBoolean into onlySigning.
     */
    public WebViewActivity_.WebViewActivityBuilder setOnlySigning(boolean onlySigning) {
      super.extra("onlySigning", onlySigning);
      return this;
    }

    public WebViewActivity_.WebViewActivityBuilder setUrl(String url) {
      super.extra("url", url);
      return this;
    }

    /**
     * Written under "user", which readIntentExtras copies into userId.
     */
    public WebViewActivity_.WebViewActivityBuilder setUser(String userId) {
      super.extra("user", userId);
      return this;
    }

  }

}
