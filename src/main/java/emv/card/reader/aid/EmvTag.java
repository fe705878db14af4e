package emv.card.reader.aid;

import app.core.signing.smartcard.emv.tlv.TlvNode;
import app.store.HexBinaryUtils;

import java.nio.charset.StandardCharsets;

/** The EMV data objects the card reader keeps (EMV Book 3, annex A). */
public enum EmvTag {
    EMV_CARDHOLDER_NAME(new byte[]{0x5F, 0x20}, true),
    EMV_ISSUER_COUNTRY_CODE(new byte[]{0x5F, 0x28}, false),
    EMV_APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN(new byte[]{0x5A}, false),
    EMV_APPLICATION_EXPIRATION_DATE(new byte[]{0x5F, 0x24}, false),
    EMV_APPLICATION_EFFECTIVE_DATE(new byte[]{0x5F, 0x25}, false);

    private final byte[] tagBytes;
    private final boolean text;

    EmvTag(byte[] tagBytes, boolean text) {
        this.tagBytes = tagBytes;
        this.text = text;
    }

    public byte[] getTagBytes() {
        return tagBytes.clone();
    }

    /**
     * The value as text: alphanumeric fields as they are (trimmed), numeric ones (BCD) as their
     * digits, without the F padding of an odd-length number.
     */
    public String decodeValue(TlvNode node) {
        byte[] value = node.getValue();
        if (text) {
            return new String(value, StandardCharsets.US_ASCII).trim();
        }
        String digits = HexBinaryUtils.toHex(value);
        int end = digits.length();
        while (end > 0 && digits.charAt(end - 1) == 'F') {
            end--;
        }
        return digits.substring(0, end);
    }
}
