/*
 * Chooses the signing card implementation for whichever reader is available, keeping all of its
 * state in static fields shared by every caller. setTag stores an NFC tag and CAN, and when the
 * tag supports IsoDep it makes an NFC PACE session the channel. On the first resolve, createCard
 * installs a Bluetooth reader channel if there is no NFC tag but a paired reader exists. buildCard
 * then reads the channel's ATR, picks a handler by masked ATR comparison, and returns null on any
 * failure.
 */
package app.smartcard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import f.h.signing.ByteMath;
import f.h.signing.SignProvider;
import app.signing.model.SmartCardReaders;
import app.sdk.signing.smartcard.dnie.AtrVariantConstants;
import dnie.handler.DnieConstants;
import dnie.handler.DnieHandler;
import smartcard.dnie.ApduCommands;
import smartcard.dnie.DnieCardHandler;
import emv.card.reader.CreditCardHandler;
import app.sdk.signing.smartcard.emv.aid.AidMatcher;
import app.nfc.pace.NfcPaceSession;

import com.talvivan.lib.smartcard.bluetooth.BluetoothReaderChannel;

import java.util.Arrays;
import java.util.Set;

public class CardManager {

	/**
	 * Last resolved handler; it is null until a resolve succeeds and is reset to null whenever one
	 * fails.
	 */
	private static SignProvider card;
	private static Tag tag;
	private static String can;
	
	/**
	 * Channel used by buildCard; set by setTag for NFC or by createCard for Bluetooth, and kept
	 * until replaced.
	 */
	private static CardChannel channel;

	public static SignProvider getCard(Context context) {
		return resolveCard(context, false);
	}

	public static SignProvider resolveCard(Context context, boolean reconnect) {
		// The first call, or any call after a failure, goes through createCard, which may install
		// a Bluetooth channel; later calls build a new handler on the existing channel each time.
		card = card == null ? createCard(context, reconnect) : buildCard(context, reconnect);
		return card;
	}

	

	public static void setTag(Context context,Tag t, String tagCan) {
		tag = t;
		can = tagCan;
		
		// A tag without IsoDep support leaves the previous channel in place, although the tag and
		// CAN are still stored.
		if (hasNfcTag()) {
			channel = new NfcPaceSession(context, tag);
		}
	}

	private static boolean hasPairedReader() {
		// A device without Bluetooth, or without the permission to list bonded devices, has no
		// paired reader.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return false;
		}
		Set<BluetoothDevice> devices;
		try {
			devices = adapter.getBondedDevices();
		} catch (SecurityException e) {
			return false;
		}
		for (BluetoothDevice device : devices) {
			if (isSmartcardReader(device)) {
				return true;
			}
		}

		return false;
	}

	public static boolean isSmartcardReader(BluetoothDevice device) {
		// A device with no name never matches, even when its address has a known prefix;
		// otherwise, an address containing any listed prefix or a name containing any listed
		// reader name is enough.
		if(device != null && device.getName() != null){
			for (String macPrefix : SmartCardReaders.macPrefixes) {
				if(device!= null && device.getAddress().contains(macPrefix)){
					return true;
				}
			}
			for (String name : SmartCardReaders.readerNames) {
				if(device!= null && device.getName().contains(name)){
					return true;
				}
			}
		}
		return false;
	}

	private static SignProvider createCard(Context context, boolean reconnect) {
		if (!hasNfcTag() && hasPairedReader()) {
			channel = new BluetoothReaderChannel(context);
		}
		try{
			return buildCard(context, reconnect);
		}catch (Exception e) {
			Log.w("SmartcardUtil", "Unable to connect with the smartcard interface");
			return null;
		}
	}

	private static boolean hasNfcTag() {
		return tag != null && IsoDep.get(tag) != null;
	}

	/**
	 * Counts kinds of reader, so the result is 0, 1 or 2 however many paired readers exist.
	 */
	public static int countReaders() {
		int readers = 0;
		if (hasPairedReader()) {
			readers++;
		}
		if (hasNfcTag()) {
			readers++;
		}
		return readers;
	}

	private static SignProvider buildCard(Context context, boolean reconnect) {
		SignProvider result = null;
		
		try {
			// With no channel set, this call fails inside the try and null is returned.
			byte[] atr = channel.readAtr();
			
			// Checks run in order and the first match wins. Two masked ATR patterns give
			// DnieHandler with false and then true as its third argument, and a third pattern
			// gives DnieCardHandler. An ATR matched by AidMatcher gives CreditCardHandler, and
			// only after that does an NFC tag with a known CAN give a CAN-based DnieHandler.
			if (Arrays.equals(ByteMath.bitwiseAnd(atr, DnieConstants.ATR_MASK), DnieConstants.ATR_VALUE)) {
				result = new DnieHandler(channel, context, false, reconnect);
			} else if (Arrays.equals(ByteMath.bitwiseAnd(atr, AtrVariantConstants.MASK), AtrVariantConstants.VALUE)) {
				result = new DnieHandler(channel, context, true, reconnect);
			} else if (Arrays.equals(ByteMath.bitwiseAnd(atr, ApduCommands.MASK_FF), ApduCommands.CARD_INIT)) {
				result = new DnieCardHandler(channel, context, reconnect);
			} else if (AidMatcher.match(atr) != null) {
				result = new CreditCardHandler(channel);
			} else if (hasNfcTag() && can != null) {
				result = new DnieHandler(channel, context, can, reconnect); 
			}
		} catch (Exception e) {
			result = null;
			Log.w("SmartcardUtil", "ERROR initializing Smartcard implementation", e);
		}
		return result;
	}
}
