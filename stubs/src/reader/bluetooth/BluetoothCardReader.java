package reader.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor SDK of the paired Bluetooth contact card reader, which is not served: a
 * connection to the paired reader, the ATR of the card in it, APDU exchange, close. The reader is a
 * device; the card in it is the one put into the reader with that address, in this process.
 */
public class BluetoothCardReader {

    /** A card that can be put into a reader: it powers up with its ATR and answers APDUs. */
    public interface Card {
        byte[] getAtr();

        byte[] transmit(byte[] apdu);
    }

    private static final Map<String, Card> SLOTS = new ConcurrentHashMap<>();

    private final String address;
    private boolean open = true;

    private BluetoothCardReader(String address) {
        this.address = address;
    }

    /** Puts a card into the reader with this address, or takes it out with null. */
    public static void insert(String address, Card card) {
        if (card == null) {
            SLOTS.remove(address);
        } else {
            SLOTS.put(address, card);
        }
    }

    public static BluetoothCardReader connect(Context context, BluetoothDevice device) {
        return new BluetoothCardReader(device.getAddress());
    }

    /** Powers the card up (a cold reset) and gives its ATR. */
    public byte[] powerOn() throws IOException {
        return card().getAtr();
    }

    public byte[] transmit(byte[] apdu) throws IOException {
        return card().transmit(apdu);
    }

    public void close() {
        open = false;
    }

    private Card card() throws IOException {
        Card card = SLOTS.get(address);
        if (!open || card == null) {
            throw new IOException(open ? "No card in the reader" : "Reader connection closed");
        }
        return card;
    }
}
