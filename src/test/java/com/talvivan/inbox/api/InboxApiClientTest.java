/*
 * Calls each group of InboxApiClient methods against the test server that StandInTest runs:
 * configuration lists, login, request lists and counts, approve and reject, one-time-code and
 * cosign signatures, push tokens and the web signature. Most tests first log in through the base
 * class's login helper, take the user id from the returned UserInfo and pass it to the later
 * calls. Results are checked both in what the client returns and in the server's stored request
 * state. Refused calls are checked through the error code inside ServerException.
 */
package com.talvivan.inbox.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvivan.inbox.StandInTest;
import com.talvivan.inbox.model.CosignCertificate;
import com.talvivan.inbox.model.InboxDetail;
import com.talvivan.inbox.model.Notification;
import com.talvivan.inbox.model.OperationCode;
import com.talvivan.inbox.model.UrlResponse;
import com.talvivan.inbox.model.dto.InboxCounts;
import com.talvivan.inbox.model.dto.UserInfo;
import com.talvivan.inbox.network.exceptions.ServerException;
import com.talvivan.inbox.utils.AppPreferences;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/** Each group of InboxApiClient calls against the stand-in server. */
public class InboxApiClientTest extends StandInTest {

    /**
     * The same client instance serves every test; the session token it needs lives in
     * AppPreferences, where login stores it.
     */
    private final InboxApiClient api = InboxApiClient.getInstance();

    @Test
    public void instanceAndConfigurationComeFromTheServer() throws Exception {
        // configure() returns the instance it selected and also stores the server settings that
        // AppPreferences reads back here.
        assertEquals("default", configure().getFilterUrl());
        assertEquals("3.4.0", AppPreferences.getInstance().getSettings(app).getVersion());
        assertEquals(2, api.getTimezones(app).size());
        assertEquals(2, api.getLanguages(app).size());
        assertEquals(2, api.getRejectReasons(app).size());
    }

    @Test
    public void loginStoresTheSessionTokenAndWrongPasswordIsRefused() throws Exception {
        UserInfo info = login("ana", "ana-secret");
        assertEquals("12345678Z", info.getNifCif());
        assertNotNull(AppPreferences.getInstance().getToken(app));
        try {
            // The test expects error code 1 for a known user with a wrong password, and -3 for an
            // unknown user.
            api.loginFortress(app, "ANA", "wrong");
            fail();
        } catch (ServerException e) {
            assertEquals(Integer.valueOf(1), e.getErrorResponse().getErrorCode());
        }
        try {
            api.loginFortress(app, "NOBODY", "x");
            fail();
        } catch (ServerException e) {
            assertEquals(Integer.valueOf(-3), e.getErrorResponse().getErrorCode());
        }
    }

    @Test
    public void listsCountsDetailAndComments() throws Exception {
        long user = login("ana", "ana-secret").getIdUser();
        // The list comes newest id first: a limit of 2 gives 103 and 102, and passing 102 as the
        // last seen id, with the folder in upper case, continues with 101.
        List<Notification> inbox = api.searchRequests(app, user, null, "inbox", 2, null);
        assertEquals(Arrays.asList(103L, 102L), Arrays.asList(inbox.get(0).getId(), inbox.get(1).getId()));
        assertEquals(101L, (long) api.searchRequests(app, user, null, "INBOX", 50, 102L).get(0).getId());
        InboxCounts counts = api.countRequestsByUser(app, user);
        assertEquals(3, counts.getInboxCount().intValue());
        InboxDetail detail = api.getRequestDetail(app, user, null, 101L);
        assertEquals("Holiday request", detail.getSubject());
        // Posting a comment returns the refreshed detail, which already carries the new comment.
        InboxDetail commented = api.postRequestComment(app, user, "INBOX", 101L, "Looks fine");
        assertEquals("Looks fine", commented.getComments().get(0).getContent());
        try (InputStream in = api.downloadLastSignedDocument(app, "doc-101")) {
            // The downloaded stream starts with the PDF header bytes.
            assertTrue(new String(IOUtils.toByteArray(in)).startsWith("%PDF"));
        }
    }

