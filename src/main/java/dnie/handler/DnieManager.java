/*
 * Drives a DNIe card session over a contact card channel. verifyPin stores the PIN, runs the
 * openSecureChannel2 handshake and sends the PIN. It then opens the inherited secure channel
 * unless only one signature is wanted. Whenever that secure channel is closed, signData reads the
 * ATR and repeats the same sequence with the stored PIN, signs through the base class and clears
 * the keys. openSecureChannel2 fills the inherited encKey, macKey and sequenceCounter that later
 * secure commands depend on.
 */
package dnie.handler;

import android.content.Context;
import android.util.Log;

import app.sign.types.SignatureAlgorithm;
import app.signing.model.certificate.CertificateInfo;
import app.smartcard.CardChannel;
import app.smartcard.CardSession;
import app.sdk.signing.smartcard.apdu.response.CardResponse;
import app.sdk.signing.smartcard.crypto.CryptoHelper;
import app.sdk.signing.smartcard.crypto.CryptoResult;

import com.talvivan.lib.smartcard.io.CardIOException;
import com.talvivan.lib.util.exceptions.PinAttemptsException;

public class DnieManager extends BaseDnieManager
{
	/**
	 * Kept after verifyPin so signData can re-authenticate without asking again. If signData runs
	 * before verifyPin, null is passed to sendPin.
	 */
	protected String pin = null;

	public DnieManager (CardChannel channel, Context context, boolean oversea)
	{
		super (channel, context, oversea);

		// Passed to deriveSessionKeys at the end of openSecureChannel2, so it must be set before
		// any handshake runs.
		extendedLength = true;
	}

	@Override
	public boolean verifyPin (String pin, CardSession session, boolean forSingoleSignature)
					throws CardIOException, PinAttemptsException
	{
		this.pin = pin;
			
		openSecureChannel2 ();
		sendPin (this.pin);
		
		// With forSingoleSignature true the inherited secure channel is not opened here, so
		// signData opens it itself if it finds it closed.
		if (!forSingoleSignature)
		{
			openSecureChannel ();
		}
		return true;
	}
	
	@Override
	public byte [] signData (byte [] data, CertificateInfo certInfo, SignatureAlgorithm algo)
					throws CardIOException, PinAttemptsException 
	{
		if (!isSecureChannelOpen ())
		{
			card.readAtr ();
			openSecureChannel2 ();
			sendPin (pin);
			openSecureChannel ();
		}
		
		byte [] signature = super.signData (data, certInfo, algo);
		// Keys are cleared only after super.signData returns; if signing throws, this line is
		// skipped.
		clearKeys ();
		return signature;
	}
	
	public boolean openSecureChannel2 () throws CardIOException, PinAttemptsException
	{
		Log.d ("DNIeManager", "Trying to connect by secure channel with DNIe");

		// The challenge reply is kept as rndIFD and used only later, in
		// buildAuthenticationResponse.
		byte [] rndIFD    = transmit (DnieConstants.CHALLENGE_COMMAND).getData ();
		
		byte [] keySeed_mac = readDataFile ();
		
		transmit (DnieConstants.FIRST_SETUP_COMMAND);
		transmit (DnieConstants.SECOND_SETUP_COMMAND);
		transmit (DnieConstants.THIRD_SETUP_COMMAND);
		
		transmit (DnieKeys.FIRST_KEY_COMMAND);
		transmit (DnieKeys.SECOND_KEY_COMMAND);

		// The steps must stay in this order because each feeds the next: result1 supplies rndICC
		// and the card reply step1Info to computeKeyMaterial, and its key material k is combined
		// with M_IFD and the AUTHENTICATION_COMMAND answer in deriveSessionKeys.
		CryptoResult result1 =  CryptoHelper.buildAuthenticationRequest (DnieKeys.AUTH_REQUEST_DATA);
		CardResponse step1Info = transmitCommand (result1.requestCommand);
		byte [] rndICC = result1.random;
		
		byte [] keySeed_enc_ko = DnieKeys.KEY_SEED_ENC , keySeed_mac_ko = DnieKeys.KEY_SEED_MAC;

		byte [] SIGifd = DnieKeys.IFD_SIGNATURE;
		
		CryptoResult result2 = CryptoHelper.computeKeyMaterial(keySeed_enc_ko, keySeed_mac_ko, SIGifd, rndICC, keySeed_mac, step1Info.getData ());
		
		byte [] k = result2.keyMaterial;	
		byte [] answer = transmit (DnieConstants.AUTHENTICATION_COMMAND).getData ();		
		
		CryptoResult result3 = CryptoHelper.buildAuthenticationResponse(keySeed_enc_ko, keySeed_mac_ko,answer, rndIFD, keySeed_mac);
		byte [] M_IFD  = result3.authData;
				

		transmit (result3.responseCommand);
		
		// Session keys for the secure channel
		CryptoResult result5 = CryptoHelper.deriveSessionKeys(k, M_IFD, answer, rndICC, extendedLength);
		// Overwrites the inherited session state, so any earlier channel's keys and counter are
		// replaced.
		encKey = result5.encKey;
		macKey = result5.macKey;
		sequenceCounter = result5.sequenceCounter;
		
		return true;
	}
}
