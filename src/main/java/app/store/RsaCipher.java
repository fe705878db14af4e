/*
 * Encrypts a string with an RSA public key. It splits the UTF-8 bytes into 100-byte segments,
 * encrypts each segment separately with the SpongyCastle provider, and returns the concatenated
 * ciphertext as lowercase hex. getInstance registers the provider when it creates the shared
 * instance, and encryptString needs that provider because it requests the cipher by the provider's
 * name.
 */
package app.store;

import java.security.Security;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.binary.Hex;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class RsaCipher {

    private static RsaCipher instance;

    /**
     * The provider is added only on the call that creates the instance.
     */
    public static RsaCipher getInstance() {
        if (instance == null) {
            Security.addProvider(new BouncyCastleProvider());
            instance = new RsaCipher();
        }

        return instance;
    }

    @SuppressWarnings("SameParameterValue")
    private byte[] encryptChunked(byte[] plainTextData, int mode, Cipher cipher) throws IllegalBlockSizeException, BadPaddingException {
        // Example with 250 bytes: the segments are 0–99, 100–199 and a final 50-byte segment (250
        // − 200), giving three doFinal calls.
        int blockSize = mode == Cipher.ENCRYPT_MODE ? 100 : 256;
        byte[] encryptedData = new byte[0];

        byte[] plainTextDataSegment = new byte[blockSize];
        // An empty message skips the loop, so only one zero-filled 100-byte segment is encrypted.
        for (int i = 0; i < plainTextData.length; i++) {
            if (i > 0 && i % blockSize == 0) {
                encryptedData = concat(encryptedData, cipher.doFinal(plainTextDataSegment));
                // The next segment is shortened to the bytes that remain when fewer than a full
                // block are left.
                plainTextDataSegment = new byte[i + blockSize > plainTextData.length ? plainTextData.length - i : blockSize];
            }
            plainTextDataSegment[i % blockSize] = plainTextData[i];
        }
        encryptedData = concat(encryptedData, cipher.doFinal(plainTextDataSegment));

        return encryptedData;
    }

    /**
     * Each call copies everything gathered so far into a new array, with array1 followed by
     * array2.
     */
    private byte[] concat(byte[] array1, byte[] array2) {
        byte[] newArray = new byte[array1.length + array2.length];

        for (int i = 0; i < array1.length; i++) {
            newArray[i] = array1[i];
        }

        for (int j = 0; j < array2.length; j++) {
            newArray[array1.length + j] = array2[j];
        }

        return newArray;
    }

    public String encryptString(String message, RSAPublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", BouncyCastleProvider.PROVIDER_NAME);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] ciphertext = encryptChunked(message.getBytes("UTF-8"), Cipher.ENCRYPT_MODE, cipher);

        char[] encryptedContent = Hex.encodeHex(ciphertext);
        return new String(encryptedContent);
    }

}
