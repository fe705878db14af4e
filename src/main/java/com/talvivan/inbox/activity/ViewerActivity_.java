/*
 * Extends DocumentViewerActivity: it reads the document path, display name and mime type from the
 * intent, binds the toolbar, and starts the viewer once the layout is set. onCreate reads the
 * extras before super.onCreate. setContentView(R.layout.activity_viewer) then fires onViewChanged,
 * which assigns toolbar and calls setupViewer. The dialog, toast, message and logout overrides
 * post their base call to the main thread through UiThreadExecutor, and registerPushes runs on
 * BackgroundExecutor. ViewerActivityBuilder writes the same three extras and starts the activity.
 */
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

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ViewerActivity_ extends DocumentViewerActivity
    implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{

  /**
   * Fired by each setContentView overload, which is what drives onViewChanged.
   */
  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

  private void injectExtras(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    readIntentExtras();
  }

  private void readIntentExtras() {
    Intent intent_ = getIntent();
    Bundle extras_ = intent_.getExtras();
    if (extras_!= null) {
      // Only keys present in the bundle overwrite fields. The "documentName" key fills title, so
      // the builder's setDocumentName sets what the viewer shows as its title.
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
   * The base call runs only when the Runnable passed to UiThreadExecutor.runTask with 0L is run, not before
   * this method returns.
   */
  @Override
  public void showDialog(final String title, final String message) {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        ViewerActivity_.super.showDialog(title, message);
      }

    } , 0L);
  }

  @Override
  protected void showCustomMessage(final SnackbarHelper snackbarHelper) {
    // Like the other posted overrides, this returns before the base call runs, so callers must not
    // expect the message to be visible yet.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        ViewerActivity_.super.showCustomMessage(snackbarHelper);
      }

    } , 0L);
  }

  @Override
  public void showWarningToast(final String message) {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        ViewerActivity_.super.showWarningToast(message);
      }

    } , 0L);
  }

  @Override
  public void dismissDialog() {
    // Posted, so a dialog shown by a posted showDialog is dismissed in queue order, not in call
    // order from other threads.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        ViewerActivity_.super.dismissDialog();
      }

    } , 0L);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // The unchecked cast leaves type checking to the caller's assignment.
    return ((T) findViewById(id));
  }

  @Override
  public void dismissDialogIfVisible() {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        ViewerActivity_.super.dismissDialogIfVisible();
      }

    } , 0L);
  }

  @Override
  public void logout() {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        ViewerActivity_.super.logout();
      }

    } , 0L);
  }

  @Override
  public void onViewChanged(org.androidannotations.api.view.HasViews finder) {
    // toolbar is assigned before setupViewer, so the setup can use it. Another setContentView call
    // would bind it and run the setup again.
    toolbar = ((Toolbar) finder.internalFindViewById(R.id.toolbar));
    setupViewer();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The injector is current only around reading the extras and super.onCreate; the previous
    // notifier is restored afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injector);
    injectExtras(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Setting the layout here fires the notifier, so the view binding happens inside onCreate.
    setContentView(R.layout.activity_viewer);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // A replacement intent re-reads its extras into documentPath, title and mimeType when present.
    readIntentExtras();
  }

  @Override
  protected void registerPushes(final String userId, final String token) {
    org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          ViewerActivity_.super.registerPushes(userId, token);
        } catch (Throwable exception) {
          // Background failures go to the default uncaught exception handler, not back to the
          // caller.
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
        ViewerActivity_.super.showErrorToast(message);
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

  public static class ViewerActivityBuilder
      extends org.androidannotations.api.builder.ActivityIntentBuilder<ViewerActivity_.ViewerActivityBuilder>
  {

    private Fragment fragment;

    public ViewerActivityBuilder(Context context) {
      super(context, ViewerActivity_.class);
    }

    @Override
    public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
      // Launch order: a set fragment first, then an Activity context with lastOptions, and
      // otherwise a plain start without a result.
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
     * Stored under "documentName", which readIntentExtras copies into title.
     */
    public ViewerActivity_.ViewerActivityBuilder setDocumentName(String documentName) {
      super.extra("documentName", documentName);
      return this;
    }

    public ViewerActivity_.ViewerActivityBuilder setDocumentPath(String documentPath) {
      super.extra("documentPath", documentPath);
      return this;
    }

    public ViewerActivity_.ViewerActivityBuilder setMimeType(String mimeType) {
      super.extra("mimeType", mimeType);
      return this;
    }

  }

}
