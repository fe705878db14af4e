/*
 * Wraps an Android IsoDep tag as a CardChannel. readAtr and transmit connect on demand and, while
 * a SecureMessaging listener is set, wrap each command and unwrap each answer. performPace clears
 * the listener and then runs PACE over raw transceive calls: MSE:Set AT, then four General
 * Authenticate steps that exchange the encrypted nonce, the mapping keys, the ephemeral keys and
 * the tokens. It returns the AES keys and a zero counter in a CryptoResult. Protected traffic
 * starts only once setListener is called with a listener.
 */
package app.nfc.pace;

import static app.sdk.signing.smartcard.crypto.CryptoHelper.concat;
import static app.sdk.signing.smartcard.crypto.CryptoHelper.tlv;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import app.sdk.signing.smartcard.apdu.response.CardResponse;
import app.sdk.signing.smartcard.crypto.CryptoResult;
import app.smartcard.CardChannel;

import com.talvivan.lib.smartcard.io.CardIOException;

import de.tsenger.androsmex.crypto.AmAESCrypto;
import de.tsenger.androsmex.crypto.AmCryptoProvider;
import de.tsenger.androsmex.iso7816.SecureMessaging;
import de.tsenger.androsmex.iso7816.SecureMessagingException;
import de.tsenger.androsmex.pace.PaceException;

import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.asn1.teletrust.TeleTrusTNamedCurves;
import org.spongycastle.math.ec.ECPoint;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A contactless card reached through NFC (IsoDep). PACE with the card access number (CAN) opens a
 * secure channel: id-PACE-ECDH-GM-AES-CBC-CMAC-128 on brainpoolP256r1 (BSI TR-03110). While a
 * secure messaging listener is set, every command goes out protected and every answer is opened.
 */
public class NfcPaceSession implements CardChannel {

    /** id-PACE-ECDH-GM-AES-CBC-CMAC-128 */
    private static final byte[] PACE_OID = {0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x04, 0x02, 0x02};
    /**
     * Password reference sent under tag 83 of MSE:Set AT.
     */
    private static final byte PASSWORD_CAN = 0x02;
    /** Standardized domain parameter 13: brainpoolP256r1. */
    private static final byte DOMAIN_PARAMETERS = 0x0D;

    /**
     * Null when the tag does not offer IsoDep; the constructor then skips the timeout.
     */
    private final IsoDep isoDep;
    private final AmCryptoProvider cipher = new AmAESCrypto();
    private final SecureRandom random = new SecureRandom();
    /**
     * While null, transmit sends and returns bytes unchanged.
     */
    private SecureMessaging listener;

    public NfcPaceSession(Context context, Tag tag) {
        isoDep = IsoDep.get(tag);
        if (isoDep != null) {
            // Timeout in milliseconds for each transceive.
            isoDep.setTimeout(10000);
        }
    }

    /**
     * Connects only when needed, so repeated calls reuse the open link.
     */
    private void connect() throws IOException {
        if (!isoDep.isConnected()) {
            isoDep.connect();
        }
    }

    /** The historical bytes (type A) or the higher layer response (type B) stand for the ATR. */
    @Override
    public byte[] readAtr() throws CardIOException {
        try {
            connect();
            byte[] atr = isoDep.getHistoricalBytes();
            // Type A tags give historical bytes, while type B tags give null there and fall back
            // to the higher layer response.
            return atr != null ? atr : isoDep.getHiLayerResponse();
        } catch (IOException e) {
            throw new CardIOException("NFC card not reachable", e);
        }
    }

    @Override
    public CardResponse transmit(byte[] command) throws CardIOException {
        try {
            connect();
            if (listener == null) {
                return new CardResponse(isoDep.transceive(command));
            }
            // The command is wrapped before sending, and the raw answer is unwrapped before it
            // becomes a CardResponse.
            return new CardResponse(listener.unwrap(isoDep.transceive(listener.wrap(command))));
        } catch (IOException e) {
            throw new CardIOException("NFC transmission failed", e);
        } catch (SecureMessagingException e) {
            throw new CardIOException("Secure messaging failed", e);
        }
    }

