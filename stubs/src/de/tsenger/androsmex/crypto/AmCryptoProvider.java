package de.tsenger.androsmex.crypto;

/**
 * Stand-in for the androsmex library (not served here): the block cipher and MAC that secure
 * messaging runs on.
 */
public abstract class AmCryptoProvider {

    /** Cipher block size in bytes. */
    public abstract int getBlockSize();

    /** CBC encryption, no padding, with the IV derived from the send sequence counter. */
    public abstract byte[] encrypt(byte[] key, byte[] ssc, byte[] data) throws Exception;

    public abstract byte[] decrypt(byte[] key, byte[] ssc, byte[] data) throws Exception;

    /** The 8-byte MAC of already padded data. */
    public abstract byte[] getMAC(byte[] key, byte[] data) throws Exception;
}
