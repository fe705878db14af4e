/*
 * Runs SignFacade's signing jobs end to end. Each signing test logs in and has the server prepare
 * a temporal signature for request 101. It signs that signature with a PKCS#12 file or with a card
 * in the paired reader, then hands the signature id back through signPlatform and checks what the
 * server recorded. The helpers share the cardCertificates field: readerCertificates fills it, and
 * signWithCitizenCard relies on its second entry being the signing certificate. Other tests cover
 * a cancelled KeyChain alias picker, a wrong PIN, wrong application credentials and login by the
 * certificate holder's id.
 */
package f.h.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.sign.types.SignatureAlgorithm;
import app.signing.model.SignatureRequest;
import app.signing.model.certificate.CertificateInfo;

import com.talvivan.inbox.StandInTest;
import com.talvivan.inbox.TestCertificates;
import com.talvivan.inbox.api.InboxApiClient;
import com.talvivan.inbox.model.SignRequest;
import com.talvivan.inbox.model.TemporalRequest;
import com.talvivan.inbox.model.dto.UserInfo;
import com.talvivan.inbox.model.enums.SignatureMethod;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.InboxHelper;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;

import com.talvivan.standin.StandInCard;
import com.talvivan.standin.StandInCitizenCard;

import f.h.signing.facade.SignFacade;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import reader.bluetooth.BluetoothCardReader;

/** The signing jobs through SignFacade, against the stand-in platform. */
public class SignFacadeTest extends StandInTest {

    /**
     * Builds a new request on each call from the platform URL, user and password in the app
     * settings, so a signature value or algorithm that one test sets never carries over to the
     * next.
     */
    private SignatureRequest credentials() {
        com.talvivan.inbox.model.Settings settings = AppPreferences.getInstance().getSettings(app);
        return new SignatureRequest(settings.getPlatformUrl(), settings.getPlatformUser(), settings.getPlatformPass());
    }

    /** The platform's temporal signature id that the server prepares for request 101. */
    private String preparedSignatureOf101(long user) throws Exception {
        // Only id 101 is sent, so the first temporal request returned is the one for 101.
        List<TemporalRequest> temporal = InboxApiClient.getInstance().prepareSignPlatform(app, user, Arrays.asList(101L), SignatureMethod.PLATFORM, null);
        return temporal.get(0).getTemporalTalvivanId();
    }

    private CertificateInfo anaCertificate() throws Exception {
        String path = TestCertificates.ana().getPath();
        // Matches by file path rather than alias among the PKCS#12 certificates SignFacade lists
        // for the app. If the test file is not listed, the helper throws AssertionError instead of
        // returning null.
        for (CertificateInfo certificate : SignFacade.listP12Certificates(app)) {
            if (path.equals(certificate.getPath())) {
                return certificate;
            }
        }
        throw new AssertionError("PKCS#12 file not listed");
    }

    /** The app sees a tag that is not a DNIe and asks the paired reader for the card's certificates. */
    private List<String> readerCertificates(BluetoothCardReader.Card card) {
        SignFacade.writeNfcCard(app, insertInPairedReader(card), null);
        // Kept in the field so that callers can pick a certificate by index after checking the
        // aliases; the names list keeps the same order.
        cardCertificates = SignFacade.listProviderCertificates(app);
        List<String> names = new ArrayList<>();
        for (CertificateInfo certificate : cardCertificates) {
            names.add(certificate.getAlias());
        }
        return names;
    }

    /**
     * Written by readerCertificates and read by signWithCitizenCard; it stays null until a reader
     * listing has run in the current test.
     */
    private List<CertificateInfo> cardCertificates;

    /** Signs request 101 with the citizen card's signing certificate and this PIN. */
    private String signWithCitizenCard(String pin) throws Exception {
        // The listing must put the authentication certificate before the signing one, which is why
        // index 1 below picks the signing certificate.
        assertEquals(Arrays.asList("(Cartao,Autenticação) Ana Garcia Lopez - 12345678Z", "(Cartao,Assinatura) Ana Garcia Lopez - 12345678Z"),
                readerCertificates(new StandInCitizenCard("1234", "Ana", "Garcia Lopez", "12345678Z")));
        long user = login("ana", "ana-secret").getIdUser();
        SignatureRequest request = credentials();
        request.setSignatureValue(preparedSignatureOf101(user));
        request.setAlgorithm(SignatureAlgorithm.SHA256withRSA);
        // The PIN reaches the card only here. With a wrong PIN, signWithPin throws
        // GenericException and signPlatform is never reached.
        String signatureId = SignFacade.signWithPin(app, request, cardCertificates.get(1), pin);
        // Hands the card's signature id back to the platform for request 101; the tests then read
        // what the server recorded for that request.
        InboxApiClient.getInstance().signPlatform(app, user, Arrays.asList(new SignRequest(101L, signatureId)), null, SignatureMethod.PLATFORM);
        return signatureId;
    }

    @Test
    public void citizenCardInThePairedReaderSignsForThePlatform() throws Exception {
        signWithCitizenCard("1234");
        assertEquals("platform", server.getRequest(101).get("signedWith").getAsString());
    }