    public AmCryptoProvider getCipher() {
        return cipher;
    }

    public void setListener(SecureMessaging listener) {
        this.listener = listener;
    }

    public SecureMessaging getListener() {
        return listener;
    }

    public void clearListener() {
        listener = null;
    }

    /** Runs PACE with the CAN; gives the session keys and the (zero) send sequence counter. */
    public CryptoResult performPace(String can) throws IOException, SecureMessagingException, PaceException {
        // PACE itself talks through isoDep directly. Clearing the listener also leaves transmit
        // plain until a new listener is set.
        clearListener();
        try {
            return runPace(can);
        } catch (IOException | PaceException e) {
            // IOException and PaceException pass through unchanged; any other failure becomes a
            // PaceException that carries only the message.
            throw e;
        } catch (Exception e) {
            throw new PaceException("PACE failed: " + e.getMessage());
        }
    }

    private CryptoResult runPace(String can) throws Exception {
        X9ECParameters curve = TeleTrusTNamedCurves.getByName("brainpoolP256r1");
        // The group order bounds the random scalars.
        BigInteger order = curve.getN();

        // MSE:Set AT: protocol and password.
        byte[] setAt = concat(tlv(0x80, PACE_OID), tlv(0x83, new byte[]{PASSWORD_CAN}), tlv(0x84, new byte[]{DOMAIN_PARAMETERS}));
        // CLA 00, INS 22, P1 C1, P2 A4; check throws unless the card answers 9000.
        check(isoDep(apdu(0x00, 0x22, 0xC1, 0xA4, setAt)), "MSE:Set AT");

        // 1. Encrypted nonce, opened with the key derived from the CAN.
        byte[] encryptedNonce = dynamicData(generalAuthenticate(true, new byte[0]), 0x80);
        // The CAN digits as ASCII, with KDF counter 3 for the password key.
        byte[] passwordKey = kdf(can.getBytes(StandardCharsets.US_ASCII), 3);
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(passwordKey, "AES"), new IvParameterSpec(new byte[16]));
        // AES/CBC with no padding and a zero IV, so the encrypted nonce must be a multiple of 16
        // bytes; the result is read as a positive integer.
        BigInteger nonce = new BigInteger(1, aes.doFinal(encryptedNonce));

        // 2. Generic mapping: G' = s * G + H, H the shared point of two ephemeral keys.
        BigInteger mapKey = randomScalar(order);
        // Sends the terminal's mapping point under tag 81 and reads the card's point from tag 82.
        ECPoint cardMapKey = curve.getCurve().decodePoint(dynamicData(
                generalAuthenticate(true, tlv(0x81, curve.getG().multiply(mapKey).getEncoded(false))), 0x82));
        // The sum is normalized to affine coordinates before further multiplication and encoding.
        ECPoint generator = curve.getG().multiply(nonce).add(cardMapKey.multiply(mapKey)).normalize();

        // 3. Key agreement on the mapped generator.
        BigInteger ephemeralKey = randomScalar(order);
        byte[] terminalPublic = generator.multiply(ephemeralKey).normalize().getEncoded(false);
        byte[] cardPublic = dynamicData(generalAuthenticate(true, tlv(0x83, terminalPublic)), 0x84);
        ECPoint shared = curve.getCurve().decodePoint(cardPublic).multiply(ephemeralKey).normalize();
        // Only the x coordinate of the shared point feeds the KDF.
        byte[] secret = shared.getAffineXCoord().getEncoded();
        CryptoResult result = new CryptoResult();
        // Counter 1 gives the encryption key and counter 2 the MAC key.
        result.encKey = kdf(secret, 1);
        result.macKey = kdf(secret, 2);

