/*
 * Tests, run with JUnit under Robolectric, check the card rules the handlers depend on: status
 * words split by CardResponse, EMV records parsed by TlvNode and decoded by EmvTag, AidMatcher on
 * an ATR, and CryptoHelper's CWA-14890 session keys, secure messaging and certificate extraction.
 * The expected values for the crypto tests are rebuilt independently with javax.crypto through
 * des3, retailMac and concat. Both helpers use the shared K_ENC and K_MAC. The send sequence
 * counter arrays are passed in and changed in place by CryptoHelper, so each test builds its own.
 */
package app.sdk.signing.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.signing.smartcard.emv.tlv.TlvNode;
import app.core.signing.smartcard.emv.tlv.TlvTag;
import app.sdk.signing.smartcard.apdu.response.CardResponse;
import app.sdk.signing.smartcard.crypto.CryptoHelper;
import app.sdk.signing.smartcard.crypto.CryptoResult;
import app.sdk.signing.smartcard.emv.aid.AidMatcher;
import app.store.HexBinaryUtils;

import emv.card.reader.aid.EmvTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The rules the card jobs rest on: status words, TLV, AID matching, CWA-14890 keys and ISO 7816-4 secure messaging. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    /**
     * Two-key 3DES keys: des3 expands K_ENC to 24 bytes as K1 K2 K1, and retailMac uses the halves
     * of K_MAC as two separate DES keys.
     */
    private static final byte[] K_ENC = HexBinaryUtils.fromHex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] K_MAC = HexBinaryUtils.fromHex("00112233445566778899AABBCCDDEEFF");

    @Test
    public void responseSplitsDataAndStatusWord() {
        CardResponse ok = new CardResponse(HexBinaryUtils.fromHex("CAFE9000"));
        assertArrayEquals(HexBinaryUtils.fromHex("CAFE"), ok.getData());
        assertTrue(ok.isSuccessful());
        // SW1 61 means more response data is waiting, and SW2 gives its length, 0x10 = 16 bytes.
        CardResponse more = new CardResponse(HexBinaryUtils.fromHex("6110"));
        assertTrue(more.hasMoreData());
        assertFalse(more.isSuccessful());
        assertEquals(0x10, more.getStatus().getSw2());
        // A one-byte response is too short to hold a status word, so the test expects null.
        assertNull(new CardResponse(new byte[]{0x6A}).getStatusWord());
    }

    @Test
    public void emvRecordIsParsedAndDecoded() {
        // The record holds the PAN, the cardholder name and the expiration date, but no issuer
        // country code, so the last find is expected to return null.
        byte[] record = HexBinaryUtils.fromHex("70185A0841111111111111115F200A4A4F484E20534D4954485F2403271231");
        TlvNode root = new TlvNode(record);
        TlvNode pan = root.find(new TlvTag(EmvTag.EMV_APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN.getTagBytes()), null);
        // The 8 BCD bytes give 16 digits with no trailing F, so decodeValue trims nothing.
        assertEquals("4111111111111111", EmvTag.EMV_APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN.decodeValue(pan));
        TlvNode name = root.find(new TlvTag(EmvTag.EMV_CARDHOLDER_NAME.getTagBytes()), null);
        assertEquals("JOHN SMITH", EmvTag.EMV_CARDHOLDER_NAME.decodeValue(name));
        assertNull(root.find(new TlvTag(EmvTag.EMV_ISSUER_COUNTRY_CODE.getTagBytes()), null));
    }

    @Test
    public void blankApplicationIdsMatchNoCard() {
        // The test expects this ATR to match no application.
        assertNull(AidMatcher.match(HexBinaryUtils.fromHex("3B8F8001804F0CA000000306030001000000006A")));
    }

    @Test
    public void sessionKeysFollowCwa14890() throws Exception {
        // The two key halves are 0x0F and 0xF0 in every byte, so XOR gives 0xFF. This is why the
        // expected seed below is 32 bytes of 0xFF, hashed with counter 00000001.
        byte[] kicc = new byte[32];
        byte[] kifd = new byte[32];
        Arrays.fill(kicc, (byte) 0x0F);
        Arrays.fill(kifd, (byte) 0xF0);
        byte[] rndIcc = HexBinaryUtils.fromHex("0102030405060708");
        byte[] rndIfd = HexBinaryUtils.fromHex("1112131415161718");
        CryptoResult keys = CryptoHelper.deriveSessionKeys(kicc, kifd, rndIcc, rndIfd, false);
        byte[] seed = new byte[32];
        Arrays.fill(seed, (byte) 0xFF);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(seed);
        sha1.update(new byte[]{0, 0, 0, 1});
        assertArrayEquals(Arrays.copyOf(sha1.digest(), 16), keys.encKey);
        // The counter is the last 4 bytes of rndIcc (05060708) followed by the last 4 bytes of
        // rndIfd (15161718).
        assertArrayEquals(HexBinaryUtils.fromHex("0506070815161718"), keys.sequenceCounter);
    }

    @Test
    public void protectedCommandCarriesEncryptedDataAndAdvancesTheCounter() throws Exception {
        byte[] ssc = new byte[8];
        byte[] command = HexBinaryUtils.fromHex("00A4000002601F");
        byte[] wrapped = CryptoHelper.wrapCommand(command, K_ENC, K_MAC, ssc, false).apdu;
        assertEquals(0x0C, wrapped[0]);
        // Byte 5 follows the 4-byte header and Lc, and byte 7 holds the padding indicator. The
        // cryptogram therefore starts at byte 8.
        assertEquals((byte) 0x87, wrapped[5]);
        byte[] cryptogram = Arrays.copyOfRange(wrapped, 8, 16);
        // The two data bytes are padded with 0x80 and zeros to one 8-byte block.
        assertArrayEquals(HexBinaryUtils.fromHex("601F800000000000"), des3(Cipher.DECRYPT_MODE, cryptogram));
        assertArrayEquals(HexBinaryUtils.fromHex("0000000000000001"), ssc);
        // The MAC covers the advanced counter, the padded header and the whole DO 87 (bytes 5 to
        // 15). That is 27 bytes, which retailMac pads to 32.
        byte[] macInput = concat(ssc, HexBinaryUtils.fromHex("0CA4000080000000"), Arrays.copyOfRange(wrapped, 5, 16));
        assertArrayEquals(retailMac(macInput), Arrays.copyOfRange(wrapped, 18, 22));
    }

    @Test
    public void protectedResponseIsOpenedOnlyWithAValidMac() throws Exception {
        // The MAC below uses counter 2, so unwrapResponse must increment the counter before it
        // checks the MAC.
        byte[] ssc = HexBinaryUtils.fromHex("0000000000000001");
        byte[] do87 = concat(HexBinaryUtils.fromHex("870901"), des3(Cipher.ENCRYPT_MODE, HexBinaryUtils.fromHex("CAFE800000000000")));
        byte[] do99 = HexBinaryUtils.fromHex("99029000");
        byte[] mac = retailMac(concat(HexBinaryUtils.fromHex("0000000000000002"), do87, do99));
        byte[] response = concat(do87, do99, HexBinaryUtils.fromHex("8E04"), mac, HexBinaryUtils.fromHex("9000"));
        assertArrayEquals(HexBinaryUtils.fromHex("CAFE9000"), CryptoHelper.unwrapResponse(response, K_ENC, K_MAC, ssc, false).apdu);
        // Flips a bit in the last MAC byte, just before the trailing 9000. A fresh counter is
        // passed because the first call advanced ssc.
        response[response.length - 3] ^= 1;
        assertNull(CryptoHelper.unwrapResponse(response, K_ENC, K_MAC, HexBinaryUtils.fromHex("0000000000000001"), false));
    }

    @Test
    public void compressedCertificateFileIsInflated() {
        byte[] der = HexBinaryUtils.fromHex("3082000A0102030405060708090A");
        Deflater deflater = new Deflater();
        deflater.setInput(der);
        deflater.finish();
        byte[] packed = new byte[64];
        int length = deflater.deflate(packed);
        // The header holds the 14-byte uncompressed length, then the compressed length, each as 4
        // little-endian bytes, followed by the zlib data.
        byte[] file = concat(new byte[]{(byte) der.length, 0, 0, 0, (byte) length, 0, 0, 0}, Arrays.copyOf(packed, length));
        assertArrayEquals(der, CryptoHelper.extractCertificate(file));
        assertArrayEquals(der, CryptoHelper.extractCertificate(der));
    }

    private static byte[] des3(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        // CBC with a zero IV and no padding, so the input must be a multiple of 8 bytes.
        cipher.init(mode, new SecretKeySpec(concat(K_ENC, Arrays.copyOf(K_ENC, 8)), "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3 with padding method 2, first four bytes. */
    private static byte[] retailMac(byte[] data) throws Exception {
        // Always adds at least the 0x80 byte, so an input of exactly 8 bytes grows to 16.
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        byte[] chain = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                chain[j] ^= padded[i + j];
            }
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(K_MAC, 8), "DES"));
            chain = des.doFinal(chain);
        }
        // Only the final chained block gets the extra decrypt with the second key and encrypt with
        // the first key.
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(K_MAC, 8, 16), "DES"));
        chain = des.doFinal(chain);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(K_MAC, 8), "DES"));
        return Arrays.copyOf(des.doFinal(chain), 4);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
