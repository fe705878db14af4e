package com.talvivan.inbox.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvivan.inbox.adapter.ListItem;
import com.talvivan.inbox.firebase.model.PushMessage;
import com.talvivan.inbox.model.Certificate2;
import com.talvivan.inbox.model.OperationCode;
import com.talvivan.inbox.model.ActionReason;
import com.talvivan.inbox.model.Notification;
import com.talvivan.inbox.model.UrlResponse;
import com.talvivan.inbox.model.enums.SignatureMethod;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.menu.LegacyEvent;
import com.talvivan.inbox.utils.NoPaddingCardView;
import com.talvivan.inbox.utils.SnackbarHelper;
import com.talvivan.lib.util.exceptions.GenericException;

import app.signing.model.certificate.b_2;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Subclass of MainActivity that binds views, reads intent extras and moves each overridden
 * callback onto the UI thread or a background thread before calling the MainActivity version.
 * Methods using UiThreadExecutor always post, so the parent body runs later even when the caller
 * is already on the UI thread. Methods using BackgroundExecutor run the parent body off the UI
 * thread.
 */
public final class MainActivity_ extends MainActivity implements HasViews, OnViewChangedListener {
  /**
   * Holds only this activity's view listener; it is notified from each setContentView override.
   */
  private final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

  private void setUpFromBundle(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    readIntentExtras();
  }

  /**
   * Each field is written only when its key is present, so an intent without a key leaves the
   * earlier value in place. Keys must match the ones IntentBuilder writes.
   */
  private void readIntentExtras() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey("pushNotification")) {
        // The cast fails if another type was stored under this key.
        pendingNotification = (PushMessage) extras_.getSerializable("pushNotification");
      }
      if (extras_.containsKey("folderIndex")) {
        // A folder index stored as any type other than Integer throws ClassCastException here.
        savedPosition = (Integer) extras_.getSerializable("folderIndex");
      }
      if (extras_.containsKey("successSigning")) {
        // getBoolean is only reached when the key exists, so its false default never overwrites
        // the field by itself.
        signedOk = extras_.getBoolean("successSigning");
      }
      if (extras_.containsKey("successRejecting")) {
        rejectedOk = extras_.getBoolean("successRejecting");
      }
      if (extras_.containsKey("successApproving")) {
        approvedOk = extras_.getBoolean("successApproving");
      }
    }
  }

  /**
   * Builds an intent that targets this class rather than MainActivity, so the bindings and extras
   * reading here apply.
   */
  public static IntentBuilder newIntentBuilder(Context context) {
    return new IntentBuilder(context);
  }

  @Override
public void onEnvelopeSigned(final b_2 certinfo, final String alias, final boolean checked, final Long requestId) {
    // Empty id and serial with zero delay: the task can't be cancelled by id, isn't serialized
    // against other tasks, and starts as soon as a worker is free.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          // Calls through super so the MainActivity body runs instead of this override, which
          // would only queue another task.
          MainActivity_.super.onEnvelopeSigned(certinfo, alias, checked, requestId);
        } catch (Throwable e) {
          // Hands the throwable to the default handler so it is not lost inside the executor; that
          // handler decides whether the process ends.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void showDialog(final String message, final String dialogType) {
    // The post happens even when called on the UI thread, so the dialog appears only after the
    // current message finishes.
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showDialog( message,  dialogType);
      }
    }, 0L);
  }

  @Override
public void onRequestFailed(final ResponseBody response, final int requestType) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onRequestFailed( response,  requestType);
      }
    }, 0L);
  }

  @Override
public void showDismissibleDialog(final String message, final String dialogType) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showDismissibleDialog( message,  dialogType);
      }
    }, 0L);
  }

  @Override
public void removeMessages(final List<Long> messageIds) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          // The list reference is captured, not copied; changes the caller makes before the task
          // runs are seen by it.
          MainActivity_.super.removeMessages(messageIds);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void onSignerAdded(final String email, final String name, final Certificate2 certificate, final String address, final boolean toSign) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.onSignerAdded(email, name, certificate, address, toSign);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
  protected void showCustomMessage(final SnackbarHelper snackbar) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showCustomMessage(snackbar);
      }
    }, 0L);
  }

  @Override
  protected void onDocumentLoaded(final b_2 info, final String operationType, final boolean isPdf) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.onDocumentLoaded(info, operationType, isPdf);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void hideProgress() {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.hideProgress();
      }
    }, 0L);
  }

  @Override
  protected void showStoragePermissionRationale() {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showStoragePermissionRationale();
      }
    }, 0L);
  }

  @Override
