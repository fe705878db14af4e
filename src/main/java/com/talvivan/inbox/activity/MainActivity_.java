/*
 * Subclass of InboxActivity that puts the parent's inbox, signing, approve and reject methods onto
 * the right threads. Methods that do the work, such as fetching, signing, approving, rejecting and
 * loading counts, are queued as BackgroundExecutor tasks. Methods that show results, such as
 * dialogs, toasts and the success and error callbacks, are posted to the main thread with
 * UiThreadExecutor. In onCreate, launch extras are copied into parent fields before super.onCreate
 * runs. Then setContentView fires the view notifier, so onViewChanged binds views and click
 * listeners and finally calls setupViews. IntentBuilder writes the same extra keys that
 * readIntentExtras reads.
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
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvivan.inbox.adapter.ListItem;
import com.talvivan.inbox.firebase.model.PushMessage;
import com.talvivan.inbox.model.CosignCertificate;
import com.talvivan.inbox.model.OperationCode;
import com.talvivan.inbox.model.ActionReason;
import com.talvivan.inbox.model.Notification;
import com.talvivan.inbox.model.UrlResponse;
import com.talvivan.inbox.model.enums.SignatureMethod;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.menu.InboxFolder;
import com.talvivan.inbox.utils.NoPaddingCardView;
import com.talvivan.inbox.utils.SnackbarHelper;
import com.talvivan.lib.util.exceptions.GenericException;

import app.signing.model.certificate.CertificateInfo;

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

public final class MainActivity_ extends InboxActivity implements HasViews, OnViewChangedListener {
  /**
   * Holds this activity's view-changed listeners. onCreate installs it as the global notifier
   * while setup registers listeners, and every setContentView overload fires it so that
   * onViewChanged runs after each content change.
   */
  private final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

  /**
   * Registers this activity with whichever notifier is current, which during onCreate is
   * viewBinder, then copies launch extras into fields. savedInstanceState itself is not read here.
   */
  private void setUpFromBundle(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    readIntentExtras();
  }

  /**
   * Copies the known extras from the current intent into parent fields. A key that is absent
   * leaves its field unchanged, so a later call from setIntent overwrites only the keys the new
   * intent carries. An intent with no extras changes nothing.
   */
  private void readIntentExtras() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey("pushNotification")) {
        // getSerializable returns Object, and the cast assumes the value was stored as a
        // PushMessage, as withPushNotification does.
        pendingNotification = (PushMessage) extras_.getSerializable("pushNotification");
      }
      if (extras_.containsKey("folderIndex")) {
        // Uses the same key that withFolderIndex writes, so for example withFolderIndex(2) on the
        // sender sets savedPosition to 2 here.
        savedPosition = (Integer) extras_.getSerializable("folderIndex");
      }
      if (extras_.containsKey("successSigning")) {
        // The three success flags are read with Bundle.getBoolean, which yields false when the
        // stored value is not a boolean.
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
   * Returns a builder bound to context. Its with... methods set the extras that readIntentExtras
   * later reads in the started activity.
   */
  public static IntentBuilder newIntentBuilder(Context context) {
    return new IntentBuilder(context);
  }

  /**
   * Queues the parent's certificate-and-PIN signing on a background thread and returns at once.
   * The caller never sees a result or exception directly, and any throwable goes to the default
   * uncaught exception handler.
   */
  @Override
public void signSelected(final CertificateInfo certificateInfo, final String smartcardPin, final boolean onlySigning, final Long entityId) {
    // An empty id and serial with zero delay means the task is not ordered after other tasks, so
    // two quick calls can run at the same time.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.signSelected(certificateInfo, smartcardPin, onlySigning, entityId);
        } catch (Throwable e) {
          // Sends any failure, Errors included, to the process-wide default handler on the worker
          // thread, so it is reported like an uncaught crash instead of being lost inside the
          // executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  /**
   * Posted to the main looper rather than run inline. Even when called on the UI thread, the
   * dialog appears only after the current message finishes, so callers must not expect it to be
   * visible when this returns.
   */
  @Override
public void showDialog(final String title, final String message) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showDialog( title,  message);
      }
    }, 0L);
  }

  /**
   * Lets a background reject task report the response and the count of rejected items. The parent
   * handler then runs on the UI thread, where it may touch views.
   */
  @Override
