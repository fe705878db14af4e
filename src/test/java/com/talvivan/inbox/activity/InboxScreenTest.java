/*
 * Drives MainActivity_ under Robolectric against a StandInServer seeded with requests, and checks
 * the inbox list, drawer counts, search, paging, selection mode and each approve, reject and sign
 * path. Each test starts through open(), then works through the real views. Dialogs are found by
 * type among the support fragments with LoginScreenTest.find. After every action the tests call
 * idle() before asserting. Assertions read both the activity's views and the request state the
 * server stores, so a passing test shows the UI and the server agree. signOnTheWebPage and
 * signWithTheManagersCertificate are static and take any activity, so the same signing flows can
 * run from other screens.
 */
package com.talvivan.inbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvivan.inbox.StandInTest;
import com.talvivan.inbox.TestCertificates;
import com.talvivan.inbox.api.FortressPage;
import com.talvivan.inbox.dialog.BaseOtpDialog;
import com.talvivan.inbox.dialog.CosignDialog;
import com.talvivan.inbox.dialog.CosignSelectDialog;
import com.talvivan.inbox.dialog.CertificateSelectionDialogBase;
import com.talvivan.inbox.dialog.CustomDialog;
import com.talvivan.inbox.dialog.RejectBaseDialog;
import com.talvivan.inbox.dialog.SignTypeDialogBase;
import com.talvivan.inbox.model.Notification;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

public class InboxScreenTest extends StandInTest {