    @Test
    public void approveAndRejectChangeTheRequestState() throws Exception {
        long user = login("ana", "ana-secret").getIdUser();
        api.approveRequests(app, user, Arrays.asList(101L), null);
        assertEquals("APPROVED", server.getRequest(101).get("state").getAsString());
        api.rejectUserRequests(app, user, "Not mine", Arrays.asList(102L), 2);
        assertEquals("REJECTED", server.getRequest(102).get("state").getAsString());
        // Three requests were in the inbox; approving 101 and rejecting 102 leaves one.
        assertEquals(1, api.countRequestsByUser(app, user).getInboxCount().intValue());
    }

    @Test
    public void oneTimeCodeSignsOnlyWithTheRightCode() throws Exception {
        long user = login("ana", "ana-secret").getIdUser();
        OperationCode operation = api.prepareSignWithOtpSms(app, user, null, Arrays.asList(101L));
        try {
            // A wrong code is refused with error 42 first, and the right code is then taken from
            // the server for this operation, so only the second call signs the request.
            api.signWithOtpSms(app, user, null, Arrays.asList(101L), operation.getOperationCode(), "000000x");
            fail();
        } catch (ServerException e) {
            assertEquals(Integer.valueOf(42), e.getErrorResponse().getErrorCode());
        }
        api.signWithOtpSms(app, user, null, Arrays.asList(101L), operation.getOperationCode(),
                server.getOtpCode(operation.getOperationCode()));
        assertEquals("otp-sms", server.getRequest(101).get("signedWith").getAsString());
    }

    @Test
    public void cosignWithAServerHeldCertificate() throws Exception {
        long user = login("ana", "ana-secret").getIdUser();
        // The cosigner's credentials list the certificates held for them on the server, and the
        // code of the first one is passed to cosign.
        List<CosignCertificate> certificates = api.prepareCosign(app, "BOSS", "boss-secret");
        assertEquals("CERT-1", certificates.get(0).getCode());
        api.cosign(app, user, null, Arrays.asList(103L), "BOSS", "boss-secret", "4321", "CERT-1");
        assertEquals("cosign", server.getRequest(103).get("signedWith").getAsString());
    }

    @Test
    public void pushTokenRegisteredAndRemoved() throws Exception {
        long user = login("ana", "ana-secret").getIdUser();
        // The user id travels as text when this device token is registered.
        api.sendFirebaseToken(app, String.valueOf(user), "device-token");
        assertEquals(Long.valueOf(user), server.getPushTokenOwner("device-token"));
        api.removePushToken(app, "device-token");
        assertEquals(null, server.getPushTokenOwner("device-token"));
    }

    @Test
    public void webSignatureNeedsTheCodeOfItsOwnPage() throws Exception {
        long user = login("ana", "ana-secret").getIdUser();
        UrlResponse page = api.prepareSignFortress(app, user, Arrays.asList(101L), server.getBaseUrl() + "/fortressServlet", null);
        // FortressPage submits the page the server prepared and takes the authorization code from
        // its redirect; signFortress must get that code.
        String code = FortressPage.submit(page.getUrl(), "ana-secret");
        api.signFortress(app, user, Arrays.asList(101L), null, code);
        assertEquals("fortress", server.getRequest(101).get("signedWith").getAsString());
    }

    @Test
    public void expiredTokenIsReportedWithItsCode() throws Exception {
        // With a negative lifetime, the token from login is already expired when the next call
        // sends it, and the server answers with error 89.
        server.setTokenLifetimeMillis(-1);
        long user = login("ana", "ana-secret").getIdUser();
        try {
            api.countRequestsByUser(app, user);
            fail();
        } catch (ServerException e) {
            assertEquals(Integer.valueOf(89), e.getErrorResponse().getErrorCode());
        }
    }
}