public void onRejectSuccess(final ResponseBody response, final int count) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onRejectSuccess( response,  count);
      }
    }, 0L);
  }

  @Override
public void showDismissibleDialog(final String title, final String message) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showDismissibleDialog( title,  message);
      }
    }, 0L);
  }

  /**
   * Queues the parent's approval of the given ids. The list reference is captured, not copied, so
   * changes made to it before the task runs are seen by the parent.
   */
  @Override
public void approveIds(final List<Long> ids) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.approveIds(ids);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  /**
   * Username, password, SMS code and certificate are captured by the task and passed unchanged to
   * the parent's cosign signing on a background thread.
   */
  @Override
public void signCosignWithCertificate(final String username, final String password, final CosignCertificate item, final String smsCode, final boolean onlySigning) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.signCosignWithCertificate(username, password, item, smsCode, onlySigning);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  /**
   * The SnackbarHelper is shown from the UI thread regardless of which thread calls this.
   */
  @Override
  protected void showCustomMessage(final SnackbarHelper snackbarHelper) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showCustomMessage(snackbarHelper);
      }
    }, 0L);
  }

  /**
   * Certificate and password are handed to the parent's prepare step on a background thread, and
   * errors surface only through the default handler or the parent's own callbacks.
   */
  @Override
  protected void prepareSign(final CertificateInfo certificateInfo, final String certificatePassword, final boolean onlySigning) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.prepareSign(certificateInfo, certificatePassword, onlySigning);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  /**
   * Together with onMoreMessagesLoaded and the load error callbacks, this lets background fetches
   * report back on the UI thread.
   */
  @Override
public void onMessagesLoaded() {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onMessagesLoaded();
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

  /**
   * The result list is passed by reference to the parent, and the parent's handling happens on the
   * next main-loop turn.
   */
  @Override
public void onMoreMessagesLoaded(final List<Notification> result) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onMoreMessagesLoaded( result);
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

  /**
   * Starts the parent's web-based sign flow off the UI thread. openFortressWeb, by contrast, is
   * posted to the UI thread.
   */
  @Override
public void startFortressSignFlow(final boolean onlySigning) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.startFortressSignFlow(onlySigning);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  /**
   * All OTP signing inputs are captured in the task. requestOtp below takes almost the same
   * arguments but is posted to the UI thread instead.
   */
  @Override
public void signWithOtp(final Long userId, final Long entityId, final List<Long> requestIds, final OperationCode operationCode, final String otpCode, final SignatureMethod signType, final boolean onlySigning) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.signWithOtp(userId, entityId, requestIds, operationCode, otpCode, signType, onlySigning);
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

  /**
   * Runs the parent's openFortressWeb on the UI thread with the given UrlResponse and flag, so it
   * may be called from a background task.
   */
  @Override
public void openFortressWeb(final UrlResponse urlResponse, final boolean onlySigning) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.openFortressWeb( urlResponse,  onlySigning);
      }
    }, 0L);
  }

  /**
   * The response body and count are handed over as they are. Nothing here reads or closes the body
   * before the parent sees it.
   */
  @Override
public void onApproveSuccess(final ResponseBody serverResponse, final int count) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onApproveSuccess( serverResponse,  count);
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
public void onSignSuccess(final ResponseBody response) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onSignSuccess( response);
      }
    }, 0L);
  }

  /**
   * Both response bodies reach the parent in one UI-thread call, so the combined sign-and-approve
   * outcome is handled in a single place.
   */
  @Override
public void onSignAndApproveSuccess(final ResponseBody signResponse, final ResponseBody approveResponse) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onSignAndApproveSuccess( signResponse,  approveResponse);
      }
    }, 0L);
  }

  /**
   * Each error callback in this class posts the exception to the UI thread. Here the reject size
   * travels with it so the parent can report how many items failed.
   */
  @Override
public void onRejectError(final NetworkException exception, final int rejectSize) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onRejectError( exception,  rejectSize);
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
public void onPrepareError(final NetworkException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onPrepareError( exception);
      }
    }, 0L);
  }

  /**
   * Signs the request ids with the certificate serial on a background thread, so callers on the UI
   * thread are not blocked.
   */
  @Override
public void signIds(final List<Long> requestIds, final String certificateSerialNumber, final Long entityId, final boolean onlySigning) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.signIds(requestIds, certificateSerialNumber, entityId, onlySigning);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void onPrepareSignError(final NetworkException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onPrepareSignError( exception);
      }
    }, 0L);
  }

  @Override
