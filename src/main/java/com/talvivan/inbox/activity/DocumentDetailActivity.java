/*
 * Shows one inbox item and runs the approve, reject, comment and sign flows for it. setupToolbar
 * sets up the screen and calls loadDetail. loadDetail picks the server endpoint by version, and
 * showDetail fills the views, counters and popups from the returned detail. Signing first narrows
 * the methods using the detail's signature level, the settings and the stored user. Each method
 * then prepares the item on the server, signs locally, through an OTP dialog or through a web
 * view, and reports the result, after which onApproved, onRejected or onSigned return to the main
 * activity and finish. Fields shared across the flows are messageId, requestId, status, documents,
 * signatureLevel (which flow a permission result resumes) and isSigning (menu and back behaviour
 * while signatures are placed on the PDF).
 */
package com.talvivan.inbox.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.artifex.mupdfdemo.MuPDFFragment;
import com.google.android.material.snackbar.Snackbar;
import com.talvivan.inbox.TalviVanActivity;
import com.talvivan.inbox.api.ErrorResponse;
import com.talvivan.inbox.adapter.AttachedFileAdapter;
import com.talvivan.inbox.api.InboxApiClient;
import com.talvivan.inbox.model.enums.CertificateMode;
import com.talvivan.inbox.model.enums.SignatureMethod;
import com.talvivan.inbox.model.ActionReason;
import com.talvivan.inbox.model.Attachment;
import com.talvivan.inbox.model.CosignCertificate;
import com.talvivan.inbox.model.Comment;
import com.talvivan.inbox.model.DigitalSignatureRequest;
import com.talvivan.inbox.model.InboxDetail;
import com.talvivan.inbox.model.OperationCode;
import com.talvivan.inbox.model.Settings;
import com.talvivan.inbox.model.SignRequest;
import com.talvivan.inbox.model.TemporalRequest;
import com.talvivan.inbox.model.UrlResponse;
import com.talvivan.inbox.model.User;
import com.talvivan.inbox.model.UserWorkflow;
import com.talvivan.inbox.dialog.CustomDialog;
import com.talvivan.inbox.dialog.BaseOtpDialog;
import com.talvivan.inbox.dialog.CertificateSelectionDialog;
import com.talvivan.inbox.dialog.CosignDialog;
import com.talvivan.inbox.dialog.CosignDialogFragment;
import com.talvivan.inbox.dialog.CosignSelectDialog;
import com.talvivan.inbox.dialog.CosignSelectDialogFragment;
import com.talvivan.inbox.dialog.DigitalizedSignatureDialog;
import com.talvivan.inbox.dialog.DigitalizedSignatureDialogFragment;
import com.talvivan.inbox.dialog.RejectBaseDialog;
import com.talvivan.inbox.dialog.RejectDialog;
import com.talvivan.inbox.dialog.SignTypeDialog;
import com.talvivan.inbox.dialog.SignTypeDialogBase;
import com.talvivan.inbox.dialog.SmsOtpDialog;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.network.exceptions.ServerException;
import com.talvivan.inbox.popup.AttachmentsPopup;
import com.talvivan.inbox.popup.CommentsPopup;
import com.talvivan.inbox.popup.StatusPopup;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.FileStorage;
import com.talvivan.inbox.utils.InboxHelper;
import com.talvivan.inbox.utils.SnackbarHelper;
import com.talvivan.inbox.utils.ThemeHelper;
import com.talvivan.inbox.utils.menu.InboxFolder;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lib.pdf.viewer.PdfBitmap;
import lib.pdf.viewer.PdfEventCallback;
import app.signature.SignatureManager;
import app.signature.model.PageStroke;
import app.signature.model.SignatureParams;
import f.h.signing.facade.SignFacade;
import app.signing.model.SignatureRequest;
import app.signing.model.certificate.CertificateInfo;
import app.sign.types.ActionType;
import app.sign.types.SignatureAlgorithm;
import app.store.StringUtils;
import app.store.listener.EventListener;

import org.apache.commons.io.FilenameUtils;

/**
 * Activity for displaying inbox document details
 */
public class DocumentDetailActivity extends NfcSignActivity {

    /**
     * Key under which returnToCaller puts messageId into the cancelled result intent.
     */
    private static final String EXTRA_MESSAGE_ID = "activityMessageId";

    /**
     * Intent parameters
     */
    Integer taskId;
    /**
     * Id of the shown item; every approve, reject, sign, mark and comment call sends it, usually
     * as the single entry of a one-element list.
     */
    long messageId = 0L;
    /**
     * Folder key compared with INBOX and COMPLETED to choose which action rows and popup sections
     * are shown; also sent when posting comments and when fetching the detail from servers older
     * than 3.0.0.
     */
    String status;
    /**
     * Only the 3.0.0+ endpoints receive this id; the legacy calls identify the item by messageId
     * alone.
     */
    Long requestId;

    /**
     * UI elements
     */
    Toolbar toolbar;        //toolbar
    TextView titleView;     //title
    TextView descriptionView;   //description
    TextView dateView;          //date
    TextView senderView;        //sender
    LinearLayout signLayout;    //sign (attachments)
    ImageView attachmentsIcon;  // attachments icon
    TextView documentsCountView;   //sign (docs count)
    LinearLayout commentsLayout;    //comments
    ImageView commentsIcon;
    TextView commentsCountView;     //comments (count)
    LinearLayout certificatesLayout;    //certificates
    ImageView certificatesIcon;
    TextView certificatesCountView;     //certificates (display Length)
    TextView actionCountView;
    /**
     * Its text decides the action: showDetail writes the approve or sign label here, and
     * onApproveOrSign reads it back to choose between approval and method selection.
     */
    TextView actionButtonText;          //action text

    /**
     * Digitalized signature elements
     */
    FrameLayout pdfContainer;
    /**
     * Shown together with pdfContainer when a PDF is placed for digitalized signing, and hidden
     * together with it when that mode is left.
     */
    FrameLayout pdfViewerFrame;

    /**
     * Layout containing classic inbox actions
     */
    LinearLayout inboxActionsLayout;

    /**
     * Row shown only for items of the COMPLETED folder, first as INVISIBLE by setupToolbar and
     * then VISIBLE by showInboxButtons.
     */
    LinearLayout digitalizedActionsLayout;
    TextView signButton;
    TextView titleLabel;
    TextView descriptionLabel;
    TextView senderLabel;

    /**
     * Local message data
     */
    private List<Attachment> documents;
    private List<Attachment> attachments;
    private List<Comment> comments;
    /**
     * Starts empty so it is never null before the first detail arrives; showDetail replaces it
     * with the filtered workflow list.
     */
    private List<UserWorkflow> filteredSignatures = new ArrayList<>();
    /**
     * Starts empty so the reject dialog can be built before the reasons arrive; loadRejectReasons
     * later replaces this list and hands it to the dialog.
     */
    private ArrayList<ActionReason> rejectReasons = new ArrayList<>();

    /**
     * UI related objects
     */
    private AttachmentsPopup signOptionsDialog;
    /**
     * Built again by showComments after each load and after each dismissal, so the unsent draft
     * text carries over.
     */
    private CommentsPopup commentsDialog;
    private StatusPopup certificatesDialog;
    private RejectBaseDialog rejectDialog;
    private SignTypeDialogBase approveDialog;
    private DigitalizedSignatureDialog digitalSignDialog;
    private BaseOtpDialog pinDialog;
    private CosignDialog cosignDialog;
    private CosignSelectDialog certificateSelectorDialog;
    private MuPDFFragment pdfFragment;

    /**
     * Components and state related objects
     */
    private SnackbarHelper digitalizedPromptSnackbar;
    private SnackbarHelper exitSnackbar;
    /**
     * Set by the digitalized signature dialog; onSingleTap stamps its image only while it is
     * non-null, and signBiometric adds strokes and pressure data to it before signing.
     */
    private SignatureParams signatureHolder;
    /**
     * Read from isVersion260Supported in setupToolbar before the detail loads; it selects which
     * download call the attachment popup and loadDigitalizedDocument use.
     */
    private boolean pdfSupported;
    /**
     * Records the chosen method so onRequestPermissionsResult can resume the right flow after a
     * storage permission prompt.
     */
    private SignatureMethod signatureLevel;
    /**
     * Raw level string from the detail; getAllowedLevels compares it, ignoring case, with
     * CertificateMode names.
     */
    private String detailLevel;
    /**
     * True while the PDF is shown for placing signatures; onCreateOptionsMenu, onBackPressed and
     * the home button all branch on it.
     */
    private boolean isSigning = false;
    /**
     * True while the exit confirmation snackbar is showing; a second back press in that window
     * leaves signing mode.
     */
    private boolean exitPending = false;

    /**
     * Show dialog to sign with cosign certificate
     */
    public void signCosign() {
        // Set before showing the dialog so signatureLevel always names the flow in progress.
        signatureLevel = SignatureMethod.COSIGN;
        cosignDialog = CosignDialogFragment.builder().build();
        cosignDialog.setListener(new CosignDialog.CosignDialogListener() {
            @Override
            public void onContinue(String username, String password) {
                // The credentials dialog is closed before prepareCosign opens its progress dialog.
                dismissCurrentFragment();
                prepareCosign(username, password);
            }

            @Override
            public void onCancel() {

            }
        });
        showFragment(cosignDialog);
    }


