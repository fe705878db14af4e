package com.talvivan.inbox.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.SnackbarHelper;

import o.a.a.d.c_2;

/**
 * Subclass of DocumentViewerActivity that reads the document extras, binds the toolbar and routes
 * dialog and toast calls through wrappers.
 */
public final class ViewerActivity_ extends DocumentViewerActivity
    implements o.a.a.d.a_2, o.a.a.d.b_2
{

  private final c_2 injector = new c_2();

  private void injectExtras(Bundle savedInstanceState) {
    c_2.b(this);
    readIntentExtras();
  }

  /**
   * Present keys overwrite their fields. Absent keys and null extras leave the fields unchanged.
   * The documentName extra fills title.
   */
  private void readIntentExtras() {
    Intent intent_ = getIntent();
    Bundle extras_ = intent_.getExtras();
    if (extras_!= null) {
      if (extras_.containsKey("documentPath")) {
        documentPath = extras_.getString("documentPath");
      }
      if (extras_.containsKey("documentName")) {
        title = extras_.getString("documentName");
      }
      if (extras_.containsKey("mimeType")) {
        mimeType = extras_.getString("mimeType");
      }
    }
  }

  public static ViewerActivity_.ViewerActivityBuilder builder(Context context) {
    return new ViewerActivity_.ViewerActivityBuilder(context);
  }

  /**
   * The base call runs only when the Runnable passed to o.a.a.b_2.d with 0L is run, not before
   * this method returns.
   */
  @Override
  public void showDialog(final String title, final String message) {
    o.a.a.b_2.d("", new Runnable() {


      @Override
      public void run() {
        ViewerActivity_.super.showDialog(title, message);
      }

    } , 0L);
  }

  @Override
  protected void showCustomMessage(final SnackbarHelper builder) {
    o.a.a.b_2.d("", new Runnable() {


      @Override
      public void run() {
        ViewerActivity_.super.showCustomMessage(builder);
      }

    } , 0L);
  }

  @Override
  public void showWarningToast(final String message) {
    o.a.a.b_2.d("", new Runnable() {


      @Override
      public void run() {
        ViewerActivity_.super.showWarningToast(message);
      }

    } , 0L);
  }

  @Override
  public void dismissDialog() {
    o.a.a.b_2.d("", new Runnable() {


      @Override
      public void run() {
        ViewerActivity_.super.dismissDialog();
      }

    } , 0L);
  }

  /**
   * Unchecked cast. A wrong view type fails at the caller's assignment.
   */
  @Override
  public<T extends View> T g(int id) {
    return ((T) findViewById(id));
  }

  @Override
  public void dismissDialogIfVisible() {
    o.a.a.b_2.d("", new Runnable() {


      @Override
      public void run() {
        ViewerActivity_.super.dismissDialogIfVisible();
      }

    } , 0L);
  }

  @Override
  public void logout() {
    o.a.a.b_2.d("", new Runnable() {


      @Override
      public void run() {
        ViewerActivity_.super.logout();
      }

    } , 0L);
  }

  /**
   * setupViewer runs after toolbar is bound, so it can use it. The toolbar is null if the layout
   * lacks R.id.toolbar.
   */
  @Override
  public void l(o.a.a.d.a_2 finder) {
    toolbar = ((Toolbar) finder.g(R.id.toolbar));
    setupViewer();
  }

  /**
   * Extras are read before super.onCreate so the base class sees them. The layout is set
   * afterwards, which triggers view binding.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    c_2 previousNotifier = c_2.c(injector);
    injectExtras(savedInstanceState);
    super.onCreate(savedInstanceState);
    c_2.c(previousNotifier);
    setContentView(R.layout.activity_viewer);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.a(this);
  }

  /**
   * Keeps the fields in step with a replacing intent.
   */
  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    readIntentExtras();
  }

  @Override
  protected void registerPushes(final String token, final String userId) {
    o.a.a.a_2.e(new o.a.a.a_2.b_2("", 0L, "") {


      @Override
      public void g() {
        try {
          ViewerActivity_.super.registerPushes(token, userId);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }

    }
    );
  }

  @Override
  public void showErrorToast(final String message) {
    o.a.a.b_2.d("", new Runnable() {


      @Override
      public void run() {
        ViewerActivity_.super.showErrorToast(message);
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

  public static class ViewerActivityBuilder
      extends o.a.a.c.a_2<ViewerActivity_.ViewerActivityBuilder>
  {

    private Fragment fragment;

    public ViewerActivityBuilder(Context context) {
      super(context, ViewerActivity_.class);
    }

    @Override
    public o.a.a.c.e_2 h(int requestCode) {
      if (fragment!= null) {
        fragment.startActivityForResult(b, requestCode);
      } else {
        // Only an Activity context passes the request code. Otherwise no result is delivered.
        if (a instanceof Activity) {
          ActivityCompat.startActivityForResult(((Activity) a), b, requestCode, c);
        } else {
          a.startActivity(b);
        }
      }
      return new o.a.a.c.e_2(a);
    }

    public ViewerActivity_.ViewerActivityBuilder setDocumentName(String documentName) {
      super.c("documentName", documentName);
      return this;
    }

    public ViewerActivity_.ViewerActivityBuilder setDocumentPath(String documentPath) {
      super.c("documentPath", documentPath);
      return this;
    }

    public ViewerActivity_.ViewerActivityBuilder setMimeType(String mimeType) {
      super.c("mimeType", mimeType);
      return this;
    }

  }

}
