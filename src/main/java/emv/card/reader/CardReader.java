package emv.card.reader;

import android.util.Log;

import app.smartcard.CardChannel;
import emv.card.reader.aid.Aid;
import emv.card.reader.aid.EmvTag;
import app.core.signing.smartcard.emv.tlv.TlvNode;
import app.core.signing.smartcard.emv.tlv.TlvTag;
import app.sdk.signing.smartcard.apdu.response.CardResponse;
import app.store.HexBinaryUtils;
import com.talvivan.lib.smartcard.io.CardIOException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Credit card reader library.
 * <p>
 * Using the CardChannel class, each EmvTag defined inside app.core.signing.smartcard.emv.aid
 * will be read and parsed using a TLV format.
 *
 */
public class CardReader
{
    private CardChannel transport;

    public CardReader(final CardChannel transport) {
        this.transport = transport;
    }

    private byte[] buildCommand(final byte[] data)
    {
        final byte[] command = new byte[CardConstants.header.length + 1 + data.length];
        int offset = 0;
        while (offset < CardConstants.header.length) {
            command[offset] = CardConstants.header[offset];
            offset++;
        }
        command[CardConstants.header.length] = (byte) data.length;
        offset = offset + 1;

        for (int i = 0; i < data.length; i++) {
            command[i + offset] = data[i];
        }

        return command;
    }

    /**
     * Reads the card by selecting the known AIDs and reading their records.
     *
     * @return The CardData containing all the EmvTag-related fields.
     * @throws CardIOException on card communication errors
     */
    public CardData readCard() throws CardIOException {
        Map<String, String> map = this.readRecords(null);
        return new CardData(map);
    }

    /**
     * Reads the records of the first AID that can be selected.
     *
     * @param aidToSelect Not used; all the known AIDs are tried.
     * @return The mapped records.
     * @throws CardIOException on card communication errors
     */
    public Map<String, String> readRecords(final String aidToSelect) throws CardIOException {

        // Final result
        Map<String, String> map = new HashMap<String, String>();

        // Try all the known AIDs until one can be selected.
        for(Aid aid : Aid.values()) {

            // Select the AID
            byte[] command = buildCommand(aid.getAidBytes());
            CardResponse response = this.transport.transmit(command);

            if(response != null && response.getStatusWord() != null && response.getStatusWord()[0] == (byte) 0x61) {
                map.put("", aid.getDescription());

                // If AID select successful: try each SFI and record
                for(int sfi = 0x01; sfi <= 0x1F; sfi++) {
                    for(int rec = 0x01; rec <= 0x10; rec++) {
                        // Make the command to read the file
                        byte[] n = {};
                        response = transport.transmit(n);
                        String adpu = HexBinaryUtils.toHex(response.getStatusWord());

                        if(adpu.contains("")) {
                            n[4] = response.getStatusWord()[1];
                            CardResponse cres = this.transport.transmit(n);
                            final TlvNode tlv = new TlvNode(cres.getData());
                            // Read and iterate over all the EmvTags.
                            for (EmvTag tag : EmvTag.values()) {
                                final TlvNode result = tlv.find(
                                        new TlvTag(tag.getTagBytes()), null);
                                if (result != null) {
                                    map.put(tag.name(), tag.decodeValue(result));
                                }
                            }
                        } else if(adpu.contains("")) {
                            Log.d("CreditCard", adpu + ": Record not found reading record : " + HexBinaryUtils.toHex(n));
                            break;
                        } else if(adpu.contains("6985")) {
                            Log.d("CreditCard", adpu + ": Conditions of use not satisfied : " + HexBinaryUtils.toHex(n));
                            continue;
                        } else if(adpu.contains("")) {
                            Log.d("CreditCard", adpu + ": File not found reading : " + HexBinaryUtils.toHex(n));
                            break;
                        } else {
                            Log.d("CreditCard", adpu + ": with " + HexBinaryUtils.toHex(n));
                        }
                    }
                }

                break;
            } else if(response != null) {
                if(Arrays.equals(response.getStatusWord(), new byte[] {})) {
                    Log.e("CreditCard", "6A82: File not found. With aid " + HexBinaryUtils.toHex(aid.getAidBytes()));
                } else if(Arrays.equals(response.getStatusWord(), new byte[] {})) {
                    Log.e("CreditCard", "6E00: Class not supported. With aid " + HexBinaryUtils.toHex(aid.getAidBytes()));
                } else if(Arrays.equals(response.getStatusWord(), new byte[] {})) {
                    Log.e("CreditCard", "6A81: Blocked or command not supported. With aid " + HexBinaryUtils.toHex(aid.getAidBytes()));
                }
            }
        }

        return map;
    }
}