public void showMessages(final List<Notification> notifications) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showMessages( notifications);
      }
    }, 0L);
  }

  @Override
  protected void showStoragePermissionDenied() {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showStoragePermissionDenied();
      }
    }, 0L);
  }

  @Override
public void setRefreshing(final boolean refreshing) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.setRefreshing(refreshing);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void onBatchSigned(final Long id, final Long batchId, final List<Long> messageIds, final OperationCode code, final String alias, final SignatureMethod method, final boolean isSingleSignature) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.onBatchSigned(id, batchId, messageIds, code, alias, method, isSingleSignature);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
  protected void showSuccessToast(final String message) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showSuccessToast(message);
      }
    }, 0L);
  }

  @Override
public void onMessageOpened(final UrlResponse urlResponse, final boolean isSigning) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onMessageOpened( urlResponse,  isSigning);
      }
    }, 0L);
  }

  @Override
public void onSignatureFailed(final ResponseBody errorResponse, final int code) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onSignatureFailed( errorResponse,  code);
      }
    }, 0L);
  }

  @Override
public void showWarningToast(final String message) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showWarningToast( message);
      }
    }, 0L);
  }

  @Override
public void onUnauthorized(final ResponseBody response) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onUnauthorized( response);
      }
    }, 0L);
  }

  @Override
public void onRequestError(final ResponseBody errorResponse, final ResponseBody response) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onRequestError( errorResponse,  response);
      }
    }, 0L);
  }

  @Override
public void onNetworkErrorWithCode(final NetworkException exception, final int code) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onNetworkErrorWithCode( exception,  code);
      }
    }, 0L);
  }

  @Override
public void onGenericError(final GenericException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onGenericError( exception);
      }
    }, 0L);
  }

  @Override
public void onNetworkError(final NetworkException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onNetworkError( exception);
      }
    }, 0L);
  }

  @Override
public void onMessagesRejected(final List<Long> messageIds, final String alias, final Long batchId, final boolean isRemember) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.onMessagesRejected(messageIds, alias, batchId, isRemember);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void onConnectionError(final NetworkException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onConnectionError( exception);
      }
    }, 0L);
  }

  @Override
public void onTimeoutError(final NetworkException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onTimeoutError( exception);
      }
    }, 0L);
  }

  @Override
public void onServerError(final NetworkException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onServerError( exception);
      }
    }, 0L);
  }

  @Override
public void onAuthError(final NetworkException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onAuthError( exception);
      }
    }, 0L);
  }

  @Override
public void onErrorWithCode(final NetworkException exception, final int errorCode) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onErrorWithCode( exception,  errorCode);
      }
    }, 0L);
  }

  @Override
public void signWithTag(final Tag tag, final String saved_alias) {
    // Two background hops before signing: NfcTaskRunnable queues NfcTaskWorker, which calls the
    // parent signWithTag with the tag and alias given here.
    BackgroundExecutor.execute(new NfcTaskRunnable("", 0L, "", tag, saved_alias));
  }

  @Override
public void onNetworkErrorRetry(final NetworkException exception, final boolean error) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onNetworkErrorRetry( exception,  error);
      }
    }, 0L);
  }

  @Override
public void showDocumentList(final List<b_2> certificateList, final NfcSignActivity.SortOrder sortOrder) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showDocumentList( certificateList,  sortOrder);
      }
    }, 0L);
  }

  @Override
  protected void loadCardReader() {
    // Posted to the UI thread twice before the reader is loaded.
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        // The inner post goes to the end of the UI queue again, so loadCardReader runs only after
        // everything queued before this second post has run.
        UiThreadExecutor.runTask("", new Runnable() {
          public void run() {
            MainActivity_.super.loadCardReader();
          }
        }, 0L);
      }
    }, 0L);
  }

  @Override
public void dismissDialog() {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.dismissDialog();
      }
    }, 0L);
  }

  @Override
public void onDocumentsLoaded(final boolean offline, final ArrayList<SignatureMethod> methods) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onDocumentsLoaded( offline,  methods);
      }
    }, 0L);
  }

  @Override
public void onDocumentSelected(final b_2 certificateInfo, final boolean enabled) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onDocumentSelected( certificateInfo,  enabled);
      }
    }, 0L);
  }

  @Override
