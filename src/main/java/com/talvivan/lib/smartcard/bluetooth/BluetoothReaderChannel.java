package com.talvivan.lib.smartcard.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.sdk.signing.smartcard.apdu.response.CardResponse;
import app.smartcard.CardChannel;
import app.smartcard.CardManager;

import com.talvivan.lib.smartcard.io.CardIOException;

import java.io.IOException;

import reader.bluetooth.BluetoothCardReader;

/**
 * The paired Bluetooth card reader, through its vendor's SDK: the connection opens on first use, to
 * the paired device that CardManager takes for a reader, and carries the card's ATR and each APDU.
 * A failed exchange closes it, so the next call connects again.
 */
public class BluetoothReaderChannel implements CardChannel {

    private final Context context;
    private BluetoothCardReader reader;

    public BluetoothReaderChannel(Context context) {
        this.context = context;
    }

    private BluetoothCardReader reader() throws CardIOException {
        if (reader == null) {
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                if (CardManager.isSmartcardReader(device)) {
                    reader = BluetoothCardReader.connect(context, device);
                    return reader;
                }
            }
            throw new CardIOException("No paired card reader");
        }
        return reader;
    }

    @Override
    public byte[] readAtr() throws CardIOException {
        BluetoothCardReader connected = reader();
        try {
            return connected.powerOn();
        } catch (IOException e) {
            close();
            throw new CardIOException("No card in the reader", e);
        }
    }

    @Override
    public CardResponse transmit(byte[] command) throws CardIOException {
        BluetoothCardReader connected = reader();
        try {
            return new CardResponse(connected.transmit(command));
        } catch (IOException e) {
            close();
            throw new CardIOException("Card reader transmission failed", e);
        }
    }

    private void close() {
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }
}
