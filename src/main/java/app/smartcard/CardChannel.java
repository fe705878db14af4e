/*
 * Link to a smart card that reads the card's ATR and sends raw command bytes, returning a
 * CardResponse.
 */
package app.smartcard;

import app.sdk.signing.smartcard.apdu.response.CardResponse;

import com.talvivan.lib.smartcard.io.CardIOException;

public interface CardChannel {

	public byte[] readAtr() throws CardIOException;
	/**
	 * 
	 * @param command as bytes
	 * @throws CardIOException 
	 */
	public CardResponse transmit(byte[] command) throws CardIOException;
}