public void onFortressPrepareError(final NetworkException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onFortressPrepareError( exception);
      }
    }, 0L);
  }

  @Override
public void onLoadError(final NetworkException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onLoadError( exception);
      }
    }, 0L);
  }

  @Override
public void onLoadMoreError(final NetworkException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onLoadMoreError( exception);
      }
    }, 0L);
  }

  @Override
public void onApproveError(final NetworkException exception, final int approveSize) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onApproveError( exception,  approveSize);
      }
    }, 0L);
  }

  @Override
public void signWithTag(final Tag tag, final String can) {
    // Two background hops before signing: NfcTaskRunnable queues NfcTaskWorker, which calls the
    // parent signWithTag with the tag and CAN given here.
    BackgroundExecutor.execute(new NfcTaskRunnable("", 0L, "", tag, can));
  }

  /**
   * The approved flag goes to the parent together with the exception, on the UI thread.
   */
  @Override
public void onSignError(final NetworkException exception, final boolean approved) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onSignError( exception,  approved);
      }
    }, 0L);
  }

  /**
   * The certificate list and sign mode are shown from the UI thread, so background signing steps
   * can call this directly.
   */
  @Override
public void showCertificates(final List<CertificateInfo> certificates, final NfcSignActivity.SignMode mode) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showCertificates( certificates,  mode);
      }
    }, 0L);
  }

  @Override
  protected void loadCardReader() {
    // Posted to the UI thread twice before the reader is loaded.
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        UiThreadExecutor.runTask("", new Runnable() {
          public void run() {
            MainActivity_.super.loadCardReader();
          }
        }, 0L);
      }
    }, 0L);
  }

  /**
   * Like dismissDialogIfVisible, this is queued behind any dialog post made earlier from the same
   * thread, because the main looper keeps the posting order.
   */
  @Override
public void dismissDialog() {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.dismissDialog();
      }
    }, 0L);
  }

  @Override
public void showMultiSignMethodDialog(final boolean onlySigning, final ArrayList<SignatureMethod> availableSignTypes) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showMultiSignMethodDialog( onlySigning,  availableSignTypes);
      }
    }, 0L);
  }

  /**
   * Unlike signIds or signPlatform, this signing path is posted to the UI thread rather than
   * queued as a background task.
   */
  @Override
public void signWithKeychain(final CertificateInfo certificateInfo, final boolean onlySigning) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.signWithKeychain( certificateInfo,  onlySigning);
      }
    }, 0L);
  }

  @Override
public void showCosignCertificates(final String username, final String password, final ArrayList<CosignCertificate> certificates, final boolean onlySigning) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.showCosignCertificates( username,  password, certificates,  onlySigning);
      }
    }, 0L);
  }

  /**
   * Posts the parent's loadMessages to the UI thread. The matching fetchMessages below queues the
   * work on a background thread instead.
   */
  @Override
public void loadMessages(final ListItem inboxOption, final int page) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.loadMessages( inboxOption,  page);
      }
    }, 0L);
  }

  /**
   * Fetches the page for the given folder item on a background thread, with the item and page
   * captured at call time.
   */
  @Override
public void fetchMessages(final ListItem item, final int page) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.fetchMessages(item, page);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void refreshDrawer() {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.refreshDrawer();
      }
    }, 0L);
  }

  /**
   * Counts are loaded in the background. Whatever the parent does with them afterwards is its own
   * concern.
   */
  @Override
public void loadCounts() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.loadCounts();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  /**
   * Runs on the UI thread even though the parent may start network work from it. Any threading
   * inside the parent call is up to the parent.
   */
  @Override
public void requestOtp(final Long userId, final Long entityId, final List<Long> requestIds, final OperationCode operationCode, final SignatureMethod signMethod, final boolean onlySigning) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.requestOtp( userId,  entityId, requestIds,  operationCode,  signMethod,  onlySigning);
      }
    }, 0L);
  }

  /**
   * The lookup that onViewChanged uses. It delegates to findViewById, so it returns null before
   * setContentView or for ids missing from the layout. Its generic return type is cast unchecked
   * at each call site.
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

  /**
   * The reasons list is passed on by reference on the UI thread. loadRejectReasonsList is the
   * background call that pairs with it.
   */
  @Override