        // 4. Mutual authentication tokens: CMAC over the other side's public key data object, unpadded.
        byte[] terminalToken = cipher.getMAC(result.macKey, publicKeyData(cardPublic));
        // The last step is sent unchained (CLA 00), which ends the chain.
        byte[] cardToken = dynamicData(generalAuthenticate(false, tlv(0x85, terminalToken)), 0x86);
        // Constant-time comparison of the card's token with the CMAC over the terminal's own
        // public key.
        if (!MessageDigest.isEqual(cardToken, cipher.getMAC(result.macKey, publicKeyData(terminalPublic)))) {
            throw new PaceException("The card's authentication token does not match");
        }
        result.sequenceCounter = new byte[16];
        return result;
    }

    // ----------------------------------------------------------------------------------------

    private byte[] generalAuthenticate(boolean chained, byte[] data) throws IOException, PaceException {
        // CLA 10 sets the command-chaining bit, and tag 7C wraps the dynamic authentication data.
        byte[] response = isoDep(apdu(chained ? 0x10 : 0x00, 0x86, 0x00, 0x00, tlv(0x7C, data)));
        check(response, "General Authenticate");
        return response;
    }

    private byte[] isoDep(byte[] command) throws IOException {
        connect();
        return isoDep.transceive(command);
    }

    private static void check(byte[] response, String step) throws PaceException {
        int length = response.length;
        // The last two bytes must be exactly 90 00.
        if (length < 2 || response[length - 2] != (byte) 0x90 || response[length - 1] != 0x00) {
            throw new PaceException(step + " refused by the card");
        }
    }

    /** The value of the given tag inside the 7C dynamic authentication data of a response. */
    private static byte[] dynamicData(byte[] response, int tag) throws PaceException {
        // Skips 7C and its length byte, plus one more byte in the 81 form, e.g. 7C 81 xx starts
        // the scan at offset 3; the loop ends before the status word.
        int offset = 2 + (response[1] == (byte) 0x81 ? 1 : 0);
        while (offset < response.length - 2) {
            int current = response[offset] & 0xFF;
            int length = response[offset + 1] & 0xFF;
            int start = offset + 2;
            // Only the 81 long form is handled.
            if (length == 0x81) {
                length = response[offset + 2] & 0xFF;
                start++;
            }
            if (current == tag) {
                return Arrays.copyOfRange(response, start, start + length);
            }
            offset = start + length;
        }
        throw new PaceException("Missing data object " + Integer.toHexString(tag));
    }

    /** 7F49 public key data object: the protocol and the uncompressed point (tag 86). */
    private static byte[] publicKeyData(byte[] point) {
        byte[] body = concat(tlv(0x06, PACE_OID), tlv(0x86, point));
        // tlv writes a single tag byte, so 7F is put in front to form tag 7F49.
        return concat(new byte[]{0x7F}, tlv(0x49, body));
    }

    /** KDF of TR-03110 for AES-128: SHA-1(secret || counter), first 16 bytes. */
    static byte[] kdf(byte[] secret, int counter) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(secret);
            // Counter as a 32-bit big-endian number, e.g. 3 gives 00 00 00 03.
            sha1.update(new byte[]{0, 0, 0, (byte) counter});
            // The 20-byte SHA-1 digest is cut to 16 bytes for AES-128.
            return Arrays.copyOf(sha1.digest(), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private BigInteger randomScalar(BigInteger order) {
        BigInteger k;
        do {
            // Draws as many bits as the order has and retries until 1 ≤ k < order.
            k = new BigInteger(order.bitLength(), random);
        } while (k.signum() == 0 || k.compareTo(order) >= 0);
        return k;
    }

    private static byte[] apdu(int cla, int ins, int p1, int p2, byte[] data) {
        // Short APDU: Lc is one byte, so the data must stay under 256 bytes; the trailing Le 00
        // asks for up to 256 response bytes.
        return concat(new byte[]{(byte) cla, (byte) ins, (byte) p1, (byte) p2, (byte) data.length}, data, new byte[]{0});
    }
}
