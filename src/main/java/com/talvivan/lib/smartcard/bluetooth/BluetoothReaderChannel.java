package com.talvivan.lib.smartcard.bluetooth;

import android.content.Context;

import app.sdk.signing.smartcard.apdu.response.CardResponse;
import app.smartcard.CardChannel;

import com.talvivan.lib.smartcard.io.CardIOException;

/**
 * The paired Bluetooth card reader. Its vendor's SDK, which speaks the reader's protocol, is not
 * part of this build: every call reports that no reader is connected.
 */
public class BluetoothReaderChannel implements CardChannel {

    public BluetoothReaderChannel(Context context) {
    }

    @Override
    public byte[] readAtr() throws CardIOException {
        throw new CardIOException("No Bluetooth reader connection available");
    }

    @Override
    public CardResponse transmit(byte[] command) throws CardIOException {
        throw new CardIOException("No Bluetooth reader connection available");
    }
}
