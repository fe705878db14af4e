package app.core.signing.smartcard.emv.tlv;

import java.util.Arrays;

/** A BER-TLV tag, as its bytes (one byte, or more when the low five bits of the first are all set). */
public class TlvTag {

    private final byte[] bytes;

    public TlvTag(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    /** A constructed tag holds further TLV objects. */
    public boolean isConstructed() {
        return bytes.length > 0 && (bytes[0] & 0x20) != 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TlvTag && Arrays.equals(bytes, ((TlvTag) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
