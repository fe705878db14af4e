package dnie.handler;

/**
 * The terminal side of the DNIe 3.0 PIN channel (CWA-14890). Its certificates, seeds and signature
 * are not part of this source, so the channel ends in the code's error path on a real card.
 */
public final class DnieKeys {

    private DnieKeys() {
    }

    public static final byte[] FIRST_KEY_COMMAND = {};
    public static final byte[] SECOND_KEY_COMMAND = {};
    /** The terminal's serial number, sent with the authentication request. */
    public static final byte[] AUTH_REQUEST_DATA = {};
    public static final byte[] KEY_SEED_ENC = {};
    public static final byte[] KEY_SEED_MAC = {};
    public static final byte[] IFD_SIGNATURE = {};
}