public void onSignersUpdated(final String errorMessage, final String receipt, final ArrayList<Certificate2> selectedCertificates, final boolean defaultPosition) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onSignersUpdated( errorMessage,  receipt, selectedCertificates,  defaultPosition);
      }
    }, 0L);
  }

  @Override
public void onStatusChanged(final ListItem item, final int status) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onStatusChanged( item,  status);
      }
    }, 0L);
  }

  @Override
public void onStatusUpdated(final ListItem item, final int status) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.onStatusUpdated(item, status);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void showLoading() {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showLoading();
      }
    }, 0L);
  }

  @Override
public void hideLoading() {
    // hideLoading runs on a background thread and showLoading on the UI thread, so a quick
    // showLoading then hideLoading has no guaranteed order between the two parent calls.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.hideLoading();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void onBatchRejected(final Long id, final Long batchId, final List<Long> messageIds, final OperationCode code, final SignatureMethod method, final boolean isSingleSignature) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onBatchRejected( id,  batchId, messageIds,  code,  method,  isSingleSignature);
      }
    }, 0L);
  }

  /**
   * Used by onViewChanged. It returns null when the id is not in the current content view, and the
   * null checks there rely on that.
   */
  @Override
public <T extends View> T internalFindViewById(final int id) {
    return findViewById(id);
  }

  @Override
public void dismissDialogIfVisible() {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.dismissDialogIfVisible();
      }
    }, 0L);
  }

  @Override
public void onMessagesLoaded(final ArrayList<ActionReason> actions) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onMessagesLoaded( actions);
      }
    }, 0L);
  }

  @Override
public void onLoadFailed(final NetworkException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onLoadFailed( exception);
      }
    }, 0L);
  }

  @Override
public void onRetry() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.onRetry();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void onLoadError(final GenericException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onLoadError( exception);
      }
    }, 0L);
  }

  @Override@Deprecated
public void onLegacyEvent(final LegacyEvent event) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.onLegacyEvent(event);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void logout() {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.logout();
      }
    }, 0L);
  }

  @Override
public void onNoConnection() {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onNoConnection();
      }
    }, 0L);
  }

  /**
   * Runs on every setContentView call, so fields are rebound, listeners set again and initViews
   * runs again each time.
   */
  @Override
  public void onViewChanged(HasViews finder_) {
    toolbar = (Toolbar) finder_.internalFindViewById(R.id.toolbar);
    drawerLayout = (DrawerLayout) finder_.internalFindViewById(R.id.drawer_layout);
    emptyListRefreshLayout = (SwipeRefreshLayout) finder_.internalFindViewById(R.id.main_empty_list_refresh_layout);
    emptyListLayout = (RelativeLayout) finder_.internalFindViewById(R.id.main_empty_list_layout);
    swipeRefreshLayout = (SwipeRefreshLayout) finder_.internalFindViewById(R.id.main_swipe_refresh_layout);
    listLayout = (RelativeLayout) finder_.internalFindViewById(R.id.main_list_layout);
    messagesList = (ListView) finder_.internalFindViewById(R.id.main_messages_list);
    bottomLayout = (NoPaddingCardView) finder_.internalFindViewById(R.id.main_bottom_layout);
    signButton = (Button) finder_.internalFindViewById(R.id.main_sign_button);
    // The cancel and reject buttons are not kept in fields; only their click listeners are
    // attached.
    View view_main_cancel_button = finder_.internalFindViewById(R.id.main_cancel_button);
    View view_main_reject_button = finder_.internalFindViewById(R.id.main_reject_button);
    // The null checks let a layout without one of these buttons skip its listener instead of
    // failing.
    if (view_main_cancel_button != null) {
      view_main_cancel_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view_) {
          MainActivity_.this.onCancelClicked();
        }
      }
      );
    }
    if (signButton!= null) {
      signButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view_) {
          MainActivity_.this.onSignClicked();
        }
      }
      );
    }
    if (view_main_reject_button != null) {
      view_main_reject_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view_) {
          MainActivity_.this.onRejectClicked();
        }
      }
      );
    }
    // initViews runs last, after every view field above is assigned.
    initViews();
  }

  @Override