    /**
     * Logs in as the seed user ana before the activity is built, so MainActivity_ starts with a
     * stored user. setup() runs the lifecycle through resume. Callers assert on the list right
     * after this returns, for example three rows in inboxFolderListsTheWaitingRequests.
     */
    private MainActivity_ open() throws Exception {
        login("ana", "ana-secret");
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class, new Intent()).setup().get();
        idle();
        return activity;
    }

    static ListView list(MainActivity_ activity) {
        return activity.findViewById(R.id.main_messages_list);
    }

    /**
     * A ListView or RecyclerView creates its child rows only during layout, so this forces a
     * measure and layout at an exact 800 by 1600 pixels. Callers need this before getChildAt
     * returns rows. The height only has to fit every row a test touches.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 1600);
    }

    /** Long-presses the row of this request: selection mode with it selected. */
    private static void select(MainActivity_ activity, long requestId) {
        ListView list = list(activity);
        layout(list);
        // Matches on the adapter item's id rather than on a fixed position. This relies on child
        // index i being adapter position i, which holds while the list is laid out from the top.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((Notification) list.getAdapter().getItem(i)).getId() == requestId) {
                row.performLongClick();
                idle();
                return;
            }
        }
        // Reached when no laid-out row carries the id, either because the request is not in the
        // adapter or because it lies below the rows that fit.
        throw new AssertionError("Request " + requestId + " not listed");
    }

    /**
     * Presses the main sign button for the current selection. What follows depends on the request:
     * a confirmation for 103 or a sign-type choice for 101 and 102. Callers therefore look the
     * dialog up afterwards.
     */
    private static void act(MainActivity_ activity) {
        activity.findViewById(R.id.main_sign_button).performClick();
        idle();
    }

    /**
     * Matches subclasses, so a base type such as SignTypeDialogBase finds whichever concrete
     * dialog the activity shows. Throws AssertionError when none is attached.
     */
    private static <T> T dialog(MainActivity_ activity, Class<T> type) {
        return LoginScreenTest.find(activity, type);
    }

    /** Submits the server's signing page that the activity opened, and hands the page's result back. */
    static void signOnTheWebPage(Activity activity) throws Exception {
        // Consumes the next started-activity intent, so nothing else may be started between the
        // sign-type click and this call.
        Intent web = shadowOf(activity).getNextStartedActivity();
        WebViewActivity_ page = Robolectric.buildActivity(WebViewActivity_.class, web).setup().get();
        idle();
        WebView view = page.findViewById(R.id.webview);
        // A dynamic proxy implements WebResourceRequest: every boolean method returns false and
        // everything else returns null. The request therefore reports that it is not for the main
        // frame.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        // Reports a load error for that sub-resource with a null WebResourceError. The assertion
        // after it requires the page to stay open on such an error.
        shadowOf(view).getWebViewClient().onReceivedError(view, image, null);
        assertFalse(page.isFinishing());
        // Builds the redirect for the page URL with a null user name and the password.
        // shouldOverrideUrlLoading must return true, which means the web client intercepts that
        // URL instead of loading it.
        String redirect = FortressPage.redirect(web.getStringExtra("url"), null, "ana-secret");
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
        // Hands the page's result code and intent to the calling activity, matched to the intent
        // the page was started with, so the caller can finish signing.
        shadowOf(activity).receiveResult(web, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        idle();
    }

    /** Types the seed's manager credentials, keeps the offered certificate and types its PIN. */
    static void signWithTheManagersCertificate(FragmentActivity activity) {
        CosignDialog credentials = LoginScreenTest.find(activity, CosignDialog.class);
        ((EditText) credentials.getView().findViewById(R.id.dialog_cosign_username_text)).setText("BOSS");
        ((EditText) credentials.getView().findViewById(R.id.dialog_cosign_password_text)).setText("boss-secret");
        // Continuing with the manager credentials must bring up CosignSelectDialog. If the first
        // dialog did not advance, find throws.
        credentials.getView().findViewById(R.id.dialog_cosign_continue).performClick();
        idle();
        CosignSelectDialog picker = LoginScreenTest.find(activity, CosignSelectDialog.class);
        ((EditText) picker.getView().findViewById(R.id.dialog_cosign_sms)).setText("4321");
        picker.getView().findViewById(R.id.dialog_cosign_selection_pos_button).performClick();
        idle();
    }

    @Test
    public void inboxFolderListsTheWaitingRequests() throws Exception {
        MainActivity_ activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_list_layout).getVisibility());
        // The seed's inbox holds three waiting requests. Row 0 is Contract renewal, which
        // tappedRequestOpensItsDetail shows has id 103.
        assertEquals(3, list(activity).getAdapter().getCount());
        assertEquals("Contract renewal", ((Notification) list(activity).getAdapter().getItem(0)).getSubject());
    }

    @Test
    public void pullToRefreshShowsWhatChangedOnTheServer() throws Exception {
        MainActivity_ activity = open();
        // Approves request 103 through the API client directly, bypassing the UI, so the list
        // still shows three rows until a refresh.
        com.talvivan.inbox.api.InboxApiClient.getInstance().approveRequests(app, 1L, java.util.Arrays.asList(103L), null);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull = activity.findViewById(R.id.main_swipe_refresh_layout);
        // The refresh listener is read from SwipeRefreshLayout's mListener field and called by
        // hand, in place of a swipe gesture. Afterwards the approved request must be gone: 3 - 1 =
        // 2.
        ReflectionHelpers.<androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        idle();
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    @Test
    public void drawerCountsEachFolderAndOpensIt() throws Exception {
        MainActivity_ activity = open();
        RecyclerView drawer = activity.findViewById(R.id.drawer_navigation_recycler_view);
        layout(drawer);
        View waiting = null;
        // Builds one line of title=count pairs. The count is left blank when the unread badge is
        // hidden, as for Completed. Rows without a title view are skipped.
        StringBuilder counts = new StringBuilder();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            TextView title = row.findViewById(R.id.drawer_list_item_title);
            TextView unread = row.findViewById(R.id.drawer_list_item_unread);
            if (title == null) {
                continue;
            }
            counts.append(title.getText()).append('=').append(unread.getVisibility() == View.VISIBLE ? unread.getText() : "").append(' ');
            if (title.getText().toString().equals(activity.getString(R.string.inbox_folder_waiting))) {
                waiting = row;
            }
        }
        assertEquals("Inbox=3 Waiting for others=1 Expired=1 Completed= ", counts.toString());
        // Clicking the waiting folder reloads the list from that folder. Its only request is 104.
        waiting.findViewById(R.id.drawer_list_item_root_view).performClick();
        idle();
        assertEquals(104L, (long) ((Notification) list(activity).getAdapter().getItem(0)).getId());
    }

    @Test
    public void selectAllActsOnEveryListedRequest() throws Exception {
        MainActivity_ activity = open();
        // Select all comes from the options menu, so no long-press is needed to enter selection
        // mode. Rejecting with no reason must then reject all three inbox requests, 101 to 103.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        idle();
        activity.findViewById(R.id.main_reject_button).performClick();
        idle();
        dialog(activity, RejectBaseDialog.class).getView().findViewById(R.id.reject_dialog_pos_button).performClick();
        idle();
        for (long id : new long[]{101, 102, 103}) {
            assertEquals("REJECTED", server.getRequest(id).get("state").getAsString());
        }
    }

    @Test
    public void backCancelsTheSelectionThenOffersToExit() throws Exception {
        MainActivity_ activity = open();
        select(activity, 101);
        // The first back press only leaves selection mode and hides the bottom action bar. The
        // second press shows the exit CustomDialog, and its positive button finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.main_bottom_layout).getVisibility());
        activity.onBackPressed();
        idle();
        dialog(activity, CustomDialog.class).getView().findViewById(R.id.custom_dialog_positive_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rejectingProgressKeepsItsRedTitle() throws Exception {
        MainActivity_ activity = open();
        // Calls showDismissibleDialog directly with a Rejecting message. The dialog's title
        // background must be a ColorDrawable in reject_primary.
        activity.showDismissibleDialog("Loading", "Rejecting");
        idle();
        View title = dialog(activity, CustomDialog.class).getView().findViewById(R.id.custom_dialog_title);
        assertEquals(app.getColor(R.color.reject_primary), ((android.graphics.drawable.ColorDrawable) title.getBackground()).getColor());
    }

    @Test
    public void returningFromASignedDetailSaysSo() throws Exception {
        login("ana", "ana-secret");
        // withSuccessSigning(true) marks the return from a signed detail. On start the activity
        // must show a custom toast whose toast_title reads inbox_sign_signed.
        Intent back = MainActivity_.newIntentBuilder(app).withSuccessSigning(true).get();
        Robolectric.buildActivity(MainActivity_.class, back).setup();
        idle();
        TextView title = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_title);
        assertEquals(app.getString(R.string.inbox_sign_signed), title.getText().toString());
    }

    @Test
    public void legacyServerListsTheFolderAndCountsItsUnread() throws Exception {
        // Version 2.13.0 is set before open, so the whole session runs against the older server.
        // It must still give three rows and a badge of 3 on the first drawer row.
        server.setVersion("2.13.0");
        MainActivity_ activity = open();
        assertEquals(3, list(activity).getAdapter().getCount());
        RecyclerView drawer = activity.findViewById(R.id.drawer_navigation_recycler_view);
        layout(drawer);
        assertEquals("3", ((TextView) drawer.getChildAt(0).findViewById(R.id.drawer_list_item_unread)).getText().toString());
    }

    @Test
    public void aFullPageOffersTheNextOne() throws Exception {
        // Restarts the server with the seed plus 57 copies of its first request, ids 1000 to 1056.
        // That gives 3 + 57 = 60 requests, more than one page.
        server.stop();
        JsonObject seed;
        try (Reader in = new InputStreamReader(StandInServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        JsonArray requests = seed.getAsJsonArray("requests");
        JsonObject first = requests.get(0).getAsJsonObject();
        for (int id = 1000; id < 1057; id++) {
            JsonObject copy = first.deepCopy();
            copy.addProperty("id", id);
            requests.add(copy);
        }
        server = new StandInServer(seed);
        server.start(0);
        MainActivity_ activity = open();
        ListView list = list(activity);
        // The adapter count includes footer views, hence the subtraction. The first page holds 50
        // requests, and one footer offers more.
        assertEquals(50, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        // Keeps the port so the server can come back on the same address after it is stopped.
        int port = java.net.URI.create(server.getBaseUrl()).getPort();
        server.stop();
        // loadMore while the server is down must fail and leave the footer in place, so loading
        // can be tried again.
        activity.loadMore();
        idle();
        assertEquals(1, list.getFooterViewsCount());
        server.start(port);
        // With the server back, the second page adds the remaining 10. Nothing is left to fetch,
        // so the footer goes: 50 + 10 = 60 rows and no footer.
        activity.loadMore();
        idle();
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(60, list.getAdapter().getCount());
    }

    @Test
    public void searchFiltersFromThreeCharacters() throws Exception {
        MainActivity_ activity = open();
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // co has two characters, below the three-character threshold, so all three requests stay
        // listed. expense narrows the list to one.
        search.setQuery("co", false);
        assertEquals(3, list(activity).getAdapter().getCount());
        search.setQuery("expense", false);
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void selectedRequestIsApproved() throws Exception {
        MainActivity_ activity = open();
        // Long-pressing 103 enters selection mode and shows the bottom bar. This request is
        // approved through a plain confirmation rather than a sign-type choice, and then leaves
        // the inbox.
        select(activity, 103);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_bottom_layout).getVisibility());
        act(activity);
        dialog(activity, CustomDialog.class).getView().findViewById(R.id.custom_dialog_positive_button).performClick();
        idle();
        assertEquals("APPROVED", server.getRequest(103).get("state").getAsString());
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    @Test
    public void selectedRequestIsRejectedWithAReason() throws Exception {
        MainActivity_ activity = open();
        select(activity, 101);
        activity.findViewById(R.id.main_reject_button).performClick();
        idle();
        RejectBaseDialog reject = dialog(activity, RejectBaseDialog.class);
        ((EditText) reject.getView().findViewById(R.id.reject_dialog_description_edit_text)).setText("Wrong month");
        reject.getView().findViewById(R.id.reject_dialog_pos_button).performClick();
        idle();
        assertEquals("REJECTED", server.getRequest(101).get("state").getAsString());
        assertEquals("Wrong month", server.getRequest(101).get("rejectComment").getAsString());
    }

    @Test
    public void signedWithTheSmsCode() throws Exception {
        MainActivity_ activity = open();
        select(activity, 101);
        act(activity);
        dialog(activity, SignTypeDialogBase.class).getView().findViewById(R.id.sign_type_sms_otp_button).performClick();
        idle();
        BaseOtpDialog otp = dialog(activity, BaseOtpDialog.class);
        // The server records the operation of the last OTP it issued. The code is read back from
        // the server under that operation.
        String operation = server.lastOtpOperation();
        ((EditText) otp.getView().findViewById(R.id.dialog_sms_text)).setText(server.getOtpCode(operation));
        otp.getView().findViewById(R.id.dialog_sms_continue).performClick();
        idle();
        assertEquals("otp-sms", server.getRequest(101).get("signedWith").getAsString());
    }

    @Test
    public void signedOnTheServersWebPage() throws Exception {
        MainActivity_ activity = open();
        select(activity, 101);
        act(activity);
        // The fortress choice opens the server's signing page in WebViewActivity_, which
        // signOnTheWebPage completes.
        dialog(activity, SignTypeDialogBase.class).getView().findViewById(R.id.sign_type_fortress_button).performClick();
        idle();
        signOnTheWebPage(activity);
        assertEquals("fortress", server.getRequest(101).get("signedWith").getAsString());
    }

    @Test
    public void signedWithTheManagersCertificate() throws Exception {
        MainActivity_ activity = open();
        select(activity, 101);
        act(activity);
        // The cosign choice starts the credentials-then-certificate dialogs that
        // signWithTheManagersCertificate fills in.
        dialog(activity, SignTypeDialogBase.class).getView().findViewById(R.id.sign_type_cosign_button).performClick();
        idle();
        signWithTheManagersCertificate(activity);
        assertEquals("cosign", server.getRequest(101).get("signedWith").getAsString());
    }

    @Test
    public void certificateOnlyRequestRefusesAOneTimeCode() throws Exception {
        MainActivity_ activity = open();
        // Request 102 accepts only a certificate signature. Choosing SMS must show the
        // signature_level_not_supported toast and never request an OTP, so lastOtpOperation stays
        // null.
        select(activity, 102);
        act(activity);
        dialog(activity, SignTypeDialogBase.class).getView().findViewById(R.id.sign_type_sms_otp_button).performClick();
        idle();
        TextView title = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_title);
        assertEquals(app.getString(R.string.signature_level_not_supported), title.getText().toString());
        assertNull(server.lastOtpOperation());
    }

    @Test
    public void certificateOnlyRequestIsSignedWithAPkcs12File() throws Exception {
        // The certificate for ana is prepared and storage permissions are granted before the
        // activity starts. The picker's first row is then chosen and unlocked with
        // TestCertificates.PIN.
        TestCertificates.ana();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity_ activity = open();
        select(activity, 102);
        act(activity);
        SignTypeDialogBase types = dialog(activity, SignTypeDialogBase.class);
        types.getView().findViewById(R.id.sign_type_certificate_button).performClick();
        idle();
        CertificateSelectionDialogBase picker = dialog(activity, CertificateSelectionDialogBase.class);
        RecyclerView certificates = picker.getView().findViewById(R.id.dialog_certificate_selection_list);
        layout(certificates);
        certificates.getChildAt(0).findViewById(R.id.unselected_item_root_view).performClick();
        ((EditText) picker.getView().findViewById(R.id.dialog_certificate_selection_password_edit_text)).setText(TestCertificates.PIN);
        picker.getView().findViewById(R.id.dialog_certificate_selection_pos_button).performClick();
        idle();
        assertEquals("platform", server.getRequest(102).get("signedWith").getAsString());
    }

    @Test
    public void signedWithAKeyChainCertificate() throws Exception {
        // Installs ana's certificate in the key chain instead of as a file. The keychain button
        // hands selection to the system picker, which chooseInTheKeyChainPicker answers.
        CertificateLoginTest.installAnaInTheKeyChain();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity_ activity = open();
        select(activity, 102);
        act(activity);
        dialog(activity, SignTypeDialogBase.class).getView().findViewById(R.id.sign_type_certificate_button).performClick();
        idle();
        dialog(activity, CertificateSelectionDialogBase.class).getView().findViewById(R.id.dialog_certificate_keychain_button).performClick();
        CertificateLoginTest.chooseInTheKeyChainPicker(activity);
        idle();
        assertEquals("platform", server.getRequest(102).get("signedWith").getAsString());
    }

    @Test
    public void tappedRequestOpensItsDetail() throws Exception {
        MainActivity_ activity = open();
        ListView list = list(activity);
        layout(list);
        // With no selection, a tap on row 0 (request 103) opens DetailActivity_ instead of
        // selecting the row. The extras carry the id and the INBOX folder type.
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity_.class.getName(), detail.getComponent().getClassName());
        assertEquals(103L, detail.getLongExtra("messageId", 0));
        assertEquals("INBOX", detail.getStringExtra("folderType"));
    }

    @Test
    public void deselectingTheLastRequestLeavesSelectionMode() throws Exception {
        MainActivity_ activity = open();
        select(activity, 103);
        // In selection mode a tap toggles the row. Deselecting 103, the only selected request,
        // ends selection mode, so the next tap on the same row opens the detail screen.
        list(activity).getChildAt(0).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.main_bottom_layout).getVisibility());
        list(activity).getChildAt(0).performClick();
        assertEquals(DetailActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClearsTheUserAndTheLoginScreenRemovesThePushToken() throws Exception {
        MainActivity_ activity = open();
        // After registering, the server must map the saved push token to user 1. Logout must clear
        // the stored user and start LoginActivity_. The token's owner is checked only after that
        // login screen has been built.
        activity.registerFirebaseToken("1");
        String pushToken = AppPreferences.getInstance().getPushToken(app);
        assertEquals(Long.valueOf(1), server.getPushTokenOwner(pushToken));
        activity.logout();
        idle();
        assertNull(AppPreferences.getInstance().getUser(app));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(LoginActivity_.class, next).setup();
        idle();
        assertNull(server.getPushTokenOwner(pushToken));
    }
}
