/*
 * Runs the DNIe flow over NFC, first securing the link with PACE using the CAN given to the
 * constructor. The PACE SecureMessaging object is kept in secureMessaging and installed as the
 * NfcPaceSession listener. isChannelOpen treats a non-null listener as an open PACE channel, and
 * transmitSecure then sends APDUs through the session directly instead of the inherited secure
 * path. verifyPin and signData restore or rebuild PACE, run the inherited handshake, then drop the
 * PACE listener before the PIN and signing steps. On failure they forget the saved SecureMessaging
 * so it is not restored later. Read calls start PACE only when no channel is open.
 */
package dnie.handler;

import android.content.Context;
import android.util.Log;

import app.sign.types.SignatureAlgorithm;
import app.signing.model.certificate.CertificateInfo;
import app.nfc.pace.NfcPaceSession;
import app.smartcard.CardSession;
import app.sdk.signing.smartcard.apdu.response.CardResponse;
import app.sdk.signing.smartcard.crypto.CryptoResult;

import com.talvivan.lib.smartcard.io.CardIOException;
import com.talvivan.lib.util.exceptions.PinAttemptsException;

import de.tsenger.androsmex.iso7816.SecureMessaging;
import de.tsenger.androsmex.iso7816.SecureMessagingException;
import de.tsenger.androsmex.pace.PaceException;

import java.io.IOException;

public class NfcDnieManager extends DnieManager
{
    /**
     * Set only by establishPaceChannel and cleared by resetChannel or by a failure in verifyPin or
     * signData; restoreChannel reinstalls it as the session listener.
     */
    SecureMessaging secureMessaging;

    private String can;

    public NfcDnieManager(NfcPaceSession nfc, Context context, String can, boolean oversea) {
        super(nfc, context, oversea);

        this.can = can;
    }

    @Override
    public boolean verifyPin(String pin, CardSession session, boolean forSingoleSignature) throws CardIOException,
            PinAttemptsException {
        try {
            this.pin = pin;

            // A PACE channel saved by an earlier call is reused instead of running PACE again.
            restoreChannel();

            if (!isChannelOpen()) {
                establishPaceChannel();
            }

            openSecureChannel2();
            // Drops the PACE listener after the handshake, so sendPin and later commands take the
            // inherited path in transmitSecure. The saved SecureMessaging is discarded too, so the
            // next verifyPin must run PACE again.
            resetChannel();

            sendPin(pin);

            if (!forSingoleSignature) {
                openSecureChannel();
            }

            return true;
        } catch (Exception e) {
            secureMessaging = null;
            throw e;
        }
    }

    @Override
    public byte[] signData(byte[] data, CertificateInfo certInfo, SignatureAlgorithm algo) throws CardIOException,
            PinAttemptsException {
        try {
            if (!isSecureChannelOpen()) {
                // Re-authenticates with the stored PIN and forSingoleSignature false, so the
                // inherited secure channel is opened before signing.
                verifyPin(pin, null, false);
            }

            byte[] signature = super.signData(data, certInfo, algo);
            clearKeys();

            // After signing, the PACE listener is removed and the ATR is read again.
            resetChannel();
            card.readAtr();

            return signature;
        } catch (Exception e) {
            secureMessaging = null;
            throw e;
        }
    }

    @Override
    public SmartcardData loadCertificateInfo() throws CardIOException, PinAttemptsException {
        // PACE starts only when neither the PACE listener nor the inherited secure channel is set;
        // getAuthCertificate and getSignature use the same check.
        if (!isChannelOpen() && !isSecureChannelOpen()) {
            establishPaceChannel();
        }

        return super.loadCertificateInfo();
    }

    @Override
    protected CardResponse transmitSecure(byte[] apdu) throws CardIOException, PinAttemptsException {
        CardResponse response;

        try {
            // With the PACE listener installed, the APDU goes straight to the session and only its
            // status is checked; otherwise the base class applies its own secure messaging.
            if (isChannelOpen()) {
                response = card.transmit(apdu);
                checkStatus(response);
            } else {
                response = super.transmitSecure(apdu);
            }
        } catch (CardIOException | PinAttemptsException e) {
            throw e;
        }
        return response;
    }

	@Override
	public String getAuthCertificate() throws CardIOException,
					PinAttemptsException
	{
		if (!isChannelOpen()&& !isSecureChannelOpen()) 
		{
            establishPaceChannel();
        }
		return super.getAuthCertificate();
	}
	
	@Override
	public String getSignature() throws CardIOException,
					PinAttemptsException
	{
		if (!isChannelOpen() && !isSecureChannelOpen()) 
		{
            establishPaceChannel();
        }
		return super.getSignature();
	}
	
	@Override
	public void resetSession ()
	{
		super.resetSession ();
	}

    protected void resetChannel ()
    {
        secureMessaging = null;
        ((NfcPaceSession) card).clearListener ();
    }

    public boolean establishPaceChannel () throws CardIOException, PinAttemptsException
    {
        CryptoResult result = null;

        try {
            // Clears any previous listener first, so PACE runs on the plain session.
            resetChannel();
            result = ((NfcPaceSession) card).performPace (can);
        } catch (IOException e) {
            Log.e(NfcDnieManager.class.getCanonicalName(), e.getLocalizedMessage(), e);
        } catch (SecureMessagingException | PaceException e) {
            Log.e(NfcDnieManager.class.getCanonicalName(), e.getLocalizedMessage(), e);
        }

        if (result == null)
        {
            throw new CardIOException ("Unable to establish NFC PACE channel");
        }

        // PACE keys and counter seed the SecureMessaging object, which is both saved for
        // restoreChannel and installed as the session listener.
        secureMessaging = new SecureMessaging(((NfcPaceSession) card).getCipher(), result.encKey, result.macKey, result.sequenceCounter);
        ((NfcPaceSession) card).setListener(secureMessaging);

        return true;
    }

    protected void restoreChannel()
    {
        if (secureMessaging != null)
        {
            ((NfcPaceSession) card).setListener (secureMessaging);
        }
    }

    protected boolean isChannelOpen()
    {
        // The casts assume card is the NfcPaceSession passed to the constructor.
        return ((NfcPaceSession) card).getListener() != null;
    }
}
