/*
 * Extends the document detail screen so that each overridden action runs on a fixed thread. It
 * either hands the superclass method to a background worker or queues it on the main thread, and
 * returns at once. On creation, the intent extras are copied into inherited fields before the
 * superclass onCreate runs. Setting the layout then fires a view-changed notice that looks up the
 * views, wires click handlers and sets up the toolbar. The nested builder writes the same extra
 * keys that loadExtras reads, so the two must change together when a key is added or renamed.
 */
package com.talvivan.inbox.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.talvivan.inbox.TalviVanActivity.ActionCallback;
import com.talvivan.inbox.model.CosignCertificate;
import com.talvivan.inbox.model.InboxDetail;
import com.talvivan.inbox.model.ActionReason;
import com.talvivan.inbox.model.OperationCode;
import com.talvivan.inbox.model.TemporalRequest;
import com.talvivan.inbox.model.UrlResponse;
import com.talvivan.inbox.model.enums.SignatureMethod;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.SnackbarHelper;
import com.talvivan.lib.util.exceptions.GenericException;

import java.util.ArrayList;
import java.util.List;

import app.signing.model.certificate.CertificateInfo;

import okhttp3.ResponseBody;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Implements HasViews so the notifier can ask this activity to find views, and
 * OnViewChangedListener so it receives the notice from its own injector.
 */