public void setRejectReasons(final ArrayList<ActionReason> reasons) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.setRejectReasons( reasons);
      }
    }, 0L);
  }

  @Override
public void onRejectReasonsError(final NetworkException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onRejectReasonsError( exception);
      }
    }, 0L);
  }

  /**
   * fetchMore is queued in the background, while loadMore further down is posted to the UI thread.
   */
  @Override
public void fetchMore() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.fetchMore();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
public void onGenericSignError(final GenericException exception) {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.onGenericSignError( exception);
      }
    }, 0L);
  }

  /**
   * Queues the parent's count load for one folder on a background thread, like loadCounts does for
   * all of them.
   */
  @Override@Deprecated
public void loadCountFor(final InboxFolder item) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.loadCountFor(item);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  /**
   * Runs the parent's logout on the UI thread regardless of which thread calls this.
   */
  @Override
public void logout() {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.logout();
      }
    }, 0L);
  }

  @Override
public void loadMore() {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        MainActivity_.super.loadMore();
      }
    }, 0L);
  }

  /**
   * Runs on every setContentView call, so fields are rebound, listeners set again and setupViews
   * runs again each time.
   */
  @Override
  public void onViewChanged(HasViews finder_) {
    // Each field is reassigned on every notification, so after a new setContentView the fields
    // point at views in the new layout.
    toolbar = (Toolbar) finder_.internalFindViewById(R.id.toolbar);
    drawerLayout = (DrawerLayout) finder_.internalFindViewById(R.id.drawer_layout);
    emptyRefreshLayout = (SwipeRefreshLayout) finder_.internalFindViewById(R.id.main_empty_list_refresh_layout);
    contentLayout = (RelativeLayout) finder_.internalFindViewById(R.id.main_empty_list_layout);
    messagesRefreshLayout = (SwipeRefreshLayout) finder_.internalFindViewById(R.id.main_swipe_refresh_layout);
    emptyLayout = (RelativeLayout) finder_.internalFindViewById(R.id.main_list_layout);
    messageListView = (ListView) finder_.internalFindViewById(R.id.main_messages_list);
    selectionCard = (NoPaddingCardView) finder_.internalFindViewById(R.id.main_bottom_layout);
    actionButton = (Button) finder_.internalFindViewById(R.id.main_sign_button);
    // The cancel and reject buttons are not kept in fields. Only their click listeners are set
    // here.
    View view_main_cancel_button = finder_.internalFindViewById(R.id.main_cancel_button);
    View view_main_reject_button = finder_.internalFindViewById(R.id.main_reject_button);
    // A layout without this id leaves the button without a listener instead of throwing.
    if (view_main_cancel_button != null) {
      view_main_cancel_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view_) {
          MainActivity_.this.hideSelection();
        }
      }
      );
    }
    // actionButton has just been assigned above, so a layout lacking main_sign_button leaves the
    // field null and skips the listener.
    if (actionButton!= null) {
      actionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view_) {
          MainActivity_.this.onActionButtonClicked();
        }
      }
      );
    }
    if (view_main_reject_button != null) {
      view_main_reject_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view_) {
          MainActivity_.this.loadRejectReasonsAndShow();
        }
      }
      );
    }
    // setupViews runs last, after every view field above is assigned.
    setupViews();
  }

  @Override
public void rejectMessages(final String comments, final List<Long> rejectIds, final ActionReason reason) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.rejectMessages(comments, rejectIds, reason);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  /**
   * Only requestCode 10 is handled, and only after super has run. resultCode is not checked, so
   * handleSignResult also receives cancelled results, where data may be null.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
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
    // Extras are read before super.onCreate, so the parent's onCreate already sees
    // pendingNotification, savedPosition and the success flags.
    setUpFromBundle(savedInstanceState);
    super.onCreate(savedInstanceState);
    // Puts back the earlier global notifier, so listeners that register later are not added to
    // this activity's viewBinder.
    OnViewChangedNotifier.replaceNotifier(previousViewBinder);
    // Its override fires viewBinder, which calls onViewChanged and then setupViews. View fields
    // stay null until this line, including during super.onCreate.
    setContentView(R.layout.activity_main);
  }

  /**
   * Replacing the intent also re-reads its extras into the same fields. Keys absent from the new
   * intent keep their old values.
   */
  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    readIntentExtras();
  }

  /**
   * Signs through the parent's platform path on a background thread and returns at once.
   */
  @Override
