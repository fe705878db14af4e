package com.talvivan.standin;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERUTF8String;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import reader.bluetooth.BluetoothCardReader;

/**
 * Stand-in for a citizen card in a contact reader, which is a device: plain APDUs, no secure
 * messaging. Made for the holder it is given, it holds its token info (EF 5032), its identity file
 * (EF 02, fixed-width fields), and the authentication and signing certificates (EF 09 and EF 08),
 * each on an RSA-1024 key pair of its own. SELECT answers 61xx and keeps the FCI for GET RESPONSE;
 * VERIFY checks the PIN of references 81 (authentication), 82 (signature) and 83 (address), three
 * tries each; PSO HASH takes a SHA-256 hash and PSO COMPUTE DIGITAL SIGNATURE signs its PKCS#1
 * DigestInfo with the key chosen by MSE:SET (01 signing, 02 authentication), once its PIN is verified.
 */
public final class StandInCitizenCard implements BluetoothCardReader.Card {

    private static final byte[] ATR = {0x3B, 0x7D, (byte) 0x95, 0x00, 0x00, (byte) 0x80, 0x31, (byte) 0x80, 0x65,
            (byte) 0xB0, (byte) 0x83, 0x11, 0x17, 0x01, (byte) 0x83, 0x00, (byte) 0x90, 0x00};
    private static final byte[] APPLICATION = {0x60, 0x46, 0x32, (byte) 0xFF, 0x00, 0x00, 0x02};
    private static final byte[] SHA256_DIGEST_INFO = {0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
            0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final int TRIES = 3;

    private final byte[] pin;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Map<Integer, PrivateKey> keys = new HashMap<>();
    private final Map<Integer, Integer> triesLeft = new HashMap<>();
    private final Map<Integer, Boolean> verified = new HashMap<>();
    private byte[] selected;
    private byte[] pending;
    private int key;
    private byte[] hash;

    public StandInCitizenCard(String pin, String name, String surnames, String nationalId) throws Exception {
        this.pin = pin.getBytes(StandardCharsets.US_ASCII);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair sign = generator.generateKeyPair();
        KeyPair auth = generator.generateKeyPair();
        keys.put(0x01, sign.getPrivate());
        keys.put(0x02, auth.getPrivate());
        String holder = "C=PT, SURNAME=" + surnames + ", GIVENNAME=" + name + ", SERIALNUMBER=IDCPT-" + nationalId + ", CN=" + name + " " + surnames;
        // Both certificates are self-signed with the same holder name, while the real card's
        // certificates are issued by a certification authority chain.
        files.put(0xEF08, Certificates.selfSigned(sign, holder).getEncoded());
        files.put(0xEF09, Certificates.selfSigned(auth, holder).getEncoded());
        byte[] serial = new byte[8];
        new SecureRandom().nextBytes(serial);
        files.put(0x5032, new DERSequence(new ASN1Encodable[]{new ASN1Integer(0), new DEROctetString(serial),
                new DERUTF8String("CITIZEN CARD")}).getEncoded());
        byte[] identity = new byte[1503];
        Arrays.fill(identity, (byte) ' ');
        field(identity, 154, 28, nationalId);
        field(identity, 330, 120, surnames);
        field(identity, 450, 120, name);
        files.put(0xEF02, identity);
        for (int reference = 0x81; reference <= 0x83; reference++) {
            triesLeft.put(reference, TRIES);
        }
    }

    private static void field(byte[] file, int offset, int length, String value) {
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, file, offset, Math.min(text.length, length));
    }

    /** Power up: a cold reset, so no PIN stays verified and nothing stays selected. */
    @Override
    public synchronized byte[] getAtr() {
        verified.clear();
        selected = null;
        pending = null;
        hash = null;
        return ATR.clone();
    }

    @Override
    public synchronized byte[] transmit(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        int le = apdu.length == 5 ? apdu[4] & 0xFF : 0;
        try {
            switch (ins) {
                case 0xA4:
                    return select(p1, data);
                case 0xC0:
                    return getResponse();
                case 0xB0:
                    return readBinary(p1 << 8 | p2, le);
                case 0x20:
                    return verify(p2, data);
                case 0x22:
                    // Only the last byte of the MSE:SET data is read, as the key reference; P1, P2
                    // and the rest of the data are ignored, unlike a real card, which parses the
                    // control reference template.
                    key = data[data.length - 1];
                    return OK;
                case 0x2A:
                    return performSecurityOperation(p1, p2, data);
                default:
                    return new byte[]{0x6D, 0x00};
            }
        } catch (Exception e) {
            return new byte[]{0x6F, 0x00};
        }
    }

    private byte[] select(int p1, byte[] data) {
        if (p1 == 0x04) {
            selected = null;
            return Arrays.equals(data, APPLICATION) ? OK : new byte[]{0x6A, (byte) 0x82};
        }
        selected = files.get((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
        if (selected == null) {
            return new byte[]{0x6A, (byte) 0x82};
        }
        // FCI: the size in tag 81; it waits for GET RESPONSE.
        pending = new byte[]{0x6F, 0x04, (byte) 0x81, 0x02, (byte) (selected.length >> 8), (byte) selected.length};
        return new byte[]{0x61, (byte) pending.length};
    }

    private byte[] getResponse() {
        if (pending == null) {
            return new byte[]{0x69, (byte) 0x85};
        }
        byte[] answer = concat(pending, OK);
        pending = null;
        return answer;
    }

    private byte[] readBinary(int offset, int le) {
        if (selected == null) {
            return new byte[]{0x69, (byte) 0x86};
        }
        if (offset >= selected.length) {
            return new byte[]{0x6B, 0x00};
        }
        return concat(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + (le == 0 ? 256 : le))), OK);
    }

    private byte[] verify(int reference, byte[] data) {
        Integer tries = triesLeft.get(reference);
        if (tries == null) {
            return new byte[]{0x6A, (byte) 0x88};
        }
        if (tries == 0) {
            return new byte[]{0x69, (byte) 0x83};
        }
        int end = data.length;
        while (end > 0 && data[end - 1] == (byte) 0xFF) {
            end--;
        }
        if (!Arrays.equals(Arrays.copyOf(data, end), pin)) {
            triesLeft.put(reference, tries - 1);
            return new byte[]{0x63, (byte) (0xC0 | (tries - 1))};
        }
        triesLeft.put(reference, TRIES);
        verified.put(reference, true);
        return OK;
    }

    /** PSO HASH (90 A0) keeps the hash; PSO COMPUTE DIGITAL SIGNATURE (9E 9A) signs it. */
    private byte[] performSecurityOperation(int p1, int p2, byte[] data) throws Exception {
        if (p1 == 0x90 && p2 == 0xA0) {
            hash = Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF));
            return OK;
        }
        int reference = key == 0x01 ? 0x82 : 0x81;
        if (hash == null || !keys.containsKey(key) || !verified.getOrDefault(reference, false)) {
            return new byte[]{0x69, (byte) 0x82};
        }
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initSign(keys.get(key));
        rsa.update(concat(SHA256_DIGEST_INFO, hash));
        return concat(rsa.sign(), OK);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