public final class DetailActivity_ extends DocumentDetailActivity implements HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier: onCreate makes it the current one while this activity registers, and
     * each setContentView override fires it, which calls onViewChanged.
     */
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    /**
     * Entry point for callers: returns a builder whose intent targets this class and carries the
     * extras that loadExtras reads back.
     */
    public static DetailActivityBuilder builder(Context context) {
        return new DetailActivityBuilder(context);
    }

    /**
     * Must run while injector is the current notifier, because registerOnViewChangedListener adds
     * this activity to whichever notifier is current at the call; savedInstanceState is not read
     * here.
     */
    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        loadExtras();
    }

    /**
     * Copies each known extra into its inherited field only when the key is present. A missing
     * key, or a null extras bundle, leaves the earlier value in place, which on a first launch is
     * the field's initial value.
     */
    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("folderIndex")) {
                // folderIndex and entityId are read with getSerializable because the builder
                // passes them as boxed Integer and Long objects, which take the Serializable
                // overload of extra. A value of another type under these keys fails here with
                // ClassCastException.
                this.taskId = (java.lang.Integer) extras.getSerializable("folderIndex");
            }
            if (extras.containsKey("folderType")) {
                this.status = extras.getString("folderType");
            }
            if (extras.containsKey("entityId")) {
                this.requestId = (java.lang.Long) extras.getSerializable("entityId");
            }
            if (extras.containsKey("messageId")) {
                // messageId is written through the primitive long overload, so it is read with
                // getLong; the containsKey check keeps getLong's default of 0 from replacing an
                // existing value.
                this.messageId = extras.getLong("messageId");
            }
        }
    }

    /**
     * Runs the superclass openDocument on a background worker with zero delay. This method returns
     * before that work starts, and a Throwable from it goes to the default uncaught exception
     * handler, not to the caller.
     */
    @Override
    public void openDocument() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.openDocument();
                } catch (Throwable e) {
                    // The worker thread has no caller to rethrow to, so the failure is handed to
                    // the process-wide handler instead of ending silently with the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Queues the superclass call on the main thread so that worker code can hand over the path;
     * path is captured as a final parameter for the runnable.
     */
    @Override
    public void showDigitalizedPdf(final String path) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showDigitalizedPdf(path);
            }
        }, 0L);
    }

    /**
     * Queued on the main thread with no delay: even a main-thread caller sees it run only after
     * the current message has finished, not inline.
     */
    @Override
    protected void loadCardReader() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.loadCardReader();
            }
        }, 0L);
    }

    /**
     * Main-thread hop for the detail returned after a comment is added. Unlike the worker
     * wrappers, nothing here catches an exception, so it surfaces on the main thread.
     */
    @Override
    public void onCommentAdded(final InboxDetail detail) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.onCommentAdded(detail);
            }
        }, 0L);
    }

    /**
     * Background wrapper with no arguments. The return of this method says nothing about whether
     * the superclass step has started or finished.
     */
    @Override
    public void signDigitalizedBatch() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.signDigitalizedBatch();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The superclass body runs off the main thread, so any view work it needs must go through the
     * main-thread wrappers in this class, since Android views may only be touched on that thread.
     */
    @Override
    public void signPlatformCert() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.signPlatformCert();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * refreshOnly is captured as a final value and passed unchanged to the superclass on the
     * worker.
     */
    @Override
    public void loadDetail(final boolean refreshOnly) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.loadDetail(refreshOnly);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Both arguments are captured when the call is made, so later reassignments in the caller do
     * not reach the worker.
     */
    @Override
    public void markSignedDocuments(final String temporalIdResponse, final boolean isDigitalizedResponse) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.markSignedDocuments(temporalIdResponse, isDigitalizedResponse);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Takes no arguments, so the superclass reads activity state as it stands when the worker
     * starts, not as it stood at this call.
     */
    @Override
    public void approveDocument() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.approveDocument();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Main-thread hop for a URL; openUrlWhypadTablet below queues the same superclass call.
     */
    @Override
    public void openUrl(final String url) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.openUrl(url);
            }
        }, 0L);
    }

    /**
     * Worker wrapper: a Throwable from the superclass step goes to the default handler, so this
     * flow gives its caller no per-call error result.
     */
    @Override
    public void signFortressFlow() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.signFortressFlow();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Hands the server response body to the superclass on the main thread, after the call that
     * produced it has returned.
     */
    @Override
    public void onRejected(final ResponseBody serverResponse) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.onRejected(serverResponse);
            }
        }, 0L);
    }

    /**
     * The chosen SignatureMethod is captured and forwarded to the superclass on a worker.
     */
    @Override
    public void signMailOtp(final SignatureMethod type) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.signMailOtp(type);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The options list is passed by reference. Changing it after this call but before the queued
     * runnable runs changes what the superclass receives.
     */
    @Override
    public void chooseSignatureLevel(final ArrayList<SignatureMethod> shownOptions) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.chooseSignatureLevel(shownOptions);
            }
        }, 0L);
    }

    /**
     * Lets worker code pass an error text to the superclass, which then runs on the main thread.
     */
    @Override
    public void showError(final String txt) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showError(txt);
            }
        }, 0L);
    }

    /**
     * Runs on a worker in the same way as signMailOtp, with type captured at call time.
     */
    @Override
    public void signSmsOtp(final SignatureMethod type) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.signSmsOtp(type);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Title and message are queued together, so the superclass always gets both values from a
     * single call.
     */
    @Override
    public void showDialog(final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showDialog(title, message);
            }
        }, 0L);
    }

    /**
     * Runs the superclass on a worker, unlike showPinDialog, which is queued on the main thread.
     * Any view work inside this superclass step therefore needs its own hop back to the main
     * thread.
     */
    @Override
    public void showPinDialogCode(final String reason, final String comment) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.showPinDialogCode(reason, comment);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Worker wrapper with no arguments and zero delay.
     */
    @Override
    public void selectSignatureLevel() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.selectSignatureLevel();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The exception object is forwarded as is to the superclass on the main thread; it is not
     * rethrown here.
     */
    @Override
    public void showGenericError(final GenericException exception) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showGenericError(exception);
            }
        }, 0L);
    }

    /**
     * Worker wrapper; this override returns before the superclass load has started.
     */
    @Override
    public void loadDigitalizedDocument() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.loadDigitalizedDocument();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Queued on the main thread, not on a worker. The caller's docs list is shared by reference
     * until the runnable runs.
     */
    @Override
    public void signDigitalizedFromList(final List<TemporalRequest> docs) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.signDigitalizedFromList(docs);
            }
        }, 0L);
    }

    /**
     * Main-thread hop: requests, info and password stay referenced by the queued runnable until it
     * runs.
     */
    @Override
    public void signWithRecipients(final List<TemporalRequest> requests, final CertificateInfo info, final String password) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.signWithRecipients(requests, info, password);
            }
        }, 0L);
    }

    /**
     * Worker wrapper that carries the certificate info and password to the superclass.
     */
    @Override
    public void signWithPlatformCert(final CertificateInfo info, final String password) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.signWithPlatformCert(info, password);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The only main-thread wrapper here with a delay. For example, a selection made at time t is
     * handled at about t plus 200 ms, or later if the main thread is busy.
     */
    @Override
    public void onSignatureSelected(final CertificateInfo info) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.onSignatureSelected(info);
            }
        }, 200L);
    }

    /**
     * Main-thread hop for a warning text; showErrorToast below takes the same path for errors.
     */
    @Override
    public void showWarningToast(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showWarningToast(message);
            }
        }, 0L);
    }

    /**
     * Hands the approval response to the superclass on the main thread.
     */
    @Override
    public void onApproved(final ResponseBody serverResponse) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.onApproved(serverResponse);
            }
        }, 0L);
    }

    /**
     * Takes no arguments, so it works on the reject data the activity holds when the queued
     * runnable runs.
     */
    @Override
    public void refreshRejectList() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.refreshRejectList();
            }
        }, 0L);
    }

    /**
     * Single-id counterpart of markSignedDocuments, also run on a worker.
     */
    @Override
    public void markDocumentSigned(final String temporalId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.markDocumentSigned(temporalId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Worker wrapper; temporalId is captured at call time and passed on unchanged.
     */
    @Override
    public void signBiometric(final String temporalId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.signBiometric(temporalId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Worker wrapper; userId and token reach the superclass unchanged.
     */
    @Override
    protected void registerPushes(final String userId, final String token) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.registerPushes(userId, token);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Package-private override queued on the main thread; code and method are forwarded together.
     */
    @Override
    void showPinDialog(final OperationCode code, final SignatureMethod method) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showPinDialog(code, method);
            }
        }, 0L);
    }

    /**
     * Forwards the detail and the reset flag to the superclass on the main thread; both are
     * captured at call time.
     */
    @Override
    public void showDetail(final InboxDetail detail, final boolean reset) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showDetail(detail, reset);
            }
        }, 0L);
    }

    /**
     * Worker wrapper for fileId and fileName; openDownloadedFile below takes the same path with an
     * extension added.
     */
    @Override
    public void downloadAndOpen(final String fileId, final String fileName) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.downloadAndOpen(fileId, fileName);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Worker wrapper; onRejectReasonsError below is the main-thread entry that takes a
     * NetworkException.
     */
    @Override
    public void loadRejectReasons() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.loadRejectReasons();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Worker wrapper; username and password are held by the task until the superclass runs.
     */
    @Override
    public void prepareCosign(final String username, final String password) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.prepareCosign(username, password);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Main-thread hop for an already prepared SnackbarHelper.
     */
    @Override
    protected void showCustomMessage(final SnackbarHelper snackbarHelper) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showCustomMessage(snackbarHelper);
            }
        }, 0L);
    }

    /**
     * Worker wrapper; the reason and the comment text are captured together.
     */
    @Override
    public void rejectDocument(final ActionReason rejectReason, final String commentText) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.rejectDocument(rejectReason, commentText);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Forwards the network exception to the superclass on the main thread.
     */
    @Override
    public void onRejectReasonsError(final NetworkException exception) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.onRejectReasonsError(exception);
            }
        }, 0L);
    }

    /**
     * Worker wrapper; onCommentAdded above is the main-thread method that takes an InboxDetail.
     */
    @Override
    public void addComment(final String commentText) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.addComment(commentText);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Queued on the main thread, so a worker may call it; the superclass runs after the current
     * main-thread message.
     */
    @Override
    public void logout() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.logout();
            }
        }, 0L);
    }

    /**
     * Hands the signing response to the superclass on the main thread.
     */
    @Override
    public void onSigned(final ResponseBody serverResponse) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.onSigned(serverResponse);
            }
        }, 0L);
    }

    /**
     * The callback is passed through to the superclass on the main thread.
     */
    @Override
    protected void showLocationPermissionDenied(final ActionCallback callback) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showLocationPermissionDenied(callback);
            }
        }, 0L);
    }

    /**
     * Worker wrapper taking four values, all captured at call time.
     */
    @Override
    public void signCosignWithCertificate(final String username, final String password, final CosignCertificate certificate, final String smsCode) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.signCosignWithCertificate(username, password, certificate, smsCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Worker wrapper; info, pin and signatureValue reach the superclass unchanged.
     */
    @Override
    public void signWithCertificate(final CertificateInfo info, final String pin, final String signatureValue) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.signWithCertificate(info, pin, signatureValue);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Main-thread hop; the users list is shared by reference until the runnable runs.
     */
    @Override
    public void showCosignCertificates(final String username, final String password, final ArrayList<CosignCertificate> users) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showCosignCertificates(username, password, users);
            }
        }, 0L);
    }

    /**
     * Queues the exception and the message text for the superclass on the main thread.
     */
    @Override
    public void dismissAndShowNetworkError(final NetworkException exception, final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.dismissAndShowNetworkError(exception, msg);
            }
        }, 0L);
    }

    /**
     * Main-thread hop for the URL response.
     */
    @Override
    public void openWebView(final UrlResponse response) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.openWebView(response);
            }
        }, 0L);
    }

    /**
     * Same queued path as showDialog, with title and message captured together.
     */
    @Override
    public void showDismissibleDialog(final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showDismissibleDialog(title, message);
            }
        }, 0L);
    }

    /**
     * Handler posts with equal or earlier times run first. A dialog queued by an earlier
     * zero-delay call has therefore been handled before this runnable runs.
     */
    @Override
    public void dismissDialogIfVisible() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.dismissDialogIfVisible();
            }
        }, 0L);
    }

    /**
     * Worker wrapper; the Tag and the can string are used by the superclass on the worker thread.
     */
    @Override
    public void signWithTag(final Tag tag, final String can) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.signWithTag(tag, can);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Worker wrapper; fileId, fileName and extension are captured at call time.
     */
    @Override
    public void openDownloadedFile(final String fileId, final String fileName, final String extension) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.openDownloadedFile(fileId, fileName, extension);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Main-thread hop with no arguments.
     */
    @Override
    protected void showStoragePermissionDenied() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showStoragePermissionDenied();
            }
        }, 0L);
    }

    /**
     * mode is NfcSignActivity.SignMode; the list reference and the mode are forwarded on the main
     * thread.
     */
    @Override
    public void showCertificates(final List<CertificateInfo> certificates, final com.talvivan.inbox.activity.NfcSignActivity.SignMode mode) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showCertificates(certificates, mode);
            }
        }, 0L);
    }

    /**
     * Queues the superclass openUrl directly, so this class's own openUrl wrapper is not entered;
     * the superclass code runs on the main thread either way.
     */
    protected void openUrlWhypadTablet(final String url) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.openUrl(url);
            }
        }, 0L);
    }

    /**
     * Reruns the superclass setupToolbar on the main thread. onViewChanged also calls
     * setupToolbar, but inline, on the thread that delivered the view change.
     */
    public void refreshView() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.setupToolbar();
            }
        }, 0L);
    }

    /**
     * Main-thread hop for an error text.
     */
    @Override
    public void showErrorToast(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showErrorToast(message);
            }
        }, 0L);
    }

    /**
     * Worker wrapper; info and password are held until the superclass runs.
     */
    @Override
    protected void signDocument(final CertificateInfo info, final String password) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    DetailActivity_.super.signDocument(info, password);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Passes the callback to the superclass on the main thread.
     */
    @Override
    protected void showLocationPermissionRationale(final ActionCallback callback) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showLocationPermissionRationale(callback);
            }
        }, 0L);
    }

    /**
     * Main-thread hop with no arguments.
     */
    @Override
    protected void showStoragePermissionRationale() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                DetailActivity_.super.showStoragePermissionRationale();
            }
        }, 0L);
    }

    /**
     * Called by injector each time setContentView runs. It looks up every view by id into its
     * inherited field, attaches click handlers to the views it finds, then sets up the toolbar.
     * Fields are overwritten on each call, so a layout without one of these ids leaves that field
     * null.
     */
    @Override
    public void onViewChanged(final HasViews hasViews) {
        // signButton takes the view with id detail_download_button, and a click on it later runs
        // onSignClick.
        this.signButton = (TextView) hasViews.internalFindViewById(R.id.detail_download_button);
        // Kept in a local, not a field: after this method the reject button is reachable only
        // through the view tree.
        TextView rejectButton = (TextView) hasViews.internalFindViewById(R.id.detail_reject_button);
        this.actionButtonText = (TextView) hasViews.internalFindViewById(R.id.detail_sign_button);
        this.toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        this.titleView = (TextView) hasViews.internalFindViewById(R.id.detail_request_subject);
        this.descriptionView = (TextView) hasViews.internalFindViewById(R.id.detail_request_author);
        this.dateView = (TextView) hasViews.internalFindViewById(R.id.detail_request_date);
        this.senderView = (TextView) hasViews.internalFindViewById(R.id.detail_request_body);
        this.signLayout = (LinearLayout) hasViews.internalFindViewById(R.id.detail_attachments_button);
        this.attachmentsIcon = (ImageView) hasViews.internalFindViewById(R.id.detail_attachments_icon);
        this.documentsCountView = (TextView) hasViews.internalFindViewById(R.id.detail_attachments_badge);
        this.commentsLayout = (LinearLayout) hasViews.internalFindViewById(R.id.detail_comments_button);
        this.commentsIcon = (ImageView) hasViews.internalFindViewById(R.id.detail_comments_icon);
        this.commentsCountView = (TextView) hasViews.internalFindViewById(R.id.detail_comments_badge);
        this.certificatesLayout = (LinearLayout) hasViews.internalFindViewById(R.id.detail_status_button);
        this.certificatesIcon = (ImageView) hasViews.internalFindViewById(R.id.detail_status_icon);
        this.certificatesCountView = (TextView) hasViews.internalFindViewById(R.id.detail_status_badge);
        this.pdfContainer = (FrameLayout) hasViews.internalFindViewById(R.id.pdf_viewer_background);
        this.pdfViewerFrame = (FrameLayout) hasViews.internalFindViewById(R.id.pdf_viewer);
        this.inboxActionsLayout = (LinearLayout) hasViews.internalFindViewById(R.id.detail_button_layout);
        this.digitalizedActionsLayout = (LinearLayout) hasViews.internalFindViewById(R.id.detail_completed_button_layout);
        this.descriptionLabel = (TextView) hasViews.internalFindViewById(R.id.comments_text_view);
        this.titleLabel = (TextView) hasViews.internalFindViewById(R.id.documents_text_view);
        this.senderLabel = (TextView) hasViews.internalFindViewById(R.id.states_text_view);
        // Each listener is attached only when its view exists in the current layout, so a missing
        // view is skipped instead of throwing a NullPointerException.
        if(signButton != null) {
            signButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSignClick();
                }
            });
        }
        if(rejectButton != null) {
            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRejectFlow();
                }
            });
        }
        if(actionButtonText != null) {
            actionButtonText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onApproveOrSign();
                }
            });
        }
        if(signLayout != null) {
            signLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSignOptions();
                }
            });
        }

        if(commentsLayout != null) {
            commentsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCommentsDialog();
                }
            });
        }
        if(certificatesLayout != null) {
            certificatesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCertificateDialog();
                }
            });
        }
        // Runs after toolbar is assigned above, so setupToolbar sees the view from the layout that
        // was just set.
        setupToolbar();

    }

    /**
     * super runs first, so inherited handling sees every result. Code 10 then also goes to
     * handleSigningResult whatever the resultCode, and data can be null when the finished activity
     * set no result intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // only the request started with code 10 is handled here
        if (requestCode == 10) {
            handleSigningResult(data);
        }
    }

    /**
     * Order matters: the injector is made current, this activity registers with it and extras are
     * loaded. super.onCreate then runs with taskId, status, requestId and messageId already set,
     * and the previous notifier is restored so that later registrations elsewhere do not reach
     * this injector.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, which is kept so it can be put
        // back.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
        // The layout is set only after super.onCreate, so views and click handlers are bound after
        // it returns; this call fires the injector, which calls onViewChanged.
        setContentView(R.layout.activity_detail);
    }

    /**
     * Re-reads the extras so that a new intent updates the fields; keys absent from the new intent
     * keep their earlier values, and views are not rebound.
     */
    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        this.loadExtras();
    }

    /**
     * Every setContentView overload notifies the injector after the layout is in place, so each
     * call rebinds the views and reattaches the listeners.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.injector.notifyViewChanged(this);
    }

    /**
     * Same notification as the layout-id overload, for a view built in code.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injector.notifyViewChanged(this);
    }

    /**
     * Same notification, for a view with explicit layout params.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.injector.notifyViewChanged(this);
    }

    /**
     * Unchecked cast: the target type is not verified here, so a view of another class fails with
     * ClassCastException at the assignment in onViewChanged; an id missing from the layout returns
     * null.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    /**
     * Intent builder for this activity: each setter stores one extra under the key that loadExtras
     * reads and returns the builder for chaining.
     */
    public static class DetailActivityBuilder extends ActivityIntentBuilder<DetailActivityBuilder> {

        /**
         * When non-null, startForResult launches through this Fragment, so the result comes back
         * to it.
         */
        private Fragment fragment;

        public DetailActivityBuilder(Context context) {
            super(context, DetailActivity_.class);
        }

        /**
         * Picks the launcher in order: the fragment, then an Activity context with the stored
         * options, and otherwise a plain startActivity. On that last path requestCode is dropped,
         * because a non-Activity context cannot receive a result.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent);
            }
            // Returned so the caller can apply follow-up settings, such as a transition animation,
            // on the starting context.
            return new PostActivityStarter(context);
        }

        /**
         * Passed as a boxed Long; loadExtras reads it back with getSerializable into requestId.
         */
        public DetailActivityBuilder entityId(Long entityId) {
            super.extra("entityId", entityId);
            return this;
        }

        /**
         * Passed as a boxed Integer under folderIndex and read back into taskId.
         */
        public DetailActivityBuilder folderIndex(Integer index) {
            super.extra("folderIndex", index);
            return this;
        }

        /**
         * Stored as a String under folderType and read back into status.
         */
        public DetailActivityBuilder folderType(String type) {
            super.extra("folderType", type);
            return this;
        }

        /**
         * Primitive long, read back with getLong into messageId.
         */
        public DetailActivityBuilder messageId(long messageId) {
            super.extra("messageId", messageId);
            return this;
        }
    }
}
