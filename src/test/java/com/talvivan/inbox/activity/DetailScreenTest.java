package com.talvivan.inbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.talvivan.inbox.StandInTest;
import com.talvivan.inbox.dialog.BaseOtpDialog;
import com.talvivan.inbox.dialog.CustomDialog;
import com.talvivan.inbox.dialog.RejectBaseDialog;
import com.talvivan.inbox.dialog.SignTypeDialogBase;
import com.talvivan.inbox.signe.R;

import app.signature.SignaturePadTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class DetailScreenTest extends StandInTest {

    /**
     * Storage permissions are granted up front for the tests that download documents. open always
     * passes folderIndex 0.
     */
    private DetailActivity_ open(long requestId, String folder) throws Exception {
        login("ana", "ana-secret");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = DetailActivity_.builder(app).messageId(requestId).folderType(folder).folderIndex(0).get();
        DetailActivity_ activity = Robolectric.buildActivity(DetailActivity_.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The two overloads read a TextView's text, either from the whole activity or from a single
     * row view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Asserts that the next started activity is MainActivity and returns its intent. Callers read
     * a boolean extra from it (successApproving, successRejecting or successSigning) that names
     * the outcome.
     */
    private static Intent backToInbox(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void requestDetailIsShown() throws Exception {
        // Request 101 in INBOX is the seeded holiday request; its body is the subject after a
        // review prefix.
        DetailActivity_ activity = open(101, "INBOX");
        assertEquals("Holiday request", text(activity, R.id.detail_request_subject));
        assertEquals("Please review: Holiday request", text(activity, R.id.detail_request_body));
        assertEquals("Human Resources", text(activity, R.id.detail_request_author));
    }

    @Test
    public void commentIsAddedAndListedFirst() throws Exception {
        DetailActivity_ activity = open(104, "WAITING");
        activity.findViewById(R.id.detail_comments_button).performClick();
        idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.popup_comments_comments_list_add_comment_button).performClick();
        ((EditText) popup.findViewById(R.id.popup_comments_new_comment_edit_text)).setText("Approved by phone");
        popup.findViewById(R.id.popup_comments_new_comment_send_comment_button).performClick();
        idle();
        // The server appends the comment at index 2, after two earlier ones. The popup's list
        // shows it first, ahead of the earlier Dates look right.
        JsonArray comments = server.getRequest(104).getAsJsonArray("comments");
        assertEquals("Approved by phone", comments.get(2).getAsJsonObject().get("content").getAsString());
        // The popup is fetched again after the send, and its list is laid out so that rows 0 and 1
        // exist.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.popup_comments_recycler_view);
        InboxScreenTest.layout(list);
        assertEquals("Approved by phone", text(list.getChildAt(0), R.id.comment_content));
        assertEquals("Dates look right", text(list.getChildAt(1), R.id.comment_content));
    }

    @Test
    public void approvalReturnsToTheInboxWithItsMessage() throws Exception {
        DetailActivity_ activity = open(103, "INBOX");
        // For request 103 the sign button leads to a confirmation CustomDialog whose positive
        // button approves. For 101 the same button offers sign types instead.
        activity.findViewById(R.id.detail_sign_button).performClick();
        idle();
        LoginScreenTest.find(activity, CustomDialog.class).getView().findViewById(R.id.custom_dialog_positive_button).performClick();
        idle();
        assertEquals("APPROVED", server.getRequest(103).get("state").getAsString());
        assertTrue(backToInbox(activity).getBooleanExtra("successApproving", false));
    }

    @Test
    public void rejectionReturnsToTheInboxWithItsMessage() throws Exception {
        DetailActivity_ activity = open(101, "INBOX");
        activity.findViewById(R.id.detail_reject_button).performClick();
        idle();
        RejectBaseDialog reject = LoginScreenTest.find(activity, RejectBaseDialog.class);
        reject.getView().findViewById(R.id.reject_dialog_pos_button).performClick();
        idle();
        assertEquals("REJECTED", server.getRequest(101).get("state").getAsString());
        assertTrue(backToInbox(activity).getBooleanExtra("successRejecting", false));
    }

    @Test
    public void signedWithTheEmailCode() throws Exception {
        DetailActivity_ activity = open(101, "INBOX");
        activity.findViewById(R.id.detail_sign_button).performClick();
        idle();
        LoginScreenTest.find(activity, SignTypeDialogBase.class).getView().findViewById(R.id.sign_type_mail_otp_button).performClick();
        idle();
        BaseOtpDialog otp = LoginScreenTest.find(activity, BaseOtpDialog.class);
        ((EditText) otp.getView().findViewById(R.id.dialog_sms_text)).setText(server.getOtpCode(server.lastOtpOperation()));
        otp.getView().findViewById(R.id.dialog_sms_continue).performClick();
        idle();
        // A mail code signature is recorded as otp-mail, and the inbox is told of the signing.
        assertEquals("otp-mail", server.getRequest(101).get("signedWith").getAsString());
        assertTrue(backToInbox(activity).getBooleanExtra("successSigning", false));
    }

    @Test
    public void documentIsDownloadedAndShownInTheViewer() throws Exception {
        DetailActivity_ activity = open(101, "INBOX");
        activity.findViewById(R.id.detail_attachments_button).performClick();
        idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        // Opening the first original file makes the app download it and start ViewerActivity with
        // the file's path in documentPath.
        RecyclerView originals = popup.findViewById(R.id.popup_original_files_recycler_view);
        InboxScreenTest.layout(originals);
        originals.getChildAt(0).performClick();
        idle();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerActivity_.class.getName(), viewer.getComponent().getClassName());
        File file = new File(viewer.getStringExtra("documentPath"));
        assertTrue(file.length() > 0);

        // The viewer is built from that same intent. In the test, its doc_viewer shows a TextView
        // holding the file name as its first child.
        ViewerActivity_ screen = Robolectric.buildActivity(ViewerActivity_.class, viewer).setup().get();
        idle();
        TextView page = (TextView) ((android.view.ViewGroup) screen.findViewById(R.id.doc_viewer)).getChildAt(0);
        assertEquals(file.getName(), page.getText().toString());
    }

    @Test
    public void completedAnnexOpensInAnotherAppThroughTheFileProvider() throws Exception {
        DetailActivity_ activity = open(106, "COMPLETED");
        activity.findViewById(R.id.detail_attachments_button).performClick();
        idle();
        RecyclerView annexes = ShadowDialog.getLatestDialog().findViewById(R.id.popup_attachments_attached_files_recycler_view);
        InboxScreenTest.layout(annexes);
        annexes.getChildAt(0).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Opening an annex starts a chooser whose EXTRA_INTENT is the view intent. That intent's
        // content URI goes through the app's file provider authority, and reading it returns the
        // annex text.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.talvivan.inbox.signe.files/signed_document.txt", view.getData().toString());
        try (java.io.InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertEquals("Annex of Signed agreement", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void signedWithAPkcs12FileAndItsPin() throws Exception {
        // The PKCS#12 file is written before the screen opens so that the certificate picker lists
        // it as its first row.
        com.talvivan.inbox.TestCertificates.ana();
        DetailActivity_ activity = open(102, "INBOX");
        chooseSignType(activity, R.id.sign_type_certificate_button);
        android.view.View picker = LoginScreenTest.find(activity, com.talvivan.inbox.dialog.CertificateSelectionDialogBase.class).getView();
        RecyclerView certificates = picker.findViewById(R.id.dialog_certificate_selection_list);
        InboxScreenTest.layout(certificates);
        // The first row is that file, and its PIN is typed before confirming.
        certificates.getChildAt(0).findViewById(R.id.unselected_item_root_view).performClick();
        ((EditText) picker.findViewById(R.id.dialog_certificate_selection_password_edit_text)).setText(com.talvivan.inbox.TestCertificates.PIN);
        picker.findViewById(R.id.dialog_certificate_selection_pos_button).performClick();
        idle();
        // The server records a file certificate signature as platform.
        assertEquals("platform", server.getRequest(102).get("signedWith").getAsString());
        assertTrue(backToInbox(activity).getBooleanExtra("successSigning", false));
    }

    @Test
    public void signedWithACitizenCardThroughTheSmartcardListsOwnButtons() throws Exception {
        // The paired reader holds a citizen card built with 1234, the same value later typed as
        // PIN in the smartcard list. The tag is not a DNIe, so the app reaches the card through
        // the reader.
        android.nfc.Tag tag = insertInPairedReader(new com.talvivan.standin.StandInCitizenCard("1234", "Ana", "Garcia Lopez", "12345678Z"));
        DetailActivity_ activity = open(102, "INBOX");
        chooseSignType(activity, R.id.sign_type_certificate_button);
        LoginScreenTest.find(activity, com.talvivan.inbox.dialog.CertificateSelectionDialog.class).getView()
                .findViewById(R.id.dialog_certificate_smartcard_button).performClick();
        idle();
        android.view.View can = LoginScreenTest.find(activity, com.talvivan.inbox.dialog.CanBaseDialog.class).getView();
        ((EditText) can.findViewById(R.id.dialog_can)).setText("123456");
        can.findViewById(R.id.dialog_can_nfc_continue).performClick();
        idle();
        // The discovered tag reaches the activity through onNewIntent with ACTION_TAG_DISCOVERED,
        // as NFC dispatch would deliver it. After this, the card's certificates are listed.
        activity.onNewIntent(new Intent(android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(android.nfc.NfcAdapter.EXTRA_TAG, tag));
        idle();
        android.view.View list = LoginScreenTest.find(activity, com.talvivan.inbox.dialog.SmartcardCertificatesDialog.class).getView();
        RecyclerView certificates = list.findViewById(R.id.dialog_smartcard_certificate_selection_list);
        InboxScreenTest.layout(certificates);
        // The first of the card's certificates is chosen and signed with PIN 1234; the server
        // again records platform.
        certificates.getChildAt(0).findViewById(R.id.unselected_item_root_view).performClick();
        ((EditText) list.findViewById(R.id.dialog_smartcard_certificate_selection_password_edit_text)).setText("1234");
        list.findViewById(R.id.dialog_smartcard_certificate_selection_pos_button).performClick();
        idle();
        assertEquals("platform", server.getRequest(102).get("signedWith").getAsString());
        assertTrue(backToInbox(activity).getBooleanExtra("successSigning", false));
    }

    @Test
    public void legacyServerSignedDocumentIsDownloadedToTheViewer() throws Exception {
        // Version 2.13.0 puts the server on the legacy download path, where the download button
        // fetches the signed document. The file given to the viewer must equal the base64-decoded
        // content of the request's first signed attachment.
        server.setVersion("2.13.0");
        DetailActivity_ activity = open(106, "COMPLETED");
        activity.findViewById(R.id.detail_download_button).performClick();
        idle();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerActivity_.class.getName(), viewer.getComponent().getClassName());
        byte[] stored = java.util.Base64.getDecoder().decode(server.getRequest(106).getAsJsonArray("signedAttachments")
                .get(0).getAsJsonObject().get("content").getAsString());
        assertTrue(java.util.Arrays.equals(stored, java.nio.file.Files.readAllBytes(new File(viewer.getStringExtra("documentPath")).toPath())));
    }

    @Test
    public void workflowStatusListsWhoHasActed() throws Exception {
        DetailActivity_ activity = open(101, "INBOX");
        activity.findViewById(R.id.detail_status_button).performClick();
        idle();
        RecyclerView steps = ShadowDialog.getLatestDialog().findViewById(R.id.popup_status_recycler_view);
        InboxScreenTest.layout(steps);
        // The first step shows Ana with the read state. The row must be shorter than the list, so
        // it does not fill it.
        assertEquals("Ana", text(steps.getChildAt(0), R.id.view_status_user));
        assertEquals(app.getString(R.string.inbox_workflow_status_read), text(steps.getChildAt(0), R.id.view_status_state));
        assertTrue(steps.getChildAt(0).getHeight() < steps.getHeight());
    }

    @Test
    public void rejectedStepShowsItsReasonAndARecycledRowDropsIt() {
        android.view.View row = android.view.LayoutInflater.from(app).inflate(R.layout.view_status, null);
        com.talvivan.inbox.view.StatusViewHolder holder = new com.talvivan.inbox.view.StatusViewHolder(app, row);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // Gson reads these lenient single-quoted objects. The rejectReason Datos:falta firma is
        // split at the colon into the reason Datos and the explanation falta firma.
        holder.bind(gson.fromJson("{status:'DEVUELTO',user:'Ana',rejectReason:'Datos:falta firma'}", com.talvivan.inbox.model.UserWorkflow.class));
        assertEquals("Datos", text(row, R.id.view_status_reject_reason));
        assertEquals("falta firma", text(row, R.id.view_status_reject_explanation));
        // Binding the same holder to a step with no reject reason, as happens when a row is
        // recycled, must hide the reason view.
        holder.bind(gson.fromJson("{status:'FIRMADO',user:'Luis'}", com.talvivan.inbox.model.UserWorkflow.class));
        assertEquals(android.view.View.GONE, row.findViewById(R.id.view_status_reject_reason).getVisibility());
    }

    /**
     * Opens the sign type dialog from the sign button and presses one of its buttons. It idles
     * after each click so the dialog exists before it is searched.
     */
    private static void chooseSignType(DetailActivity_ activity, int button) {
        activity.findViewById(R.id.detail_sign_button).performClick();
        idle();
        LoginScreenTest.find(activity, SignTypeDialogBase.class).getView().findViewById(button).performClick();
        idle();
    }

    @Test
    public void signedOnTheServersWebPage() throws Exception {
        DetailActivity_ activity = open(101, "INBOX");
        // The fortress type signs on the server's web page, driven by the InboxScreenTest helper.
        chooseSignType(activity, R.id.sign_type_fortress_button);
        InboxScreenTest.signOnTheWebPage(activity);
        assertEquals("fortress", server.getRequest(101).get("signedWith").getAsString());
    }

    @Test
    public void signedWithTheManagersCertificate() throws Exception {
        DetailActivity_ activity = open(101, "INBOX");
        chooseSignType(activity, R.id.sign_type_cosign_button);
        // The manager's certificate steps are shared with InboxScreenTest, and the server records
        // them as cosign.
        InboxScreenTest.signWithTheManagersCertificate(activity);
        assertEquals("cosign", server.getRequest(101).get("signedWith").getAsString());
        assertTrue(backToInbox(activity).getBooleanExtra("successSigning", false));
    }

    @Test
    public void viewedDocumentIsSharedWithAnotherApp() throws Exception {
        login("ana", "ana-secret");
        // A short PDF header is written in the app's files path, and the viewer is given that file
        // with its MIME type. Sharing starts a chooser whose inner intent keeps application/pdf
        // and whose URI reads back the same bytes.
        File file = new File(com.talvivan.inbox.utils.FileStorage.getInstance().getFilesPath(app), "shared.pdf");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), "%PDF-1.4".getBytes("UTF-8"));
        Intent intent = ViewerActivity_.builder(app).setDocumentPath(file.getPath()).setMimeType("application/pdf").get();
        ViewerActivity_ viewer = Robolectric.buildActivity(ViewerActivity_.class, intent).setup().get();
        viewer.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_share));
        Intent view = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        try (java.io.InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertEquals("%PDF-1.4", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void handwrittenSignatureIsPlacedOnTheDocumentAndSigned() throws Exception {
        // Location permission is granted for the handwritten flow before the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DetailActivity_ activity = open(101, "INBOX");
        activity.findViewById(R.id.detail_sign_button).performClick();
        idle();
        android.view.View types = LoginScreenTest.find(activity, SignTypeDialogBase.class).getView();
        // The sign type dialog labels its email code and handwritten buttons with these strings.
        assertEquals(app.getString(R.string.inbox_otp_mail_signature_title), LoginScreenTest.label(types, R.id.sign_type_mail_otp_button));
        assertEquals(app.getString(R.string.inbox_sign_type_digitalized), LoginScreenTest.label(types, R.id.sign_type_digitalized_button));
        types.findViewById(R.id.sign_type_digitalized_button).performClick();
        idle();
        com.talvivan.inbox.dialog.DigitalizedSignatureDialog pad = LoginScreenTest.find(activity, com.talvivan.inbox.dialog.DigitalizedSignatureDialog.class);
        // Advancing the main looper by 100 ms runs the delayed work the pad dialog posts. The
        // canvas is then taken as child 0 of its frame and laid out at 400x200 by hand.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        android.widget.FrameLayout frame = pad.getView().findViewById(R.id.digitalized_signature_frame_layout);
        android.view.View canvas = frame.getChildAt(0);
        canvas.measure(android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(200, android.view.View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 400, 200);
        SignaturePadTest.stroke(canvas, 20, 300, 80, 0.3f, 0.6f, 0.8f, 0.5f);
        pad.getView().findViewById(R.id.digitalized_signature_sign_button).performClick();
        idle();

        // Confirming before a place is chosen only shows the help snackbar.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_confirm_digitalized_signature));
        idle();
        assertEquals(app.getString(R.string.inbox_digitalized_help_message), text(activity, com.google.android.material.R.id.snackbar_text));

        android.view.View page = ((android.view.ViewGroup) activity.findViewById(R.id.pdf_viewer)).getChildAt(0);
        long now = android.os.SystemClock.uptimeMillis();
        // A tap at (150,300) on the first page of the PDF viewer places the signature, and the
        // second confirm sends it. The server then records platform-digitalized with non-empty
        // biometric data.
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 150, 300, 0));
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 150, 300, 0));
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_confirm_digitalized_signature));
        idle();
        assertEquals("platform-digitalized", server.getRequest(101).get("signedWith").getAsString());
        assertTrue(server.getRequest(101).getAsJsonObject("handwrittenSignature").get("biometricData").getAsString().length() > 0);
    }

    @Test
    public void leavingReturnsTheRequestId() throws Exception {
        DetailActivity_ activity = open(101, "INBOX");
        // Going back ends the screen with RESULT_CANCELED and hands the request id back in
        // activityMessageId.
        activity.onBackPressed();
        assertEquals(101L, shadowOf(activity).getResultIntent().getLongExtra("activityMessageId", 0));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
