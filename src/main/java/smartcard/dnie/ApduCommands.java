/*
 * Raw command bytes that DnieSession sends over the CardChannel, plus one two-byte status value
 * that readFile compares replies with. DnieCardHandler also implements the interface. Some arrays
 * are templates: DnieSession overwrites chosen bytes in place before sending them. They are
 * therefore shared mutable state and keep the last values written into them.
 */
package smartcard.dnie;

public interface ApduCommands {

    byte[] CARD_INIT = new byte[]
            {
                    (byte) 0x3B,
                    (byte) 0x7D,
                    (byte) 0x95,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x80,
                    (byte) 0x31,
                    (byte) 0x80,
                    (byte) 0x65,
                    (byte) 0xB0,
                    (byte) 0x83,
                    (byte) 0x11,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x83,
                    (byte) 0x00,
                    (byte) 0x90,
                    (byte) 0x00
            };

    byte[] MASK_FF = new byte[]
            {
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF
            };

    /**
     * verifyPin writes the PIN reference for the chosen PinType into byte 3 of this array in
     * place. It then copies the array into a 13-byte command followed by a length byte of 8 and
     * eight PIN bytes.
     */
    byte[] PIN_HEADER = new byte[]{ (byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x00 };

    /**
     * selectKey overwrites the last byte in place, with 0x02 or 0x01, before sending, so the array
     * holds whichever value was written last.
     */
    byte[] SIGN_SELECT = new byte[]
            {
                    (byte) 0x00,
                    (byte) 0x22,
                    (byte) 0x41,
                    (byte) 0xB6,
                    (byte) 0x06,
                    (byte) 0x80,
                    (byte) 0x01,
                    (byte) 0x42,
                    (byte) 0x84,
                    (byte) 0x01,
                    (byte) 0x00
            };

    /**
     * Only the 4-byte header; signData appends a length byte, 0x90, the hash length and the hash
     * itself.
     */
    byte[] SIGN_PREPARE = new byte[]{ (byte) 0x00, (byte) 0x2A, (byte) 0x90, (byte) 0xA0 };

    byte[] SIGN_EXEC = new byte[]{ (byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80 };

    /**
     * getResponse overwrites the final byte in place with the last byte of the preceding response.
     */
    byte[] RESPONSE_LENGTH = new byte[]{ (byte) 0x00, (byte) 0xC0, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

    byte[] SELECT_MF = new byte[]
            {
                    (byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x0C, (byte) 0x07, (byte) 0x60, (byte) 0x46,
                    (byte) 0x32, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x02
            };

    byte[] SELECT_ADDRESS = new byte[]{ (byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x50, (byte) 0x32 };

    byte[] SELECT_AUTH_CERT = new byte[]{ (byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0xef, (byte) 0x02 };

    byte[] SELECT_SIGN_CERT = new byte[]{ (byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0xef, (byte) 0x08 };

    byte[] SELECT_CERT_DATA = new byte[]{ (byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0xef, (byte) 0x09 };

    /**
     * On each pass readFile rewrites bytes 2 and 3 with the read offset and byte 4 with the chunk
     * length, in place.
     */
    byte[] READ_BINARY = new byte[]
            {
                    (byte) 0x00,
                    (byte) 0xB0,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0xFF
            };

    /**
     * When a response's status word equals these two bytes, readFile appends them to its result
     * and stops reading.
     */
    byte[] SW_SUCCESS_TAIL = {0x69, (byte) 0x82};

}