    @Test
    public void wrongCitizenCardPinShowsTheTriesLeft() throws Exception {
        try {
            signWithCitizenCard("9999");
            fail();
        } catch (GenericException e) {
            // The expected message is the wrong-attempts text with the tries left appended.
            // StandInCitizenCard starts each PIN reference at three tries, so a single wrong PIN
            // leaves 2.
            assertEquals(app.getString(com.talvivan.inbox.signe.R.string.inbox_pin_wrong_attempts) + 2,
                    InboxHelper.getInstance().getErrorMessage(app, e));
        }
    }

    @Test
    public void dnieInThePairedReaderListsItsCertificates() throws Exception {
        // The card's directory labels its certificates "Authentication certificate" and "Signing
        // certificate", yet the listing is expected to name the first after the holder, as "Ana
        // (DNIe)".
        assertEquals(Arrays.asList("Ana (DNIe)", "Signing certificate (DNIe)"),
                readerCertificates(new StandInCard("123456", "Ana", "Garcia Lopez", "12345678Z")));
    }

    @Test
    public void documentSignedWithPkcs12IsCheckedByThePlatform() throws Exception {
        long user = login("ana", "ana-secret").getIdUser();
        SignatureRequest request = credentials();
        request.setSignatureValue(preparedSignatureOf101(user));
        request.setAlgorithm(SignatureAlgorithm.SHA1withRSA);
        String signatureId = SignFacade.signWithPin(app, request, anaCertificate(), TestCertificates.PIN);
        SignRequest signed = new SignRequest(101L, signatureId);
        InboxApiClient.getInstance().signPlatform(app, user, Arrays.asList(signed), null, SignatureMethod.PLATFORM);
        assertEquals("platform", server.getRequest(101).get("signedWith").getAsString());
    }

    @Test
    public void cancelledKeyChainPickerHandsBackNoAlias() throws Exception {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        java.util.concurrent.atomic.AtomicReference<String> chosen = new java.util.concurrent.atomic.AtomicReference<>("none");
        // chooseAlias blocks until the picker answers, so it runs on its own thread while the test
        // plays the picker's part.
        Thread picking = new Thread(() -> chosen.set(new app.keychain.KeyChainProvider().chooseAlias(activity)));
        picking.start();
        android.content.Intent chooser = null;
        // Polls up to 100 times, 20 ms apart (about two seconds), for the chooser intent. If none
        // is started, chooser stays null and the next statement throws NullPointerException.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(20);
            chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        }
        // Calls alias(null) on the response binder carried in the intent's extras, which is how
        // the picker reports that no alias was chosen.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(chooser.getExtras().getBinder("response"), "alias",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, null));
        // Waits at most five seconds. The assertion needs the thread to be finished and the alias
        // changed from its initial "none" to null.
        picking.join(5000);
        assertTrue(!picking.isAlive() && chosen.get() == null);
    }

    @Test
    public void wrongPinIsRefusedAsAPasswordError() throws Exception {
        long user = login("ana", "ana-secret").getIdUser();
        SignatureRequest request = credentials();
        request.setSignatureValue(preparedSignatureOf101(user));
        try {
            // Unlike the other signing tests, this one sets no algorithm. The wrong PIN must fail
            // with the certificate-password code before anything reaches the platform.
            SignFacade.signWithPin(app, request, anaCertificate(), "0000");
            fail();
        } catch (GenericException e) {
            assertEquals(ErrorCode.ERROR_WITH_CERTIFICATE_PASSWORD.getCode(), e.getCode());
        }
    }

    @Test
    public void certificateLoginFindsTheHolder() throws Exception {
        configure();
        CertificateInfo certificate = anaCertificate();
        // The result is ignored. The assertions read fields of the same certificate object after
        // this call and again after prepareSignature.
        SignFacade.signWithCertificate(app, credentials(), certificate, TestCertificates.PIN);
        // The thumbprint is expected to be the holder's national id, which loginByNumberUserId
        // then uses to find user 1.
        assertEquals("12345678Z", certificate.getThumbprint());
        SignFacade.prepareSignature(app, certificate, TestCertificates.PIN);
        assertEquals("GARCIA LOPEZ ANA - 12345678Z", certificate.getSubject());
        UserInfo info = InboxApiClient.getInstance().loginByNumberUserId(app, certificate.getThumbprint());
        assertEquals(Long.valueOf(1), info.getIdUser());
    }

    @Test
    public void platformRefusesWrongApplicationCredentials() throws Exception {
        long user = login("ana", "ana-secret").getIdUser();
        // Keeps the configured platform URL but swaps the user and password. The temporal
        // signature is still prepared under ana's login, so only the application credentials
        // differ.
        SignatureRequest request = new SignatureRequest(AppPreferences.getInstance().getSettings(app).getPlatformUrl(), "intruder", "x");
        request.setSignatureValue(preparedSignatureOf101(user));
        try {
            SignFacade.signWithPin(app, request, anaCertificate(), TestCertificates.PIN);
            fail();
        } catch (GenericException e) {
            assertEquals(8, e.getCode());
        }
    }
}
