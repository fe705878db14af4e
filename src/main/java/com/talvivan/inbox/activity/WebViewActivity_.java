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

/**
 * Subclass of WebAuthActivity that reads the url, user and signing extras, binds the toolbar and
 * web view, and routes base calls through wrappers.
 */
public final class WebViewActivity_ extends WebAuthActivity
    implements o.a.a.d.a_2, o.a.a.d.b_2
{

  private final o.a.a.d.c_2 injector = new o.a.a.d.c_2();

  private void injectExtras(Bundle savedInstanceState) {
    o.a.a.d.c_2.b(this);
    readIntentExtras();
  }

  /**
   * Present keys overwrite their fields, and absent keys keep earlier values. The user extra fills
   * userId.
   */
  private void readIntentExtras() {
    Intent intent_ = getIntent();
    Bundle extras_ = intent_.getExtras();
    if (extras_!= null) {
      if (extras_.containsKey("url")) {
        url = extras_.getString("url");
      }
      if (extras_.containsKey("user")) {
        userId = extras_.getString("user");
      }
      if (extras_.containsKey("onlySigning")) {
        onlySigning = extras_.getBoolean("onlySigning");
      }
      // The stored value must be a Long. Any other Serializable throws ClassCastException here,
      // and a null value leaves entityId null.
      if (extras_.containsKey("entityId")) {
        entityId = ((Long) extras_.getSerializable("entityId"));
      }
    }
  }

  public static WebViewActivity_.WebViewActivityBuilder builder(Context context) {
    return new WebViewActivity_.WebViewActivityBuilder(context);
  }

  /**
   * The base call runs when the Runnable given to o.a.a.b_2.d with 0L is run, so the caller
   * returns first.
   */
  @Override
  public void showDialog(final String title, final String message) {
    o.a.a.b_2.d("", new Runnable() {


      @Override
      public void run() {
        WebViewActivity_.super.showDialog(title, message);
      }

    } , 0L);
  }

  @Override
  protected void showCustomMessage(final SnackbarHelper builder) {
    o.a.a.b_2.d("", new Runnable() {


      @Override
      public void run() {
        WebViewActivity_.super.showCustomMessage(builder);
      }

    } , 0L);
  }

  @Override
  public void showWarningToast(final String message) {
    o.a.a.b_2.d("", new Runnable() {


      @Override
      public void run() {
        WebViewActivity_.super.showWarningToast(message);
      }

    } , 0L);
  }

  @Override
  public void dismissDialog() {
    o.a.a.b_2.d("", new Runnable() {


      @Override
      public void run() {
        WebViewActivity_.super.dismissDialog();
      }

    } , 0L);
  }

  @Override
  public<T extends View> T g(int id) {
    return ((T) findViewById(id));
  }

  @Override
  public void dismissDialogIfVisible() {
    o.a.a.b_2.d("", new Runnable() {


      @Override
      public void run() {
        WebViewActivity_.super.dismissDialogIfVisible();
      }

    } , 0L);
  }

  @Override
  public void logout() {
    o.a.a.b_2.d("", new Runnable() {


      @Override
      public void run() {
        WebViewActivity_.super.logout();
      }

    } , 0L);
  }

  /**
   * initWebView runs only after both views are bound. Either is null if its id is missing from the
   * layout.
   */
  @Override
  public void l(o.a.a.d.a_2 finder) {
    toolbar = ((Toolbar) finder.g(R.id.toolbar));
    webView = ((WebView) finder.g(R.id.webview));
    initWebView();
  }

  /**
   * Extras are read before super.onCreate so the base class sees url and userId. The layout is set
   * after it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    o.a.a.d.c_2 previousNotifier = o.a.a.d.c_2.c(injector);
    injectExtras(savedInstanceState);
    super.onCreate(savedInstanceState);
    o.a.a.d.c_2.c(previousNotifier);
    setContentView(R.layout.activity_webview);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.a(this);
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    readIntentExtras();
  }

  /**
   * Runs as a task passed to o.a.a.a_2.e. Failures go to the default uncaught exception handler,
   * not to the caller.
   */
  @Override
  protected void registerPushes(final String token, final String userId) {
    o.a.a.a_2.e(new o.a.a.a_2.b_2("", 0L, "") {


      @Override
      public void g() {
        try {
          WebViewActivity_.super.registerPushes(token, userId);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }

    }
    );
  }

  @Override
  public void showErrorToast(final String error) {
    o.a.a.b_2.d("", new Runnable() {


      @Override
      public void run() {
        WebViewActivity_.super.showErrorToast(error);
      }

    } , 0L);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    injector.a(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    injector.a(this);
  }

  public static class WebViewActivityBuilder
      extends o.a.a.c.a_2<WebViewActivity_.WebViewActivityBuilder>
  {

    private Fragment fragment;

    public WebViewActivityBuilder(Context context) {
      super(context, WebViewActivity_.class);
    }

    @Override
    public o.a.a.c.e_2 h(int requestCode) {
      if (fragment!= null) {
        fragment.startActivityForResult(b, requestCode);
      } else {
        // The request code is used only when the context is an Activity. Any other context starts
        // the screen without one.
        if (a instanceof Activity) {
          ActivityCompat.startActivityForResult(((Activity) a), b, requestCode, c);
        } else {
          a.startActivity(b);
        }
      }
      return new o.a.a.c.e_2(a);
    }

    /**
     * Written with super.b, and read back through getSerializable with a Long cast, so the two
     * sides must agree on the type.
     */
    public WebViewActivity_.WebViewActivityBuilder setEntityId(Long entityId) {
      super.b("entityId", entityId);
      return this;
    }

    public WebViewActivity_.WebViewActivityBuilder setOnlySigning(boolean onlySigning) {
      super.d("onlySigning", onlySigning);
      return this;
    }

    public WebViewActivity_.WebViewActivityBuilder setUrl(String url) {
      super.c("url", url);
      return this;
    }

    public WebViewActivity_.WebViewActivityBuilder setUser(String userId) {
      super.c("user", userId);
      return this;
    }

  }

}
