package app.sdk.signing.smartcard.apdu.response;

import java.util.Arrays;

/**
 * A response APDU (ISO 7816-4): the data field followed by the two status bytes SW1 SW2.
 */
public class CardResponse {

    /** The status word SW1 SW2 of a response. */
    public static class StatusWord {
        private final byte sw1;
        private final byte sw2;

        public StatusWord(byte sw1, byte sw2) {
            this.sw1 = sw1;
            this.sw2 = sw2;
        }

        public byte getSw1() {
            return sw1;
        }

        public byte getSw2() {
            return sw2;
        }

        public byte[] getBytes() {
            return new byte[]{sw1, sw2};
        }
    }

    private final byte[] bytes;

    public CardResponse(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    /** The whole response, status word included. */
    public byte[] getBytes() {
        return bytes.clone();
    }

    /** The data field, without the status word. */
    public byte[] getData() {
        return bytes.length < 2 ? new byte[0] : Arrays.copyOf(bytes, bytes.length - 2);
    }

    /** The status word, or null for a response shorter than two bytes. */
    public StatusWord getStatus() {
        return bytes.length < 2 ? null : new StatusWord(bytes[bytes.length - 2], bytes[bytes.length - 1]);
    }

    /** SW1 SW2 as two bytes, or null for a response shorter than two bytes. */
    public byte[] getStatusWord() {
        return bytes.length < 2 ? null : Arrays.copyOfRange(bytes, bytes.length - 2, bytes.length);
    }

    /** SW 9000: normal processing. */
    public boolean isSuccessful() {
        StatusWord status = getStatus();
        return status != null && status.getSw1() == (byte) 0x90 && status.getSw2() == 0x00;
    }

    /** SW1 61: more response bytes are waiting for a GET RESPONSE. */
    public boolean hasMoreData() {
        StatusWord status = getStatus();
        return status != null && status.getSw1() == (byte) 0x61;
    }
}
