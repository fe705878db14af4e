package app.sdk.signing.smartcard.dnie;

/**
 * ATR of a DNIe 3.0 on a contact reader: "DNIe" in the historical bytes, version bytes masked.
 */
public final class AtrVariantConstants {

    private AtrVariantConstants() {
    }

    public static final byte[] MASK = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF};
    public static final byte[] VALUE = {0x3B, 0x7F, (byte) 0x96, 0x00, 0x00, 0x00, 0x6A, 0x44, 0x4E, 0x49, 0x65,
            0, 0, 0, 0, 0, 0, 0x03, (byte) 0x90, 0x00};
}