public void signPlatform(final boolean onlySigning) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.signPlatform(onlySigning);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  /**
   * Username and password are captured in the task and passed unchanged to the parent's cosign
   * preparation.
   */
  @Override
public void prepareCosign(final String username, final String password, final boolean onlySigning) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.prepareCosign(username, password, onlySigning);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  /**
   * Push registration with the user id and token runs off the UI thread, so registering never
   * blocks the UI.
   */
  @Override
  protected void registerPushes(final String userId, final String token) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.registerPushes(userId, token);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  /**
   * Even choosing the sign method is queued in the background. UI follow-ups such as
   * showMultiSignMethodDialog post themselves back to the main thread.
   */
  @Override
public void chooseSignMethod(final boolean onlySigning) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.chooseSignMethod(onlySigning);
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

  /**
   * Starts the parent's OTP sign step for the chosen method on a background thread.
   */
  @Override
public void startOtpSign(final SignatureMethod signatureMethod, final boolean onlySigning) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.startOtpSign(signatureMethod, onlySigning);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  /**
   * Fetches reject reasons off the UI thread. Results come back through setRejectReasons or
   * onRejectReasonsError.
   */
  @Override
public void loadRejectReasonsList() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          MainActivity_.super.loadRejectReasonsList();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  /**
   * Each of the three overloads notifies only after super has installed the content, so
   * onViewChanged finds the new views.
   */
  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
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

  /**
   * Builds the intent that starts this activity. Each with... method stores one extra under the
   * key that readIntentExtras expects.
   */
  public static class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {
    private Fragment fragment;

    public IntentBuilder(Context context) {
      super(context, MainActivity_.class);
    }

    /**
     * With a fragment set, the fragment starts the activity. Otherwise an Activity context starts
     * it for a result, using lastOptions. Any other context falls back to a plain startActivity,
     * which drops requestCode, so no result comes back. For example, an Activity caller using
     * requestCode 10 receives the result in its own onActivityResult.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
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

    /**
     * The value is read back in readIntentExtras as an Integer under the key "folderIndex".
     */
    public IntentBuilder withFolderIndex(Integer folderIndex) {
      super.extra("folderIndex", folderIndex);
      return (IntentBuilder) this;
    }

    /**
     * The key matches readIntentExtras, which casts the value back to PushMessage.
     */
    public IntentBuilder withPushNotification(PushMessage pushNotification) {
      super.extra("pushNotification", pushNotification);
      return (IntentBuilder) this;
    }

    /**
     * This and the two flag setters below store plain booleans, which readIntentExtras reads with
     * getBoolean into approvedOk, rejectedOk and signedOk.
     */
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

    /**
     * Holds the tag and CAN given to signWithTag until the inner worker runs.
     */
    private final Tag tag;

    private final String can;

    /**
     * tag_ is the executor's string label, passed to super. tag is the NFC Tag kept for signing.
     */
    NfcTaskRunnable(String id, long delayMillis, String tag_, Tag tag, String can) {
      super(id, delayMillis, tag_);
      this.tag = tag;
      this.can = can;
    }

    @Override
    public void execute() {
      try {
        // The catch covers only queuing the worker. Failures during signing are caught inside
        // NfcTaskWorker.
        BackgroundExecutor.execute(new NfcTaskWorker("", 0L, ""));
      } catch (Throwable e) {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
      }
    }

    /**
     * An inner class, so execute reads tag and can from the NfcTaskRunnable instance that queued
     * it.
     */
    private class NfcTaskWorker extends BackgroundExecutor.Task {

      /**
       * Inside this constructor, tag is the string label parameter. In execute, tag refers to the
       * enclosing runner's NFC Tag field.
       */
      NfcTaskWorker(String id, long delayMillis, String tag) {
        super(id, delayMillis, tag);
      }

      @Override
      public void execute() {
        try {
          // Uses the tag and CAN from the enclosing NfcTaskRunnable. Calls the MainActivity
          // version, not the override in this class, so it does not loop back into another queue.
          MainActivity_.super.signWithTag(tag, can);
        } catch (Throwable e) {
          // Signing failures reach the default uncaught exception handler on the worker thread,
          // just as in the other background tasks.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }

  }
}
