package dnie.handler;

/**
 * ISO 7816-4 command headers and data of the Spanish DNIe, as BaseDnieManager sends them. The terminal
 * (IFD) certificates and keys of the CWA-14890 device authentication are not part of this source:
 * they stay empty, so a real card refuses the secure channel and the code ends in its error path.
 */
public interface DnieConstants {

    /** ATR of a DNIe 2.0: "DNIe" in the historical bytes; the version bytes are masked out. */
    byte[] ATR_MASK = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    byte[] ATR_VALUE = {0x3B, 0x7F, 0x38, 0x00, 0x00, 0x00, 0x6A, 0x44, 0x4E, 0x49, 0x65,
            0, 0, 0, 0, 0, 0, 0x03, (byte) 0x90, 0x00};

    /** VERIFY (INS 20), P2 = 00; Lc and the PIN follow. */
    byte[] VERIFY_PIN_HEADER = {0x00, 0x20, 0x00, 0x00};

    /** SELECT by DF name "Master.File". */
    byte[] SELECT_MASTER_FILE = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0B,
            0x4D, 0x61, 0x73, 0x74, 0x65, 0x72, 0x2E, 0x46, 0x69, 0x6C, 0x65};
    /** SELECT by DF name "ICC.Crypto", the PKCS#15 application. */
    byte[] SELECT_APPLICATION = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0A,
            0x49, 0x43, 0x43, 0x2E, 0x43, 0x72, 0x79, 0x70, 0x74, 0x6F};
    /** SELECT EF 6001, the private key directory (PrKDF). */
    byte[] SELECT_KEY_INFO_FILE = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x01};
    /** SELECT EF 6004, the certificate directory (CDF). */
    byte[] SELECT_CARD_DATA_FILE = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x04};
    /** SELECT DF by file id; the last two bytes take the certificate's directory. */
    byte[] SELECT_CERTIFICATE_DIR = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x00};
    /** SELECT EF by file id; the last two bytes take the certificate's file. */
    byte[] SELECT_CERTIFICATE_FILE = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x00};
    /** SELECT EF 2F00, the directory file. */
    byte[] SELECT_SUPPORT_FILE = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x2F, 0x00};
    /** SELECT EF 601F, the card's component certificate. */
    byte[] SELECT_COMPONENT_FILE = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x1F};

    /** MSE:SET for the digital signature template; the last two bytes take the key reference. */
    byte[] SET_SIGNING_KEY = {0x00, 0x22, 0x41, (byte) 0xB6, 0x04, (byte) 0x84, 0x02, 0x00, 0x00};
    /** PSO: COMPUTE DIGITAL SIGNATURE; Lc and the DigestInfo follow. */
    byte[] COMPUTE_SIGNATURE_HEADER = {0x00, 0x2A, (byte) 0x9E, (byte) 0x9A};

    /** DER DigestInfo prefixes (PKCS#1 v1.5) that go before the hash. */
    byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};
    byte[] SHA256_DIGEST_INFO = {0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
            0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
    byte[] SHA384_DIGEST_INFO = {0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
            0x02, 0x02, 0x05, 0x00, 0x04, 0x30};
    byte[] SHA512_DIGEST_INFO = {0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
            0x02, 0x03, 0x05, 0x00, 0x04, 0x40};

    /** The chip's serial number (proprietary GET DATA of the DNIe). */
    byte[] GET_CHIP_SERIAL = {(byte) 0x90, (byte) 0xB8, 0x00, 0x00, 0x07};
    /** GET CHALLENGE of 8 bytes. */
    byte[] GET_CHALLENGE = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
    /** READ BINARY; bytes 2-3 take the offset, byte 4 the length. */
    byte[] READ_BINARY = {0x00, (byte) 0xB0, 0x00, 0x00, 0x00};
    /** GET RESPONSE; the last byte takes the length. */
    byte[] GET_RESPONSE = {0x00, (byte) 0xC0, 0x00, 0x00, 0x00};

    /** Device authentication (CWA-14890): terminal certificates and keys, not in this source. */
    byte[] LOAD_CA_CERTIFICATE = {};
    byte[] SELECT_CA_KEY = {};
    byte[] LOAD_TERMINAL_CERTIFICATE = {};
    byte[] SELECT_TERMINAL_KEY = {};
    byte[] SELECT_AUTH_KEYS = {};
    /** The terminal's serial number, sent with INTERNAL AUTHENTICATE. */
    byte[] INTERNAL_AUTH_DATA = {};
    /** The terminal's RSA private key: modulus and private exponent. */
    byte[] IFD_KEY = {};
    byte[] SND_KEY = {};
    /** The public exponent of the card's component key. */
    byte[] CARD_KEY = {0x01, 0x00, 0x01};

    /** DNIe 3.0 PIN channel. */
    byte[] CHALLENGE_COMMAND = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
    byte[] FIRST_SETUP_COMMAND = {};
    byte[] SECOND_SETUP_COMMAND = {};
    byte[] THIRD_SETUP_COMMAND = {};
    byte[] AUTHENTICATION_COMMAND = {};
}