public void onMessagesAction(final String action, final List<Long> messageIds, final ActionReason actionReason) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.onMessagesAction(action, messageIds, actionReason);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The parent handles the result first, for every request code.
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // Request code 10 routes to handleSignResult. data can be null, for example when the started
      // activity finishes without setting a result intent.
      case 10:
      handleSignResult(data);
      break;
      default:
      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Listeners registered during setup go to this activity's notifier.
    OnViewChangedNotifier previousViewBinder = OnViewChangedNotifier.replaceNotifier(viewBinder);
    // setUpFromBundle registers this activity with whichever notifier is installed, so it must
    // stay after replaceNotifier. It also fills the extras-backed fields before super.onCreate can
    // read them.
    setUpFromBundle(savedInstanceState);
    super.onCreate(savedInstanceState);
    // Restoring the previous notifier after super.onCreate keeps later registrations out of this
    // activity's binder.
    OnViewChangedNotifier.replaceNotifier(previousViewBinder);
    // Its override fires viewBinder, which calls onViewChanged and then initViews. View fields
    // stay null until this line, including during super.onCreate.
    setContentView(R.layout.activity_main);
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Re-reads extras after replacing the intent. Keys absent from the new intent keep the values
    // read from the old one.
    readIntentExtras();
  }

  @Override
public void setLoading(final boolean loading) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.setLoading(loading);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void onSignatureSaved(final String certificateEmail, final String subject, final boolean isRemember) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.onSignatureSaved(certificateEmail, subject, isRemember);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
  protected void registerPushes(final String token, final String address) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.registerPushes(token, address);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void setButtonsEnabled(final boolean buttonsEnabled) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.setButtonsEnabled(buttonsEnabled);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void showErrorToast(final String message) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showErrorToast( message);
      }
    }, 0L);
  }

  @Override
public void onDocumentSaved(final SignatureMethod method, final boolean multiDocument) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.onDocumentSaved(method, multiDocument);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void onDismiss2() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.onDismiss2();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    // Every setContentView overload notifies the binder, so views are bound whichever overload is
    // used.
    viewBinder.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    viewBinder.notifyViewChanged(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    viewBinder.notifyViewChanged(this);
  }

  public static class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {
    private Fragment fragment;

    public IntentBuilder(Context context) {
      super(context, MainActivity_.class);
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // fragment is checked first. Without it, an Activity context starts for result with
      // lastOptions. Any other context falls back to startActivity, where requestCode and
      // lastOptions are not used and no result comes back.
      if (fragment != null) {
        fragment.startActivityForResult(intent, requestCode);
      } else
      if (context instanceof Activity) {
        androidx.core.app.ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
      } else {
        context.startActivity(intent);
      }
      return new PostActivityStarter(context);
    }

    public IntentBuilder withFolderIndex(Integer folderIndex) {
      // The key strings in these builders must stay equal to the ones looked up in
      // readIntentExtras, or the extra is silently ignored.
      super.extra("folderIndex", folderIndex);
      return (IntentBuilder) this;
    }

    public IntentBuilder withPushNotification(PushMessage pushNotification) {
      super.extra("pushNotification", pushNotification);
      return (IntentBuilder) this;
    }

    public IntentBuilder withSuccessApproving(boolean successApproving) {
      super.extra("successApproving", successApproving);
      return (IntentBuilder) this;
    }

    public IntentBuilder withSuccessRejecting(boolean successRejecting) {
      super.extra("successRejecting", successRejecting);
      return (IntentBuilder) this;
    }

    public IntentBuilder withSuccessSigning(boolean successSigning) {
      super.extra("successSigning", successSigning);
      return (IntentBuilder) this;
    }
  }

  // Background task that queues a second background task, which does the actual signing.
  private class NfcTaskRunnable extends BackgroundExecutor.Task {

    private final Tag tag;

    private final String saved_alias;

    /**
     * tag_ is the executor's serial argument, not the NFC tag; the NFC tag is the separate Tag
     * parameter.
     */
    NfcTaskRunnable(String id, long delayMillis, String tag_, Tag tag, String saved_alias) {
      super(id, delayMillis, tag_);
      this.tag = tag;
      this.saved_alias = saved_alias;
    }

    @Override
    public void execute() {
      try {
        // Only the queuing is inside this try; failures during signing are caught in the worker.
        BackgroundExecutor.execute(new NfcTaskWorker("", 0L, ""));
      } catch (Throwable e) {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
      }
    }

    private class NfcTaskWorker extends BackgroundExecutor.Task {

      NfcTaskWorker(String id, long delayMillis, String tag) {
        super(id, delayMillis, tag);
      }

      @Override
      public void execute() {
        try {
          // Uses tag and saved_alias from the enclosing NfcTaskRunnable. Calls the MainActivity
          // version, not the override in this class, so it does not loop back into another queue.
          MainActivity_.super.signWithTag(tag, saved_alias);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }

  }
}