    /**
     * Sends the typed credentials to the server to get the certificates they can use. On success
     * the list goes to showCosignCertificates, which closes the progress dialog. On a network
     * error the progress dialog is closed and the message is shown.
     */
    public void prepareCosign(String username, String password) {
        try {
            showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_preparing_sign));
            InboxApiClient api = InboxApiClient.getInstance();
            ArrayList<CosignCertificate> cosignableUsers = api.prepareCosign(this, username, password);
            showCosignCertificates(username, password, cosignableUsers);
        } catch (NetworkException exception) {
            dismissAndShowNetworkError(exception, getString(R.string.inbox_error_preparing_sign));
        }
    }


    /**
     * Closes the preparing progress dialog and shows the certificate selector. Cancelling goes
     * back to the credentials dialog through signCosign, so the user can type them again.
     * Confirming passes along the credentials captured by this method together with the chosen
     * certificate and SMS token.
     */
    public void showCosignCertificates(String username, String password, ArrayList<CosignCertificate> users) {
        dismissDialog();
        CosignSelectDialogFragment.CosignSelectFragmentBuilder builder = CosignSelectDialogFragment.builder();
        builder.setUsers(users);
        certificateSelectorDialog = builder.build();
        certificateSelectorDialog.setListener(new CosignSelectDialog.CosignSelectListener() {
            @Override
            public void onCancel() {
                signCosign();
            }

            @Override
            public void onConfirm(CosignCertificate selectedCertificate, String smsToken) {
                signCosignWithCertificate(username, password, selectedCertificate, smsToken);
            }
        });
        showFragment(certificateSelectorDialog);
    }


    /**
     * Signs the item server-side with the chosen certificate code, the typed credentials and the
     * SMS code. The stored user's id and a one-element item list are sent with requestId. onSigned
     * then leaves the activity; a network error only closes the progress dialog and shows the
     * message.
     */
    public void signCosignWithCertificate(String username, String password, CosignCertificate certificate, String smsCode) {
        try {
            showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_signing_single));
            InboxApiClient api = InboxApiClient.getInstance();
            AppPreferences prefs = AppPreferences.getInstance();
            User user = prefs.getUser(getApplicationContext());
            List<Long> itemIds = new ArrayList<>(1);
            itemIds.add(messageId);
            okhttp3.ResponseBody response = api.cosign(this, user.getUserId(), requestId, itemIds, username, password, smsCode, certificate.getCode());
            onSigned(response);
        } catch (NetworkException exception) {
            dismissAndShowNetworkError(exception, getString(R.string.inbox_error_marking_sign));
        }
    }


    /**
     * Callback for signing document with existing or new certificate
     * @param info certificate info
     */
    public void onSignatureSelected(CertificateInfo info) {
        // Closes the visible dialog first; the keychain path has no PIN, so signDocument receives
        // a null password.
        if(dialog.isVisible()) dialog.dismiss();
        signDocument(info,null);
    }


    /**
     * Can sign document with different certificates
     * @param info object with choosen certificate data
     * @param password pin
     */
    protected void signDocument(CertificateInfo info, String password) {
        // The stored user is read up front because validateCertificate checks the certificate
        // against it.
        User user = AppPreferences.getInstance().getUser(getApplicationContext());
        try {
            showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_signing_single));
            InboxHelper helper = InboxHelper.getInstance();
            // Only a certificate that passes validation goes on to the prepare and sign steps;
            // otherwise the progress dialog is closed and a snackbar says the certificate belongs
            // to another user.
            boolean isValid = helper.validateCertificate(getApplicationContext(), info, password, user);
            if(isValid){
                signWithPlatformCert(info, password);
            }else{
                dismissDialog();
                showErrorSnackbar(getString(R.string.inbox_sign_certificate_other_user));
            }
        } catch (GenericException ex) {
            dismissDialog();
            ex.printStackTrace();
            showGenericError(ex);
        }            
    }


    /**
     * Load document to be signed
     * @param refreshOnly whether the comments dialog is shown once the detail is loaded
     */
    public void loadDetail(boolean refreshOnly) {
        // Fetches the detail from the server. Version 3.0.0 and later use getRequestDetail with
        // user, request and message ids; older servers use getRequestFolderItem, keyed by status
        // instead of requestId. refreshOnly is passed on as showDetail's reset flag:
        // onCommentAdded passes true so the comments popup reopens, setupToolbar passes false.
        InboxApiClient api = InboxApiClient.getInstance();
        AppPreferences prefs = AppPreferences.getInstance();
        long userId = prefs.getUserId(this);
        Settings settings = prefs.getSettings(this);
        String version = settings.getVersion();
        try {
            // The newer endpoint takes the user id boxed as Long, hence the valueOf.
            InboxDetail detail = InboxHelper.getInstance().isVersionSupported(version, "3.0.0")
                    ? api.getRequestDetail(this, Long.valueOf(userId), requestId, messageId)
                    : api.getRequestFolderItem(this, userId, status, messageId);
            showDetail(detail, refreshOnly);
        } catch (NetworkException exception) {
            dismissAndShowNetworkError(exception, getString(R.string.inbox_error_loading_detail));
        }
    }


    /**
     * Callback when document is opened to be signed with given signature level
     * @param level signature level
     */
    public void signWithLevel(SignatureMethod level) {
        // Only the two OTP methods are routed here; the other methods reach their flows through
        // the dedicated SignatureLevelListener callbacks or the single-option switch in
        // selectSignatureLevel.
        signatureLevel = level;
        showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_preparing_sign));
        if(level == SignatureMethod.SMS_OTP){
            signSmsOtp(level);
        }else if(level == SignatureMethod.MAIL_OTP){
            signMailOtp(level);
        }
    }


    /**
     * Filters signatures by user that has certificate
     * @param signatures received list of signatures
     * @return filtered list
     */
    protected List<UserWorkflow> filterByCertificate(List<UserWorkflow> signatures) {
        // Users allowed to view the workflow get the received list itself, unfiltered. Everyone
        // else gets a new list holding only entries whose user text, with spaces removed, equals
        // the name built by joinNames with an empty separator, ignoring case. Example: if
        // joinNames gives "DeptHead", an entry "dept head" becomes "depthead" and is kept.
        List<UserWorkflow> filteredSignatures;
        User user = AppPreferences.getInstance().getUser(getApplicationContext());
        if (!user.isCanViewWorkflow()) {
            filteredSignatures = new ArrayList<>();
            String userAndCertName = InboxHelper.getInstance().joinNames(user, "");
            for (UserWorkflow workflow : signatures) {
                String workflowData = workflow.getUser().replace(" ", "");
                if (workflowData.equalsIgnoreCase(userAndCertName)) {
                    filteredSignatures.add(workflow);
                }
            }
        } else {
            filteredSignatures = signatures;
        }
        return filteredSignatures;
    }

    /**
     * Needs rejectDialog to be built already, which is why showRejectFlow shows the dialog before
     * loading the reasons.
     */
    public void refreshRejectList() {
        rejectDialog.setRejectReasons(rejectReasons);
        rejectDialog.showContent();
    }

    /**
     * Display sign options
     */
    public void showSignOptions(){
        // Opens the popup on the attachments layout with downloads allowed; nothing happens while
        // the layout is not bound.
        if (signLayout != null) {
            setupSignOptions(signLayout, true);
            signOptionsDialog.show();
        }
    }

    /**
     * The popup exists only after the first showDetail, so a tap before that does nothing.
     */
    public void showCommentsDialog(){
        if (commentsDialog != null)
            commentsDialog.show();
    }

    /**
     * Method invoked on sign button click
     * detects if its required or not to display
     * document options
     */
    public void onSignClick(){
        // Continues only when storage permission is already granted. Servers at 3.0.0 or later
        // show the file popup on the sign button with downloads not allowed, which leaves only the
        // original-documents section visible. Older servers download the signed document directly
        // through openDocument.
        if (checkStoragePermission()) {
            AppPreferences prefs = AppPreferences.getInstance();
            Settings settings = prefs.getSettings(getApplicationContext());
            String version = settings.getVersion();
            InboxHelper helper = InboxHelper.getInstance();
            if (helper.isVersionSupported(version, "3.0.0")) {  //show attachments menu
                setupSignOptions(signButton, false);
                signOptionsDialog.show();
            } else {    //open document (old way)
                openDocument();
            }
        }
    }

    /**
     * Method involked on approve button click.
     * If the button text is "approve", approves single document
     * if it is "sign", it opens sign dialog
     */
    public void onApproveOrSign() {
        // The text is compared with the approve label that showDetail sets when the detail is an
        // approval action; any other label, normally the sign label, opens method selection.
        if(actionButtonText.getText().toString().equals(getString(R.string.inbox_menu_detail_approve))){
            confirmApprove();
        }else{
            selectSignatureLevel();
        }
    }

    /**
     * Display approve confirmation dialog
     */
    private void confirmApprove(){
        // Cancel just closes the confirmation. Accept closes it, shows progress and approves, so
        // no progress dialog is shown while the confirmation is visible.
        CustomDialog dialog;
        dialog = createDialog(getString(R.string.inbox_global_alert_title), getString(R.string.inbox_menu_detail_approve_confirm));
        dialog.setNegativeButton(getString(R.string.inbox_global_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissCurrentFragment();
            }
        });
        dialog.setPositiveButton(getString(R.string.common_accept), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissCurrentFragment();
                showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_approving_single));
                approveDocument();
            }
        });
        showFragment(dialog);
    }

    /**
     * Method called after approval of document
     * Should return to the main activity, displaying
     * success message 
     * @param serverResponse
     */
    public void onApproved(okhttp3.ResponseBody serverResponse){
        // The server response body is not read. The main activity is started on the item's folder
        // with a success flag; CLEAR_TOP removes activities above an existing instance, and finish
        // closes this screen in any case.
        dismissDialog();
        org.androidannotations.api.builder.IntentBuilder builder = MainActivity_.newIntentBuilder(this)
            .withFolderIndex(taskId)
            .withSuccessApproving(true);
        builder.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((MainActivity_.IntentBuilder) builder).start();
        finish();
    }

    /**
     * Display reject dialog
     */
    public void showRejectFlow() {
        // The dialog is shown first with the current, possibly empty, reasons. The reasons are
        // then loaded and pushed into it, because both refreshRejectList and onRejectReasonsError
        // use rejectDialog.
        showRejectDialog();
        loadRejectReasons();
    }

    /**
     * Show dialog to reject selected document
     */
    private void showRejectDialog() {
        // The builder gets the current list so the dialog has content before the server answers.
        RejectDialog.Builder builder = RejectDialog.newBuilder();
        builder.withRejectReasons(rejectReasons);
        rejectDialog = builder.build();
        rejectDialog.setListener(new RejectBaseDialog.RejectListener() {
            @Override
            public void onRejectConfirmed(ActionReason reason, String comments) {
                // Unlike the other progress dialogs, the one for rejection is created dismissible.
                showDismissibleDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_rejecting_single));
                rejectDocument(reason, comments);
            }
        });
        rejectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The dialog's comment field may leave the soft keyboard open, so it is hidden on
                // dismissal.
                hideKeyboard();
            }
        });
        showFragment(rejectDialog);
    }

    /**
     * Method called after selected document is rejected
     * returns to previous activity, displaying success message
     * @param serverResponse
     */
    public void onRejected(okhttp3.ResponseBody serverResponse){
        // Same return path as onApproved, but with the rejection success flag.
        dismissDialog();
        org.androidannotations.api.builder.IntentBuilder builder = MainActivity_.newIntentBuilder(this)
                .withSuccessRejecting(true)
                .withFolderIndex(taskId);
        builder.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((MainActivity_.IntentBuilder) builder).start();
        finish();
    }

    /**
     * Method called after selected document is signed
     * returns to previous activity, displaying success message
     * @param serverResponse
     */
    public void onSigned(okhttp3.ResponseBody serverResponse){
        // Every signing method ends here: cosign, OTP, fortress and platform marking all call it
        // with the server response, which is not read.
        dismissDialog();
        org.androidannotations.api.builder.IntentBuilder builder = MainActivity_.newIntentBuilder(this)
                .withSuccessSigning(true)
                .withFolderIndex(taskId);
        builder.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((MainActivity_.IntentBuilder) builder).start();
        finish();
    }

    /**
     * Called when a comment is added on edit text
     * After a comment is sent, we need to reload the document detail
     * @param detail returned detail
     */
    public void onCommentAdded(InboxDetail detail){
        // The returned detail is not used; loadDetail(true) fetches it again and reopens the
        // comments popup with the new comment list.
        dismissDialog();
        loadDetail(true);
    }

    /**
     * Called when a loading error occurs while
     * loading the reject reasons
     * @param exception loading exception
     */
    public void onRejectReasonsError(NetworkException exception){
        // Closes the reject dialog first so it is not left waiting for reasons that will not
        // arrive.
        rejectDialog.dismiss();
        handleNetworkError(exception, getString(R.string.inbox_error_loading_reject_reasons), TalviVanActivity.FeedbackType.SNACKBAR);
    }

    /**
     * Fills the screen from a loaded detail. The document badge counts signed plus annexed
     * attachments: 2 signed and 1 annexed shows "3". A count of zero hides its badge instead of
     * showing 0. The popups are then rebuilt from the new data, and reset true opens the comments
     * popup straight away.
     */
    public void showDetail(InboxDetail detail, boolean reset) {
        dismissDialog();
        // Kept for getAllowedLevels, which narrows the signature methods when the user starts
        // signing.
        detailLevel = detail.getSignatureLevel();
        titleView.setText(detail.getSubject());
        dateView.setText(formatDate(detail.getTimeStamp()));
        descriptionView.setText(detail.getAuthor());
        senderView.setText(detail.getMessage());
        if(detail.isApprovalAction()){
            actionButtonText.setText(getString(R.string.inbox_menu_detail_approve));
        }else{
            actionButtonText.setText(getString(R.string.inbox_menu_detail_sign));
        }
        // Sizes of these lists are read a few lines below, so the detail must supply non-null
        // lists for documents, attachments and comments.
        documents = detail.getSignedAttachments();
        attachments = detail.getAnnexedAttachments();
        comments = detail.getComments();
        // The filtered list feeds both the certificates badge count and the status popup built
        // below.
        filteredSignatures = filterByCertificate(detail.getUserWorkflows());
        int docs = documents.size() + attachments.size();
        int commentsCount = comments.size();
        int signatures = filteredSignatures.size();
        // Each badge fades in only when it is made visible.
        if(docs == 0){
            documentsCountView.setVisibility(View.GONE);
        }else{
            documentsCountView.setText(String.valueOf(docs));
            documentsCountView.setVisibility(View.VISIBLE);
            documentsCountView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }
        if(commentsCount == 0){
            commentsCountView.setVisibility(View.GONE);
        }else{
            commentsCountView.setText(String.valueOf(commentsCount));
            commentsCountView.setVisibility(View.VISIBLE);
            commentsCountView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }
        if(signatures == 0){
            certificatesCountView.setVisibility(View.GONE);
        }else{
            certificatesCountView.setText(String.valueOf(signatures));
            certificatesCountView.setVisibility(View.VISIBLE);
            certificatesCountView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }
        // Built from the freshly filtered workflows so the popup matches the badge count.
        certificatesDialog = new StatusPopup(this, certificatesLayout, filteredSignatures);
        // A fresh load starts with an empty draft.
        showComments(reset, "");
        showInboxButtons();
    }

    /**
     * Shows the action buttons that match the current status
     */
    private void showInboxButtons() {
        AppPreferences.getInstance().getSettings(getApplicationContext()).getVersion();
        // INBOX items show the classic action row and COMPLETED items the digitalized row, each
        // with a fade-in; items in any other folder show neither.
        if (InboxFolder.INBOX.getKey().equals(status)) {
            inboxActionsLayout.setVisibility(View.VISIBLE);
            inboxActionsLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        } else if (isCompleted()) {
            digitalizedActionsLayout.setVisibility(View.VISIBLE);
            digitalizedActionsLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }
    }


    /**
     * Auxiliary method for refreshing comments again if the dialog is
     * to be reloaded or if it is not visible so it can be shown
     * @param forceDismiss
     * @param previousComment
     */
    private void showComments(boolean forceDismiss, final String previousComment){
        // Sorts the comments newest first and builds the popup with the given draft text. On
        // submit, progress is shown and the comment is posted. On dismissal the keyboard is hidden
        // and, after 300 ms, the popup is built again from the dismissed popup's unsent text, so
        // the next opening keeps it. The rebuild passes false, so it does not reopen by itself.
        sortCommentsByDate();
        commentsDialog = new CommentsPopup(this, commentsLayout, comments, previousComment, new CommentsPopup.CommentSubmitListener() {
            @Override
            public void onSubmit(String comment) {
                showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_adding_comment));
                addComment(comment);
            }
        });
        commentsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hideKeyboard();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field, which still holds the dismissed popup here, because the
                        // field is only replaced by the showComments call that follows.
                        String commentText = commentsDialog.getNewCommentText();
                        showComments(false, commentText);
                    }
                }, 300);
            }
        });
        // Only callers passing true open the popup; rebuilds after dismissal just prepare it.
        if(forceDismiss)
            commentsDialog.show();
    }

    /**
     * Sort comments by date, from most recent to older
     */
    private void sortCommentsByDate(){
        // Sorts in place, newest first. Both dates are parsed with the pattern "dd/MM/yy HH:mm",
        // and a later o1 returns -1 so it comes first. If either date fails to parse, the pair is
        // treated as equal and returns 0.
        Collections.sort(comments, new Comparator<Comment>() {
            @Override
            public int compare(Comment o1, Comment o2) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
                    long dateTime1 = formatter.parse(o1.getCommentDate()).getTime();
                    long dateTime2 = formatter.parse(o2.getCommentDate()).getTime();
                    if (dateTime1 < dateTime2)
                        return 1;
                    else if (dateTime1 > dateTime2)
                        return -1;
                    else
                        return 0;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
    }

    /**
     * Build options for document signature
     * @param currentView view where popup is anchored
     * @param allowedDocumentDownload flag that checks if every option is enabled
     */
    private void setupSignOptions(View currentView, final boolean allowedDocumentDownload){
        // Builds the file popup over documents and attachments; every tap shows a downloading
        // progress dialog first. A checked file goes to downloadAndOpen by URL. An unchecked PDF,
        // when pdfSupported, is fetched as its latest signed version through the API, as is a
        // non-PDF from a completed item. Any other unchecked file also falls back to
        // downloadAndOpen.
        signOptionsDialog = new AttachmentsPopup(this, currentView, documents, attachments,
            new AttachedFileAdapter.AttachedFileCheckListener() {
                @Override
                public void onAttachedFileChecked(Attachment file, boolean isChecked) {
                    showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_downloading));
                    String id = file.getId();
                    if (isChecked) {
                        downloadAndOpen(file.getId(), file.getFileName());
                    } else {
                        String fileName = file.getFileName();
                        // This is an exact, case-sensitive match with "pdf", so a name ending in
                        // ".PDF" does not take the API branch below.
                        String extension = FilenameUtils.getExtension(fileName);
                        if (pdfSupported && extension.equals("pdf")) {
                            // Without storage permission the tap ends here with nothing
                            // downloaded.
                            if (checkStoragePermission()) {
                                openDownloadedFile(id, fileName, extension);
                                return;
                            } else {
                                return;
                            }
                        }
                        // Reached only for non-PDF files, or PDFs when pdfSupported is false; the
                        // API path applies to completed items on supporting servers.
                        if ((isCompleted() && pdfSupported) && !extension.equals("pdf")) {
                            if (checkStoragePermission()) {
                                openDownloadedFile(id, fileName, extension);
                                return;
                            } else {
                                return;
                            }
                        }
                        downloadAndOpen(file.getId(), file.getFileName());
                    }
                }
        });
        // Section rules: without downloads only the original section shows. With downloads and the
        // attachments layout as anchor, pending items show attached and original files, and
        // completed items show attached files and files to sign. Any other anchor keeps the
        // popup's defaults.
        if(!allowedDocumentDownload){
            signOptionsDialog.setShowAttached(false);
            signOptionsDialog.setShowFilesToSign(false);
            signOptionsDialog.setShowOriginal(true);
        }else{
            // Reference comparison: only the exact attachments layout instance takes this branch.
            if(currentView == signLayout){
                if(!isCompleted()){
                    signOptionsDialog.setShowAttached(true);
                    signOptionsDialog.setShowFilesToSign(false);
                    signOptionsDialog.setShowOriginal(true);
                }else{
                    signOptionsDialog.setShowAttached(true);
                    signOptionsDialog.setShowFilesToSign(true);
                    signOptionsDialog.setShowOriginal(false);
                }
            }
        }
    }

    /**
     * Check if task is completed
     * @return true or false
     */
    private boolean isCompleted(){
        // The status must exactly equal the COMPLETED folder key.
        return InboxFolder.COMPLETED.getKey().equals(status);
    }


    /**
     * Downloads the file and opens it in the viewer, or opens its url
     * when it is not a PDF or the download fails
     * @param fileId
     * @param fileName
     */
    public void downloadAndOpen(String fileId, String fileName){
        // Builds the download URL as the stored server URL plus "/download/" plus the id, so id 42
        // gives "<server>/download/42". A PDF, matched ignoring case, is downloaded by the helper
        // into the app files folder and opened in the viewer. Any other extension, or an
        // IOException during download, hands the URL to an external app instead.
        AppPreferences preferences = AppPreferences.getInstance();
        String baseUrl = preferences.getServerUrl(getApplicationContext());
        String url = baseUrl + "/download/" + fileId;
        String extension = FilenameUtils.getExtension(fileName);
        if("pdf".equalsIgnoreCase(extension)){
            try {
                InboxHelper helper = InboxHelper.getInstance();
                // downloadFile returns the local path that the viewer is given.
                String file = helper.downloadFile(url, FileStorage.getInstance().getFilesPath(getApplicationContext()));
                ViewerActivity_.builder(this)
                        .setDocumentPath(file)
                        .setMimeType("application/pdf")
                        .start();
            } catch (IOException e) {
                openUrl(url);
            }
        }else{
            openUrl(url);
        }
    }

    /**
     * Downloads a document by id and opens it with the viewer or an external app
     * @param fileId document id
     * @param fileName original file name
     * @param extension file extension
     */
    public void openDownloadedFile(String fileId, String fileName, String extension) {
        // Downloads the latest signed version of the file and writes it as
        // "signed_document.<extension>" in the app files folder. A PDF opens in the viewer under
        // its original name; other types go to the helper's openFile with the looked-up MIME type.
        // Network and IO errors close the progress dialog and show a download-error snackbar.
        try {
            InboxApiClient api = InboxApiClient.getInstance();
            InputStream is = api.downloadLastSignedDocument(this, fileId);
            // The local name depends only on the extension, so every download of the same type is
            // written to the same file name.
            String localName = "signed_document." + extension;
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null) {
                mimeType = "*/*";
            }
            FileStorage storage = FileStorage.getInstance();
            File file = storage.copyToFile(is, storage.getFilesPath(getApplicationContext()), localName);
            if (extension.equals("pdf")) {
                ViewerActivity_.builder(this)
                        .setDocumentPath(file.getPath())
                        .setDocumentName(fileName)
                        .setMimeType(mimeType)
                        .start();
            } else {
                InboxHelper.getInstance().openFile(this, file, mimeType);
            }
        } catch (NetworkException e) {
            dismissDialogIfVisible();
            handleNetworkError(e, getString(R.string.inbox_document_download_error), TalviVanActivity.FeedbackType.SNACKBAR);
        } catch (IOException e) {
            dismissDialogIfVisible();
            Log.e(getClass().getCanonicalName(), e.getLocalizedMessage());
            showErrorSnackbar(getString(R.string.inbox_document_download_error));
        }
    }


    /**
     * Open external url in browser
     * @param url url to navigate
     */
    protected void openUrl(String url) {
        // Hands the URL to whatever activity handles ACTION_VIEW for it, typically a browser.
        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
        openUrlIntent.setData(Uri.parse(url));
        startActivity(openUrlIntent);
    }

    /**
     * Build config for certificate selection with base dialog
     * @return
     */
    @Override
    public CertificateSelectionDialog.CertificateSelectionListener buildDialogConfig(){
        // Wires the certificate dialog's three choices. A stored certificate with its PIN goes to
        // signDocument. Keychain opens the system chooser through SignFacade; a chosen certificate
        // goes to onSignatureSelected, and an error code is mapped to a message that is shown only
        // when non-empty. Smartcard starts the card reader.
        return new CertificateSelectionDialog.CertificateSelectionListener() {
            @Override
            public void onCertificateSelected(CertificateInfo info, String pin) {
                //proceed to document sign
                signDocument(info, pin);
            }

            @Override
            public void onKeychainSelected() {
                //launch keychain certificate selection intent
                SignFacade.chooseKeychainCertificate(DocumentDetailActivity.this, new EventListener() {
                    @Override
                    public void onEvent(CertificateInfo info) {
                        //proceed to document sign
                        onSignatureSelected(info);
                    }

                    @Override
                    public void onError(int error, String msg) {
                        // The integer code is turned into a string because ErrorCode.fromCode
                        // takes the code in that form.
                        String errorTxt = InboxHelper.getInstance().getErrorMessageForCode(DocumentDetailActivity.this, ErrorCode.fromCode("" + error));
                        if(!TextUtils.isEmpty(errorTxt)){
                            showErrorSnackbar(errorTxt);
                        }
                    }
                });
            }

            @Override
            public void onSmartcardSelected() {
                //loading card reader to choose certificate
                loadCardReader();
            }
        };
    }

    @Override
    protected InboxHelper.OperationType buildCertificateFilter() {
        return InboxHelper.OperationType.SIGNATURE;
    }


    public void showCertificateDialog(){
        // The popup exists only after the first showDetail.
        if(certificatesDialog != null) certificatesDialog.show();
    }

    public void showError(String txt) {
        // Any progress dialog is closed first so the snackbar is not hidden behind it.
        dismissDialog();
        showErrorSnackbar(txt);
    }

    /**
     * UI setup for visible options
     */
    public void setupToolbar() {
        // Applies toolbar styling and the back arrow, then the initial row visibility. The inbox
        // row shows only for INBOX items. The digitalized row is INVISIBLE, not GONE, for
        // completed items, so it keeps its space until showInboxButtons fades it in.
        styleToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.inbox_menu_detail_title);
        tintNavigationIcon(toolbar);
        if(!InboxFolder.INBOX.getKey().equals(status)){
            inboxActionsLayout.setVisibility(View.GONE);
        }else{
            inboxActionsLayout.setVisibility(View.VISIBLE);
        }
        if(!isCompleted()){
            digitalizedActionsLayout.setVisibility(View.GONE);
        }else{
            digitalizedActionsLayout.setVisibility(View.INVISIBLE);
        }
        // Icons, labels and the action text all take the theme's primary color.
        ThemeHelper helper = ThemeHelper.getInstance(getApplicationContext());
        int activeColor = helper.getPrimaryColor();
        attachmentsIcon.setColorFilter(activeColor);
        commentsIcon.setColorFilter(activeColor);
        certificatesIcon.setColorFilter(activeColor);
        titleLabel.setTextColor(activeColor);
        descriptionLabel.setTextColor(activeColor);
        senderLabel.setTextColor(activeColor);
        actionButtonText.setTextColor(activeColor);
        // Must be set before loadDetail, since the file popup and the digitalized download branch
        // on it.
        pdfSupported = InboxHelper.getInstance().isVersion260Supported(this);
        showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_loading_message_detail));
        // Passing false leaves the comments popup closed after the first load.
        loadDetail(false);
    }

    /**
     * Miscellaneous signatures for platform certificate selection
     */
    public void signPlatform() {
        // The level is recorded before the permission check, so a granted result for request 100
        // resumes through signPlatformCert.
        signatureLevel = SignatureMethod.PLATFORM;
        if(checkStoragePermission())
            signPlatformCert();
    }

    public void signPlatformCert() {
        // Lists the PKCS#12 certificates held by the signing library; the user's choice comes back
        // through the listener from buildDialogConfig.
        List<CertificateInfo> list = SignFacade.listP12Certificates(this);
        showCertificates(list, NfcSignActivity.SignMode.CERT);
    }

    public void signFortress() {
        // Unlike the platform and digitalized flows, this starts without a storage permission
        // check.
        signatureLevel = SignatureMethod.FORTRESS;
        signFortressFlow();
    }


    public void signDigitalized() {
        // Storage permission is checked first, then location. If either is missing the signer is
        // not shown here, and onRequestPermissionsResult opens it once the prompts are answered.
        signatureLevel = SignatureMethod.PLATFORM_DIGITALIZED;
        if(checkStoragePermission()){
            if(checkLocationPermission()){
                showDigitalizedSigner(true);
            }
        }
    }

    /**
     * newSession controls location tracking in the signer; the permission handler passes false
     * when location was refused, so signing continues without it. When the user finishes drawing,
     * the parameters are kept and the document to stamp is downloaded.
     */
    public void showDigitalizedSigner(boolean newSession){
        DigitalizedSignatureDialogFragment.DigitalizedSignatureFragmentBuilder builder =
                DigitalizedSignatureDialogFragment.builder();
        builder.setTrackLocation(newSession);
        digitalSignDialog = builder.build();
        digitalSignDialog.setListener(new DigitalizedSignatureDialog.DigitalizedSignatureListener() {
            @Override
            public void onSigned(SignatureParams signatureParams) {
                signatureHolder = signatureParams;
                showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_downloading));
                loadDigitalizedDocument();
            }
        });
        showFragment(digitalSignDialog);
    }

    /**
     * Gets a PDF to stamp, saved as "digitalized_aux.pdf" in the app files folder. With
     * pdfSupported it downloads the latest signed version of the first document. Otherwise it
     * downloads the signed document by message id, and if that file is empty it downloads the
     * first document by URL instead. Either way documents must hold at least one entry.
     */
    public void loadDigitalizedDocument() {
        try {
            if (pdfSupported) {
                Attachment document = documents.get(0);
                String documentId = document.getId();
                InboxApiClient api = InboxApiClient.getInstance();
                InputStream is = api.downloadLastSignedDocument(this, documentId);
                FileStorage storage = FileStorage.getInstance();
                File file = storage.copyToFile(is, storage.getFilesPath(getApplicationContext()), "digitalized_aux.pdf");
                showDigitalizedPdf(file.getPath());
            } else {
                InboxApiClient api = InboxApiClient.getInstance();
                InputStream is = api.downloadSignedDocument(this, messageId);
                FileStorage storage = FileStorage.getInstance();
                File file = storage.copyToFile(is, storage.getFilesPath(getApplicationContext()), "digitalized_aux.pdf");
                // An empty file (length 0) is treated as no signed copy and triggers the URL
                // download below.
                if (file.length() > 0) {
                    showDigitalizedPdf(file.getPath());
                } else {
                    AppPreferences prefs = AppPreferences.getInstance();
                    String url = prefs.getServerUrl(this) + "/download/" + documents.get(0).getId();
                    InboxHelper helper = InboxHelper.getInstance();
                    String result = helper.downloadFile(url, FileStorage.getInstance().getFilesPath(getApplicationContext()));
                    showDigitalizedPdf(result);
                }
            }
        } catch (NetworkException e) {
            dismissDialogIfVisible();
            handleNetworkError(e, getString(R.string.inbox_document_download_error), TalviVanActivity.FeedbackType.SNACKBAR);
        } catch (IOException e) {
            dismissDialogIfVisible();
            Log.e(getClass().getCanonicalName(), e.getLocalizedMessage());
            showErrorSnackbar(getString(R.string.inbox_document_download_error));
        }
    }

    /**
     * A null path or the string resource used as a failure tag means the download failed, and only
     * a snackbar is shown. Otherwise the PDF fragment is built, with taps that place or remove
     * signature stamps. The screen then enters signing mode: isSigning is set, the menu is
     * rebuilt, both frames fade in, the fragment fills R.id.pdf_viewer and a prompt snackbar is
     * shown.
     */
    public void showDigitalizedPdf(String path) {
        dismissDialogIfVisible();
        if(path == null || path.equals(getString(R.string.inbox_digitalized_pdf_download_fail_tag))){
            showErrorSnackbar(getString(R.string.inbox_digitalized_pdf_download_fail));
        } else {
            pdfFragment = MuPDFFragment.newInstance(path, false);
            pdfFragment.setEventCallback(new PdfEventCallback() {
                @Override
                public void onLog(String message) {
                    Log.d("", message);
                }

                @Override
                public void onTouchDown(int page, float x, float y, float width, float  height) {

                }

                @Override
                public void onSingleTap(int page, float x, float y, float width, float height) {
                    // A tap on an existing stamp removes it, since removeBitmapOnPosition returns
                    // true then; a tap elsewhere adds a stamp of the drawn signature on the tapped
                    // page, built with the page width and height the callback reports.
                    if(signatureHolder != null && !pdfFragment.removeBitmapOnPosition(x, y)){
                        Bitmap image = signatureHolder.getSignatureImage();
                        PdfBitmap sBitmap = new PdfBitmap(
                            image,
                            100,
                            50,
                            (int) width,
                            (int) height,
                            page,
                            PdfBitmap.Kind.SIGNATURE);
                        pdfFragment.addBitmap(sBitmap);
                    }
                }

                @Override
                public void onTouchUp(int page, float x, float y, float width, float height) {

                }

                @Override
                public void onPageChanged(int page) {

                }
            });
            isSigning = true;
            // Makes onCreateOptionsMenu run again, so the signing menu with the confirm action
            // replaces the normal one.
            invalidateOptionsMenu();
            pdfViewerFrame.setVisibility(View.VISIBLE);
            pdfViewerFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            pdfContainer.setVisibility(View.VISIBLE);
            pdfContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
            // replace puts the new fragment in place of any earlier one in the viewer container.
            ft2.replace(R.id.pdf_viewer, pdfFragment);
            ft2.commit();
            String message = getString(R.string.inbox_digitalized_prompt_message);
            String dismissText = getString(R.string.inbox_digitalized_dismiss);
            digitalizedPromptSnackbar = createActionMessage(message, dismissText, null);
            digitalizedPromptSnackbar.show();
        }
    }

    public void loadDigitalizedPages(){
        // At least one stamp must be placed; with none, a help snackbar is shown and nothing is
        // sent.
        if(pdfFragment.getBitmapList() != null && !pdfFragment.getBitmapList().isEmpty()){
            showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_processing_digitalized));
            signDigitalizedBatch();
        }else {
            showErrorSnackbar(getString(R.string.inbox_digitalized_help_message));
        }
    }

    /**
     * Prepares the single item for a digitalized signature. Servers at 3.0.0 or later use
     * prepareSignPlatform with the PLATFORM_DIGITALIZED method and requestId; older ones use the
     * legacy pre-sign call. The temporal requests returned go to signDigitalizedFromList.
     */
    public void signDigitalizedBatch(){
        try {
            List<Long> itemIds = new ArrayList<>(1);
            itemIds.add(messageId);
            AppPreferences prefs = AppPreferences.getInstance();
            Settings settings = prefs.getSettings(this.getApplicationContext());
            String version = settings.getVersion();
            List<TemporalRequest> requests;
            if(InboxHelper.getInstance().isVersionSupported(version, "3.0.0")){
                InboxApiClient api = InboxApiClient.getInstance();
                requests = api.prepareSignPlatform(
                    this,
                    AppPreferences.getInstance().getUserId(this),
                    itemIds,
                    SignatureMethod.PLATFORM_DIGITALIZED,
                    requestId);
            }else{
                List<TemporalRequest> legacyRequest = InboxApiClient.getInstance().preDigitalizedSignUserRequests(
                    this,
                    AppPreferences.getInstance().getUserId(this),
                    itemIds);
                requests = legacyRequest;
            }
            signDigitalizedFromList(requests);
        } catch (NetworkException e) {
            dismissAndShowNetworkError(e, getString(R.string.inbox_error_preparing_sign));
        }
    }

    public void signDigitalizedFromList(List<TemporalRequest> docs){
        // One item was sent, so exactly one temporal request is expected; zero or several close
        // the progress dialog and show the preparing-sign error.
        if(docs.size() == 1){
            TemporalRequest doc = docs.get(0);
            signBiometric(doc.getTemporalTalvivanId());
        }else{
            dismissDialog();
            showErrorSnackbar(getString(R.string.inbox_error_preparing_sign));
        }
    }

    @Override
    public void onBackPressed(){
        // Outside signing mode, back returns a cancelled result to the caller; in signing mode it
        // needs the double-press confirmation.
        if(!isSigning){
            returnToCaller();
        }else {
            handleDigitalizedExit();
        }
    }

    /**
     * Different options menu for initial and signing mode
     * @param menu menu
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {// Inflate the menu; this adds items to the action bar if it is present.
        // Runs again after each invalidateOptionsMenu, so the menu follows isSigning as
        // showDigitalizedPdf and handleDigitalizedExit switch it.
        if(isSigning){
            getMenuInflater().inflate(R.menu.menu_detail_signing, menu);
            tintMenuItems(menu);
            return true;
        }
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        tintMenuItems(menu);
        return true;
    }


    /**
     * Navigate to previous activity
     */
    private void returnToCaller() {
        // RESULT_CANCELED with the message id tells the caller the item was left without an
        // action.
        Intent result = new Intent();
        result.putExtra(EXTRA_MESSAGE_ID, messageId);
        setResult(Activity.RESULT_CANCELED, result);
        finish();
    }

    /**
     * Handles extra exit action for signing digitalized signature actions
     */
    private void handleDigitalizedExit(){
        // The first press sets exitPending and shows a 3000 ms confirmation snackbar; the callback
        // registered on it clears exitPending once it is dismissed. A second press while it is
        // pending closes the snackbar, leaves signing mode, rebuilds the menu and fades both PDF
        // frames out.
        if(exitPending){
            if(exitSnackbar != null && exitSnackbar.isShown())
                exitSnackbar.dismiss();
            isSigning = false;
            invalidateOptionsMenu();
            pdfViewerFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            pdfViewerFrame.setVisibility(View.GONE);
            pdfContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            pdfContainer.setVisibility(View.GONE);
        }else{
            exitPending = true;
            exitSnackbar = createInfoMessage(getString(R.string.inbox_digitalized_confirm_exit), 3000);
            exitSnackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    exitPending = false;
                }
            });
            exitSnackbar.show();
        }
    }

    /**
     * Generate menu item behavior
     * @param item item selected
     * @return super value
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow behaves exactly like the back key. The confirm item starts
        // signing of the placed stamps and then falls through to the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(!isSigning){
                    returnToCaller();
                }else{
                    handleDigitalizedExit();
                }
                return true;
            case R.id.action_confirm_digitalized_signature:
                this.loadDigitalizedPages();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request 100 resumes the method in signatureLevel once permission is granted: PLATFORM
        // lists certificates, PLATFORM_DIGITALIZED goes on to the location check, FORTRESS runs
        // its flow. A refusal shows one of two messages depending on the READ_EXTERNAL_STORAGE
        // rationale check. Request 200 opens the signer with location tracking when granted, and
        // otherwise after the user confirms the shown message, without tracking.
        switch (requestCode) {
            case 100: {
                // An interrupted request delivers empty results, which this length check treats as
                // a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(this.signatureLevel == SignatureMethod.PLATFORM){
                        signPlatformCert();
                    }else if(this.signatureLevel == SignatureMethod.PLATFORM_DIGITALIZED){
                        if(checkLocationPermission()){
                            showDigitalizedSigner(true);
                        }
                    }else if(this.signatureLevel == SignatureMethod.FORTRESS){
                        signFortressFlow();
                    }
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(DocumentDetailActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showStoragePermissionDenied();
                } else {
                    showStoragePermissionRationale();
                }
                break;
            }
            case 200: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDigitalizedSigner(true);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(DocumentDetailActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    TalviVanActivity.ActionCallback callback = new TalviVanActivity.ActionCallback() {
                        @Override
                        public void onConfirm() {
                            showDigitalizedSigner(false);
                        }
                    };
                    showLocationPermissionDenied(callback);
                } else {
                    TalviVanActivity.ActionCallback callback = new TalviVanActivity.ActionCallback() {
                        @Override
                        public void onConfirm() {
                            showDigitalizedSigner(false);
                        }
                    };
                    showLocationPermissionRationale(callback);
                }
                break;
            }
            default:
                //noop
        }

    }

    /**
     * Download selected document contents
     * Triggers download only for old inbox versions
     */
    public void openDocument(){
        // Used for servers older than 3.0.0. The signed document is downloaded by message id. When
        // isSingleNonPdf holds for documents, it is saved as "signed_document.pdf" and opened in
        // the viewer; otherwise it is saved as "signed_document.xml" and opened as plain text.
        try {
            InboxApiClient api = InboxApiClient.getInstance();
            InputStream is = api.downloadSignedDocument(this, messageId);
            String fileName, mimeType;
            InboxHelper helper = InboxHelper.getInstance();
            if(helper.isSingleNonPdf(documents)){
                fileName = "signed_document.pdf";
                FileStorage storage = FileStorage.getInstance();
                File file = storage.copyToFile(is, FileStorage.getInstance().getFilesPath(getApplicationContext()), fileName);
                ViewerActivity_.builder(this)
                        .setDocumentPath(file.getPath())
                        .setMimeType("application/pdf")
                        .start();
            }else {
                fileName = "signed_document.xml";
                FileStorage storage = FileStorage.getInstance();
                File file = storage.copyToFile(is, FileStorage.getInstance().getFilesPath(getApplicationContext()), fileName);
                InboxHelper.getInstance().openFile(this, file, "text/plain");
            }
        } catch (NetworkException e) {
            handleNetworkError(e, getString(R.string.inbox_document_download_error), TalviVanActivity.FeedbackType.SNACKBAR);
        } catch (IOException e) {
            Log.e(getClass().getCanonicalName(), e.getLocalizedMessage());
            showErrorSnackbar(getString(R.string.inbox_document_download_error));
        }
    }

    /**
     * Miscelaneous for approving selected document
     */
    public void approveDocument() {
        // Sends a one-element id list with requestId; onApproved leaves the screen on success, and
        // a network error closes the progress dialog and shows the message.
        try {
            InboxApiClient api = InboxApiClient.getInstance();
            AppPreferences prefs = AppPreferences.getInstance();
            List<Long> actions = new ArrayList<>(1);
            actions.add(messageId);
            okhttp3.ResponseBody response = api.approveRequests(this, prefs.getUserId(this), actions, requestId);
            onApproved(response);
        } catch (NetworkException exception) {
            dismissAndShowNetworkError(exception, getString(R.string.inbox_error_approving));
        }
    }

    /**
     * The chosen reason's id and the typed comment go with the item id, so a reason must be
     * selected before this runs.
     */
    public void rejectDocument(ActionReason rejectReason, String commentText) {
        try {
            List<Long> actions = new ArrayList<>();
            actions.add(messageId);
            InboxApiClient api = InboxApiClient.getInstance();
            AppPreferences prefs = AppPreferences.getInstance();
            okhttp3.ResponseBody response = api.rejectUserRequests(this, prefs.getUserId(this), commentText, actions, rejectReason.getId());
            onRejected(response);
        } catch (NetworkException exception) {
            dismissAndShowNetworkError(exception, getString(R.string.inbox_error_rejecting));
        }
    }

    /**
     * The reasons are copied into a new list that replaces the field, and refreshRejectList hands
     * that list to the open dialog; a network error closes the dialog.
     */
    public void loadRejectReasons() {
        try {
            InboxApiClient api = InboxApiClient.getInstance();
            List<ActionReason> reasons = api.getRejectReasons(this);
            rejectReasons = new ArrayList<>();
            rejectReasons.addAll(reasons);
            refreshRejectList();
        } catch (NetworkException exception) {
            onRejectReasonsError(exception);
        }
    }

    /**
     * The comment is posted with the folder status and item id; onCommentAdded then reloads the
     * whole detail.
     */
    public void addComment(String commentText) {
        try {
            InboxApiClient api = InboxApiClient.getInstance();
            AppPreferences prefs = AppPreferences.getInstance();
            InboxDetail detail = api.postRequestComment(this, prefs.getUserId(this), status, messageId, commentText);
            onCommentAdded(detail);
        } catch (NetworkException exception) {
            dismissAndShowNetworkError(exception, getString(R.string.inbox_error_adding_comment));
        }
    }

    /**
     * Builds the return URL as the server URL plus "/fortressServlet" and prepares the item for
     * fortress signing; 3.0.0+ servers also get requestId. The returned URL opens in the web view
     * activity, started for a result. handleSigningResult reads the result or error extras such a
     * result carries.
     */
    public void signFortressFlow() {
        try {
            showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_preparing_sign));
            List<Long> itemIds = new ArrayList<>(1);
            itemIds.add(messageId);
            AppPreferences preferences = AppPreferences.getInstance();
            String backUrl = preferences.getServerUrl(this) + "/fortressServlet";
            UrlResponse response;
            String version = preferences.getSettings(this.getApplicationContext()).getVersion();
            if(InboxHelper.getInstance().isVersionSupported(version, "3.0.0")){
                InboxApiClient api = InboxApiClient.getInstance();
                response = api.prepareSignFortress(this, AppPreferences.getInstance().getUserId(this), itemIds, backUrl, requestId);
            }else{
                InboxApiClient api = InboxApiClient.getInstance();
                response = api.prepareSignFortressLegacy(this, AppPreferences.getInstance().getUserId(this), itemIds, backUrl);
            }
            openWebView(response);
        } catch (NetworkException exception) {
            dismissAndShowNetworkError(exception, getString(R.string.inbox_error_preparing_sign));
        }
    }

    /**
     * Gets temporal requests for the item: 3.0.0+ servers through prepareSignPlatform with the
     * PLATFORM method, older ones through the legacy pre-sign call. The temporal ids are then
     * signed locally. A ServerException shows its error response as a toast; other network errors
     * show a snackbar, and both close the progress dialog first.
     */
    public void signWithPlatformCert(CertificateInfo info, String password) {
        try {
            List<Long> actions = new ArrayList<>(1);
            actions.add(messageId);
            InboxApiClient api = InboxApiClient.getInstance();
            List<TemporalRequest> listDocs;
            AppPreferences preferences = AppPreferences.getInstance();
            String version = preferences.getSettings(this.getApplicationContext()).getVersion();
            if(InboxHelper.getInstance().isVersionSupported(version, "3.0.0")){
                listDocs = api.prepareSignPlatform(
                        this,
                        AppPreferences.getInstance().getUserId(this),
                        actions,
                        SignatureMethod.PLATFORM,
                        requestId);
            }else{
                List<TemporalRequest> legacyDocs = api.preSignUserRequestsLegacy(
                        this,
                        AppPreferences.getInstance().getUserId(this),
                        actions);
                listDocs = legacyDocs;
            }
            signWithRecipients(listDocs, info, password);
        } catch (ServerException ex) {
            dismissDialog();
            ErrorResponse errorCode = ex.getErrorResponse();
            handleError(errorCode, getString(R.string.inbox_error_preparing_sign), TalviVanActivity.FeedbackType.TOAST);
        } catch (NetworkException exception) {
            dismissDialog();
            handleNetworkError(exception, getString(R.string.inbox_error_preparing_sign), TalviVanActivity.FeedbackType.SNACKBAR);
        }
    }

    /**
     * Joins all temporal ids with ";" into one signature value: ids "a1" and "b2" become "a1;b2",
     * which markSignedDocuments later splits again.
     */
    public void signWithRecipients(List<TemporalRequest> requests, CertificateInfo info, String password) {
        List<String> temporalIds = new ArrayList<String>();
        for(TemporalRequest request: requests){
            temporalIds.add(request.getTemporalTalvivanId());
        }
        signWithCertificate(info, password, TextUtils.join(";", temporalIds));
    }

    /**
     * Miscellaneous for creating a biometric signature
     */
    public void signBiometric(final String temporalId) {
        // Turns the placed stamps into one PageStroke per page, each stamp adding one point, and
        // stores them in signatureHolder with the pad's max and min pressure as text. A biometric
        // SignatureRequest carrying the temporal id is then signed through SignFacade, and the
        // returned id is marked as a digitalized signature. A certificate error shows a dedicated
        // message; other failures show the exception text.
        try {

            Map<Integer, PageStroke> biometricStrokes = new HashMap<>();
            int yOffset, xOffset;
            for (PdfBitmap bmp: pdfFragment.getBitmapList()){
                PageStroke pageStroke = biometricStrokes.get(bmp.getPage());
                if(pageStroke == null)
                    pageStroke = new PageStroke(bmp.getPage());
                // Each stamp's x and y are shifted back by half its size: a stamp at (300, 200)
                // that is 100 wide and 50 high gives the point (250, 175). Integer division drops
                // odd halves.
                xOffset = bmp.getX() - (bmp.getWidth() / 2);
                yOffset = bmp.getY() - (bmp.getHeight()/2);
                pageStroke.getPoints().add(new Point(xOffset, yOffset));
                biometricStrokes.put(bmp.getPage(), pageStroke);
            }
            // Strokes come from a HashMap, so their order does not follow page numbers.
            List<PageStroke> strokes = new ArrayList<PageStroke>(biometricStrokes.values());
            signatureHolder.setStrokes(strokes);
            signatureHolder.setSensorInfo(SignatureManager.getInstance().getMaxPressure() + "");
            signatureHolder.setNotes(SignatureManager.getInstance().getMinPressure() + "");
            SignatureRequest request = new SignatureRequest(getServerHost(), getAppName(), getClientId());
            request.setSignatureValue(temporalId);
            request.setCertificate(ActionType.biometric);
            String signedTemporalId = SignFacade.signWithRequest(this, request, signatureHolder);
            signPdfWithSignature(signedTemporalId);
        } catch (GenericException exception) {
            if (exception.getCode() == ErrorCode.ERROR_WITH_CERTIFICATE.code) {
                showError(getString(R.string.inbox_biometric_pem_error));
            } else {
                showError(exception.getMessage());
            }
        }
    }

    /**
     * Sign document with pin or password
     * @param info object with choosen certificate data
     * @param signatureValue temporal ids of the documents, separated by ";"
     */
    public void signWithCertificate(CertificateInfo info, String pin, String signatureValue) {
        // buildCredentials provides the base request, and the joined temporal ids become its
        // signature value. It is signed with SHA256withRSA using the given certificate and PIN,
        // and the returned id is marked as a non-digitalized signature. Signing failures go to
        // showGenericError.
        SignatureRequest request = buildCredentials();
        request.setSignatureValue(signatureValue);
        try {
            request.setAlgorithm(SignatureAlgorithm.SHA256withRSA);
            String temporalId = SignFacade.signWithPin(this, request, info, pin);
            markSignedDocuments(temporalId, false);
        } catch (GenericException exception) {
            exception.printStackTrace();
            showGenericError(exception);
        }
    }

    /**
     * Request signature with selected defined pin or sms code
     * @param operation operation data
     * @param type signature method
     */
    void showPinDialog(final OperationCode operation, final SignatureMethod type) {
        // Closes the preparing progress dialog and shows an OTP entry dialog for the given method.
        // On entry it shows signing progress and sends the server's operation code with the typed
        // code; closing the dialog does nothing further.
        dismissDialog();
        SmsOtpDialog.SmsOtpDialogBuilder builder = SmsOtpDialog.newBuilder();
        builder.setOtpType(type);
        pinDialog = builder.build();
        pinDialog.setListener(new BaseOtpDialog.OtpDialogListener() {
            @Override
            public void onCodeEntered(String pin) {
                showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_signing_single));
                showPinDialogCode(operation.getOperationCode(), pin);
            }

            @Override
            public void onClosed() {
            }
        });
        showFragment(pinDialog);
    }

    /**
     * Used for both SMS and mail OTP, since showPinDialog routes both methods here; a network
     * error closes the progress dialog and shows the message.
     */
    void showPinDialogCode(String operationCode, String pin) {
        try {
            AppPreferences prefs = AppPreferences.getInstance();
            InboxApiClient api = InboxApiClient.getInstance();
            okhttp3.ResponseBody response = api.signWithOtpSms(this, prefs.getUserId(this), requestId, messageId, operationCode, pin);
            onSigned(response);
        } catch (NetworkException exception) {
            dismissAndShowNetworkError(exception, getString(R.string.inbox_error_marking_sign));
        }
    }

    public void signMailOtp(final SignatureMethod type) {
        try {
            // Arrays.asList over the one-element array gives the fixed-size id list the mail call
            // takes.
            Long[] externalMessageIds = {messageId};
            List<Long> messages = Arrays.asList(externalMessageIds);
            InboxApiClient api = InboxApiClient.getInstance();
            OperationCode helpCode = api.prepareSignOtpMail(this, AppPreferences.getInstance().getUserId(this), requestId, messages);
            showPinDialog(helpCode, type);
        } catch (NetworkException exception) {
            dismissAndShowNetworkError(exception, getString(R.string.inbox_error_preparing_sign));
        }
    }

    public void signSmsOtp(final SignatureMethod type) {
        try {
            InboxApiClient api = InboxApiClient.getInstance();
            AppPreferences prefs = AppPreferences.getInstance();
            // The operation code returned by the server must be sent back with the typed code in
            // showPinDialogCode.
            OperationCode helpCode = api.prepareSignWithOtpSms(this, prefs.getUserId(this), requestId, messageId);
            showPinDialog(helpCode, type);
        } catch (NetworkException exception) {
            dismissAndShowNetworkError(exception, getString(R.string.inbox_error_preparing_sign));
        }
    }

    /**
     * Reports the fortress result. Servers at 3.0.0 or later receive the item list, requestId and
     * temporal id; older servers the item list and temporal id only. onSigned then leaves the
     * screen.
     */
    public void markDocumentSigned(String temporalId) {
        try {
            okhttp3.ResponseBody response;
            AppPreferences prefs = AppPreferences.getInstance();
            String version = prefs.getSettings(this.getApplicationContext()).getVersion();
            if(InboxHelper.getInstance().isVersionSupported(version, "3.0.0")){
                List<Long> actions = new ArrayList<>(1);
                actions.add(messageId);
                InboxApiClient api = InboxApiClient.getInstance();
                response = api.signFortress(this, AppPreferences.getInstance().getUserId(this), actions, requestId, temporalId);
            }else{
                List<Long> itemIds = new ArrayList<>(1);
                itemIds.add(messageId);
                InboxApiClient api = InboxApiClient.getInstance();
                response = api.signFortressLegacy(this, AppPreferences.getInstance().getUserId(this), itemIds, temporalId);
            }
            onSigned(response);
        } catch (NetworkException exception) {
            dismissAndShowNetworkError(exception, getString(R.string.inbox_error_marking_sign));
        }
    }

    /**
     * Shared failure path: closes the progress dialog, then shows the network error with the given
     * message.
     */
    public void dismissAndShowNetworkError(NetworkException exception, String msg){
        dismissDialog();
        showNetworkError(exception, msg);
    }

    public void signPdfWithSignature(String temporalId){
        // true marks the result as digitalized, choosing PLATFORM_DIGITALIZED on newer servers and
        // the digitalized flag on older ones.
        markSignedDocuments(temporalId, true);
    }

    /**
     * Opens the method picker with only the options selectSignatureLevel kept; the picked method
     * is routed by SignatureLevelListener.
     */
    public void chooseSignatureLevel(ArrayList<SignatureMethod> shownOptions) {
        SignTypeDialog.SignTypeDialogBuilder builder = SignTypeDialog.newBuilder();
        builder.withAvailableTypes(shownOptions);
        approveDialog = builder.build();
        approveDialog.setListener(new SignatureLevelListener());
        showFragment(approveDialog);
    }

    /**
     * Starts the signature flow for the type chosen in the dialog
     */
    private class SignatureLevelListener implements SignTypeDialogBase.SignTypeListener {

        /**
         * OTP methods arrive through onTypeSelected and go through signWithLevel; each other
         * method has its own callback that starts its flow directly.
         */
        @Override
        public void onTypeSelected(SignatureMethod method) {
            signWithLevel(method);
        }

        @Override
        public void onError(String title, String message) {

        }

        @Override
        public void onPlatformSelected() {
            signPlatform();
        }

        @Override
        public void onCosignSelected() {
            signCosign();
        }

        @Override
        public void onFortressSelected() {
            signFortress();
        }

        @Override
        public void onPlatformDigitalizedSelected() {
            signDigitalized();
        }

    }

    /**
     * Signature methods allowed by the signature level of the detail
     *
     * @return allowed methods, or null when every method is allowed
     */
    private List<SignatureMethod> getAllowedLevels() {
        // null means no restriction, both for a missing level and for ALL, and also for any string
        // that matches none of the known modes. CERTIFICATE_ONLY allows PLATFORM and FORTRESS.
        // CERTIFICATE_OTP_SMS adds SMS_OTP and MAIL_OTP, and CERTIFICATE_BIOMETRICS adds
        // PLATFORM_DIGITALIZED instead. COSIGN is in none of the lists, so any restricting level
        // removes it.
        List<SignatureMethod> fortressLevel = null;
        if ((detailLevel != null) && !detailLevel.equalsIgnoreCase(CertificateMode.ALL.name())) {
            if (detailLevel.equalsIgnoreCase(CertificateMode.CERTIFICATE_ONLY.name())) {
                fortressLevel = Arrays.asList(SignatureMethod.PLATFORM, SignatureMethod.FORTRESS);
            } else if (detailLevel.equalsIgnoreCase(CertificateMode.CERTIFICATE_OTP_SMS.name())) {
                fortressLevel = Arrays.asList(
                    SignatureMethod.PLATFORM,
                    SignatureMethod.FORTRESS,
                    SignatureMethod.SMS_OTP,
                    SignatureMethod.MAIL_OTP);
            } else if (detailLevel.equalsIgnoreCase(CertificateMode.CERTIFICATE_BIOMETRICS.name())) {
                fortressLevel = Arrays.asList(SignatureMethod.PLATFORM, SignatureMethod.FORTRESS, SignatureMethod.PLATFORM_DIGITALIZED);
            }
        }
        return fortressLevel;
    }

   /**
    * Given the current assigned methods, generate popup to select levels
    */
    public void selectSignatureLevel() {
        // Builds the offered methods in a fixed order. For each method, contained is true when a
        // restriction list exists and lacks it, which drops the method. Example: level
        // CERTIFICATE_ONLY with every setting enabled leaves PLATFORM and FORTRESS, so the picker
        // opens with two options.
        List<SignatureMethod> levels = getAllowedLevels();
        ArrayList<SignatureMethod> shownOptions = new ArrayList<>();
        AppPreferences preferences = AppPreferences.getInstance();
        Settings settings = preferences.getSettings(this);
        User user = preferences.getUser(this);
        boolean contained, valid;
        boolean nonPdf = InboxHelper.getInstance().isSingleNonPdf(documents);
        // Digitalized signing also needs the setting enabled and isSingleNonPdf to hold for
        // documents.
        contained = (levels != null) && !levels.contains(SignatureMethod.PLATFORM_DIGITALIZED);
        valid = settings.isPlatformDigitalizedEnabled() && nonPdf && !contained;
        if(valid) shownOptions.add(SignatureMethod.PLATFORM_DIGITALIZED);
        contained = (levels != null) && !levels.contains(SignatureMethod.PLATFORM);
        if(settings.isPlatformEnabled() && !contained) shownOptions.add(SignatureMethod.PLATFORM);
        contained = (levels != null) && !levels.contains(SignatureMethod.FORTRESS);
        if(settings.isFortressEnabled() && !contained) shownOptions.add(SignatureMethod.FORTRESS);
        boolean is32Version = InboxHelper.getInstance().isVersionSupported(settings.getVersion(),"3.2.0");
        boolean is34Version = InboxHelper.getInstance().isVersionSupported(settings.getVersion(),"3.4.0");
        boolean allNonPdf = InboxHelper.getInstance().allNonPdf(documents);
        // COSIGN, SMS_OTP and MAIL_OTP all need allNonPdf to hold for documents, plus a non-empty
        // cosign username, phone or email on the stored user.
        boolean hasCosignUsername = allNonPdf && StringUtils.isNotEmpty(user.getCosignUsername());
        contained = (levels != null) && !levels.contains(SignatureMethod.COSIGN);
        valid = hasCosignUsername && settings.isCosignEnabled();
        // COSIGN and SMS_OTP need a 3.2.0+ server; MAIL_OTP below needs 3.4.0+.
        if(valid && is32Version && !contained) shownOptions.add(SignatureMethod.COSIGN);
        contained = (levels != null) && !levels.contains(SignatureMethod.SMS_OTP);
        valid = allNonPdf && StringUtils.isNotEmpty(user.getPhone()) && settings.isOtpsmsEnabled();
        if(valid && is32Version && !contained) shownOptions.add(SignatureMethod.SMS_OTP);
        contained = (levels != null) && !levels.contains(SignatureMethod.MAIL_OTP);
        valid = allNonPdf && StringUtils.isNotEmpty(user.getEmail()) && settings.isOtpMailEnabled();
        if(is34Version && valid && !contained) shownOptions.add(SignatureMethod.MAIL_OTP);
        // A single remaining method starts its flow directly without a picker; several open the
        // picker; none shows a not-supported toast.
        if(shownOptions.size() == 1){
            SignatureMethod level = shownOptions.get(0);
            switch (level){
                case PLATFORM:
                    signPlatform();
                    break;
                case FORTRESS:
                    signFortress();
                    break;
                case PLATFORM_DIGITALIZED:
                    signDigitalized();
                    break;
                case COSIGN:
                    signCosign();
                    break;
                case SMS_OTP:
                    signWithLevel(SignatureMethod.SMS_OTP);
                    break;
                case MAIL_OTP:
                    signWithLevel(SignatureMethod.MAIL_OTP);
                    break;
                default:
                    break;
            }
        }else if(shownOptions.size() > 1){
            chooseSignatureLevel(shownOptions);
        }else{
            showErrorToast(getString(R.string.signature_level_not_supported_one));
        }
    }

    /**
     * Maps the exception to a message, then shows it as a toast while a fragment is attached and
     * as a snackbar otherwise.
     */
    public void showGenericError(GenericException exception) {
        dismissDialog();
        String errorTxt = InboxHelper.getInstance().getErrorMessage(this, exception);
        if((currentFragment != null) && currentFragment.isAdded()){
            showErrorToast(errorTxt);
        }else{
            showErrorSnackbar(errorTxt);
        }

    }

    /**
     * Closes the progress dialog and opens the returned URL in the web view activity, started for
     * a result with request code 10.
     */
    public void openWebView(UrlResponse response) {
        dismissDialog();
        WebViewActivity_.builder(this).setUrl(response.getUrl()).startForResult(10);
    }

    /**
     * Splits the signed ids on ";": "a1;b2" gives two entries, each paired with messageId, and an
     * empty string still gives one empty entry. Servers at 3.0.0 or later get SignRequests with
     * requestId and a method chosen by the digitalized flag. Older servers get one request per id,
     * carrying the flag only when the 2.1.3 check passes. Success goes to onSigned.
     */
    public void markSignedDocuments(String temporalIdResponse, boolean isDigitalizedResponse) {
        try {
            okhttp3.ResponseBody response;
            List<com.talvivan.inbox.model.SignatureRequest> actions = new ArrayList<>();
            String ids[] = temporalIdResponse.split(";");
            AppPreferences preferences = AppPreferences.getInstance();
            String version = preferences.getSettings(this.getApplicationContext()).getVersion();
            if(InboxHelper.getInstance().isVersionSupported(version, "3.0.0")){
                ArrayList<SignRequest> signRequests = new ArrayList<>();
                for(String temporalId: ids) {
                    SignRequest request = new SignRequest(messageId, temporalId);
                    signRequests.add(request);
                }
                InboxApiClient api = InboxApiClient.getInstance();
                SignatureMethod signMethod = isDigitalizedResponse
                        ? SignatureMethod.PLATFORM_DIGITALIZED : SignatureMethod.PLATFORM;
                response = api.signPlatform(this, AppPreferences.getInstance().getUserId(this), signRequests, requestId, signMethod);
            }else{
                for(String temporalId: ids){
                    // Checked inside the loop, so it runs once per id, but its answer does not
                    // change between iterations.
                    boolean isV213Supported = InboxHelper.getInstance().isVersion213Supported(getApplicationContext());
                    com.talvivan.inbox.model.SignatureRequest request;
                    if(isV213Supported){
                        request = new DigitalSignatureRequest(messageId, temporalId, isDigitalizedResponse);
                    }else{
                        request = new com.talvivan.inbox.model.SignatureRequest(messageId, temporalId);
                    }
                    actions.add(request);
                }
                InboxApiClient api = InboxApiClient.getInstance();
                response = api.signUserRequests(this, AppPreferences.getInstance().getUserId(this), actions);
            }
            onSigned(response);
        } catch (NetworkException exception) {
            dismissAndShowNetworkError(exception, getString(R.string.inbox_error_marking_sign));
        }
    }

    /**
     * Handles the result returned by the signing web view
     */
    void handleSigningResult(Intent data){
        // A "result" extra is treated as the signed temporal id and marked through
        // markDocumentSigned under a progress dialog; an "error" extra is shown as a snackbar.
        // Null data, or data with neither extra, does nothing.
        if(data != null && data.hasExtra("result")){
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");
            showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_signing_single));
            markDocumentSigned(result);
        }else if (data != null && data.hasExtra("error")){
            Bundle bundle = data.getExtras();
            String error = bundle.getString("error");
            showErrorSnackbar(error);
        }
    }

}
