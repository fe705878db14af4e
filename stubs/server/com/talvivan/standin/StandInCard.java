package com.talvivan.standin;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.teletrust.TeleTrusTNamedCurves;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.macs.CMac;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.math.ec.ECPoint;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import reader.bluetooth.BluetoothCardReader;

/**
 * Stand-in for a contactless DNIe, which is a device. It runs the card's side of PACE with its CAN
 * (ECDH generic mapping on brainpoolP256r1, AES-128, BSI TR-03110) and answers the protected
 * commands of the secure messaging that follows: its chip serial, SELECT by name and by file id,
 * READ BINARY. It holds its own files, made when the card is made for the holder it is given: a
 * PKCS#15 certificate directory (EF 6004) with the authentication and the signing certificate, and
 * those two certificates, each on a key pair of its own. In a contact reader it answers the same
 * file commands plainly. The terminal keys of the card's own CWA-14890 channel (PIN and signing) are
 * not available here, so the card has no answer for them.
 */
public final class StandInCard implements BluetoothCardReader.Card {

    private static final X9ECParameters CURVE = TeleTrusTNamedCurves.getByName("brainpoolP256r1");
    private static final byte[] OK = {(byte) 0x90, 0x00};
    /** A DNIe's ATR: "DNIe" in the historical bytes. */
    private static final byte[] ATR = {0x3B, 0x7F, 0x38, 0x00, 0x00, 0x00, 0x6A, 0x44, 0x4E, 0x49, 0x65,
            0x10, 0x02, 0x4C, 0x34, 0x01, 0x13, 0x03, (byte) 0x90, 0x00};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};
    private static final int DIRECTORY = 0x6004;
    private static final int CERTIFICATE_FOLDER = 0x6061;
    private static final int AUTH_FILE = 0x7004;
    private static final int SIGN_FILE = 0x7005;

    private final byte[] can;
    private final SecureRandom random = new SecureRandom();
    private final byte[] serial = new byte[7];
    private final Map<Integer, byte[]> files = new HashMap<>();
    private byte[] selected;
    private int step;
    private byte[] protocol;
    private BigInteger nonce;
    private ECPoint generator;
    private byte[] cardPublic;
    private byte[] terminalPublic;
    private byte[] kEnc;
    private byte[] kMac;
    private byte[] ssc;

    public StandInCard(String can, String name, String surnames, String nationalId) throws Exception {
        this.can = can.getBytes(StandardCharsets.US_ASCII);
        random.nextBytes(serial);
        X509Certificate auth = certificate(name, surnames, nationalId, "AUTHENTICATION");
        X509Certificate sign = certificate(name, surnames, nationalId, "SIGNATURE");
        files.put(AUTH_FILE, auth.getEncoded());
        files.put(SIGN_FILE, sign.getEncoded());
        files.put(DIRECTORY, concat(directoryEntry("Authentication certificate", auth, AUTH_FILE),
                directoryEntry("Signing certificate", sign, SIGN_FILE)));
    }

    private static X509Certificate certificate(String name, String surnames, String nationalId, String use) throws Exception {
        // Each certificate is self-signed on a fresh key pair, whereas a real DNIe carries
        // certificates issued by a certification authority, so no chain can be built from these.
        return Certificates.selfSigned(Certificates.newKeyPair(), "C=ES, SURNAME=" + surnames + ", SERIALNUMBER=IDCES-" + nationalId
                + ", CN=" + surnames + " " + name + " (" + use + "), GIVENNAME=" + name);
    }

    /** A PKCS#15 certificate object: label, id, and [1] the certificate's path and subject. */
    private static byte[] directoryEntry(String label, X509Certificate certificate, int file) throws Exception {
        byte[] path = {(byte) (CERTIFICATE_FOLDER >> 8), (byte) CERTIFICATE_FOLDER, (byte) (file >> 8), (byte) file};
        ASN1Encodable attributes = new DERSequence(new ASN1Encodable[]{
                new DERSequence(new DEROctetString(path)),
                X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded())});
        return new DERSequence(new ASN1Encodable[]{
                new DERSequence(new DERUTF8String(label)),
                new DERSequence(new DEROctetString(new byte[]{(byte) file})),
                new DERTaggedObject(true, 1, attributes)}).getEncoded();
    }

    /** True once a terminal has completed PACE with the right CAN, until the session ends. */
    public synchronized boolean isPaceEstablished() {
        return ssc != null;
    }

    /** In a contact reader: power up, which ends any session. */
    @Override
    public synchronized byte[] getAtr() {
        ssc = null;
        selected = null;
        return ATR.clone();
    }

    /** In a contact reader: plain commands, no PACE. */
    @Override
    public synchronized byte[] transmit(byte[] apdu) {
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        return command(apdu[0] & 0xFF, apdu[1] & 0xFF, (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF), data, apdu.length == 5 ? apdu[4] & 0xFF : 0);
    }

    public synchronized byte[] answer(byte[] apdu) {
        try {
            if ((apdu[0] & 0x0C) == 0x0C && ssc != null) {
                return protectedAnswer(apdu);
            }
            // An unprotected command ends the secure session; MSE:Set AT starts a new PACE.
            ssc = null;
            byte[] data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
            if (apdu[1] == 0x22) {
                protocol = value(data, 0x80);
                step = 1;
                return OK;
            }
            if (apdu[1] == (byte) 0x86 && step > 0) {
                return concat(tlv(0x7C, generalAuthenticate(value(data, 0x7C))), OK);
            }
            return new byte[]{0x69, (byte) 0x85};
        } catch (Exception e) {
            step = 0;
            return new byte[]{0x63, 0x00};
        }
    }

    private byte[] generalAuthenticate(byte[] data) throws Exception {
        switch (step++) {
            case 1: {
                byte[] plain = new byte[16];
                random.nextBytes(plain);
                nonce = new BigInteger(1, plain);
                Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kdf(can, 3), "AES"), new IvParameterSpec(new byte[16]));
                return tlv(0x80, aes.doFinal(plain));
            }
            case 2: {
                BigInteger mapKey = scalar();
                ECPoint terminalMap = CURVE.getCurve().decodePoint(value(data, 0x81));
                generator = CURVE.getG().multiply(nonce).add(terminalMap.multiply(mapKey)).normalize();
                return tlv(0x82, CURVE.getG().multiply(mapKey).normalize().getEncoded(false));
            }
            case 3: {
                BigInteger key = scalar();
                cardPublic = generator.multiply(key).normalize().getEncoded(false);
                terminalPublic = value(data, 0x83);
                byte[] secret = CURVE.getCurve().decodePoint(terminalPublic).multiply(key).normalize().getAffineXCoord().getEncoded();
                kEnc = kdf(secret, 1);
                kMac = kdf(secret, 2);
                return tlv(0x84, cardPublic);
            }
            case 4: {
                if (!MessageDigest.isEqual(value(data, 0x85), cmac(publicKeyData(cardPublic)))) {
                    throw new IllegalArgumentException("Terminal token does not match");
                }
                ssc = new byte[16];
                return tlv(0x86, cmac(publicKeyData(terminalPublic)));
            }
            default:
                throw new IllegalStateException("No PACE step " + step);
        }
    }

    /** Checks the command's MAC, opens it, answers it and protects the answer. */
    private byte[] protectedAnswer(byte[] apdu) throws Exception {
        int lc = apdu[4] & 0xFF;
        byte[] objects = Arrays.copyOfRange(apdu, 5, 5 + lc);
        int macAt = objects.length - 10;
        increment();
        byte[] header = Arrays.copyOf(new byte[]{apdu[0], apdu[1], apdu[2], apdu[3], (byte) 0x80}, 16);
        if (macAt < 0 || objects[macAt] != (byte) 0x8E || !MessageDigest.isEqual(cmac(pad(concat(ssc, header, Arrays.copyOf(objects, macAt)))),
                Arrays.copyOfRange(objects, macAt + 2, objects.length))) {
            ssc = null;
            return new byte[]{0x69, (byte) 0x88};
        }
        byte[] body = Arrays.copyOf(objects, macAt);
        byte[] data = has(body, 0x87) ? unpad(crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(value(body, 0x87), 1, value(body, 0x87).length))) : new byte[0];
        int le = has(body, 0x97) ? value(body, 0x97)[0] & 0xFF : 0;
        byte[] answer = command(apdu[0] & 0xF3, apdu[1] & 0xFF, (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF), data, le);
        increment();
        byte[] result = Arrays.copyOf(answer, answer.length - 2);
        byte[] out = concat(result.length == 0 ? new byte[0] : tlv(0x87, concat(new byte[]{0x01}, crypt(Cipher.ENCRYPT_MODE, pad(result)))),
                tlv(0x99, Arrays.copyOfRange(answer, answer.length - 2, answer.length)));
        return concat(out, tlv(0x8E, cmac(pad(concat(ssc, out)))), OK);
    }

    /** A plain command inside the secure session: the answer's data followed by its status word. */
    private byte[] command(int cla, int ins, int p1p2, byte[] data, int le) {
        if (cla == 0x90 && ins == 0xB8) {
            return concat(serial, OK);
        }
        if (ins == 0xA4 && p1p2 >> 8 == 0x04) {
            String name = new String(data, StandardCharsets.US_ASCII);
            selected = null;
            return name.equals("Master.File") || name.equals("ICC.Crypto") ? OK : NOT_FOUND;
        }
        if (ins == 0xA4 && data.length == 2) {
            int id = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
            if (id == CERTIFICATE_FOLDER) {
                selected = null;
                return OK;
            }
            selected = files.get(id);
            if (selected == null) {
                return NOT_FOUND;
            }
            // FCI: file descriptor, then the size in tag 81, where the terminal reads it.
            return concat(new byte[]{0x6F, 0x07, (byte) 0x82, 0x01, 0x01, (byte) 0x81, 0x02,
                    (byte) (selected.length >> 8), (byte) selected.length}, OK);
        }
        if (ins == 0xB0) {
            if (selected == null) {
                return new byte[]{0x69, (byte) 0x86};
            }
            if (p1p2 >= selected.length) {
                return new byte[]{0x6B, 0x00};
            }
            return concat(Arrays.copyOfRange(selected, p1p2, Math.min(selected.length, p1p2 + (le == 0 ? 256 : le))), OK);
        }
        // VERIFY, MSE:SET and PSO all fall through to 6D00 (instruction not supported) here, while
        // a real DNIe accepts them after its own secure channel, so no signature can be made with
        // this card.
        return new byte[]{0x6D, 0x00};
    }

    /** AES-CBC of the secure messaging, with IV = E(Kenc, SSC). */
    private byte[] crypt(int mode, byte[] data) throws Exception {
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kEnc, "AES"));
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(mode, new SecretKeySpec(kEnc, "AES"), new IvParameterSpec(ecb.doFinal(ssc)));
        return cbc.doFinal(data);
    }

    private BigInteger scalar() {
        BigInteger k;
        do {
            k = new BigInteger(CURVE.getN().bitLength(), random);
        } while (k.signum() == 0 || k.compareTo(CURVE.getN()) >= 0);
        return k;
    }

    private byte[] publicKeyData(byte[] point) {
        byte[] body = concat(tlv(0x06, protocol), tlv(0x86, point));
        return concat(new byte[]{0x7F}, tlv(0x49, body));
    }

    private byte[] cmac(byte[] data) {
        CMac mac = new CMac(new AESEngine(), 128);
        mac.init(new KeyParameter(kMac));
        mac.update(data, 0, data.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return Arrays.copyOf(out, 8);
    }

    private static byte[] kdf(byte[] secret, int counter) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(secret);
        sha1.update(new byte[]{0, 0, 0, (byte) counter});
        return Arrays.copyOf(sha1.digest(), 16);
    }

    private void increment() {
        for (int i = ssc.length - 1; i >= 0 && ++ssc[i] == 0; i--) {
            // carry into the next byte
        }
    }

    private static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        while (data[end] == 0) {
            end--;
        }
        return Arrays.copyOf(data, end);
    }

    private static boolean has(byte[] objects, int tag) {
        try {
            value(objects, tag);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The value of the first data object with this tag in a run of BER-TLV objects. */
    private static byte[] value(byte[] objects, int tag) {
        int offset = 0;
        while (offset < objects.length) {
            int length = objects[offset + 1] & 0xFF;
            int start = offset + 2;
            if (length == 0x81) {
                length = objects[start++] & 0xFF;
            }
            if ((objects[offset] & 0xFF) == tag) {
                return Arrays.copyOfRange(objects, start, start + length);
            }
            offset = start + length;
        }
        throw new IllegalArgumentException("No data object " + Integer.toHexString(tag));
    }

    private static byte[] tlv(int tag, byte[] value) {
        byte[] length = value.length < 0x80 ? new byte[]{(byte) value.length} : new byte[]{(byte) 0x81, (byte) value.length};
        return concat(new byte[]{(byte) tag}, length, value);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
