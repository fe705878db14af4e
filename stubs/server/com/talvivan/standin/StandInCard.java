package com.talvivan.standin;

import org.spongycastle.asn1.teletrust.TeleTrusTNamedCurves;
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
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a contactless DNIe, which is a device. It runs the card's side of PACE with its CAN
 * (ECDH generic mapping on brainpoolP256r1, AES-128, BSI TR-03110) and then checks each protected
 * command's MAC and answers it, protected, with "file not found" (6A82): the card's files and the
 * terminal keys of its own secure channel are not available here.
 */
public final class StandInCard {

    private static final X9ECParameters CURVE = TeleTrusTNamedCurves.getByName("brainpoolP256r1");
    private static final byte[] OK = {(byte) 0x90, 0x00};

    private final byte[] can;
    private final SecureRandom random = new SecureRandom();
    private int step;
    private byte[] protocol;
    private BigInteger nonce;
    private ECPoint generator;
    private byte[] cardPublic;
    private byte[] terminalPublic;
    private byte[] kMac;
    private byte[] ssc;

    public StandInCard(String can) {
        this.can = can.getBytes(StandardCharsets.US_ASCII);
    }

    /** True once a terminal has completed PACE with the right CAN. */
    public synchronized boolean isPaceEstablished() {
        return ssc != null;
    }

    public synchronized byte[] answer(byte[] apdu) {
        try {
            if (ssc != null) {
                return protectedAnswer(apdu);
            }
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

    private byte[] protectedAnswer(byte[] apdu) {
        int lc = apdu[4] & 0xFF;
        byte[] objects = Arrays.copyOfRange(apdu, 5, 5 + lc);
        int macAt = objects.length - 10;
        increment();
        byte[] header = Arrays.copyOf(new byte[]{apdu[0], apdu[1], apdu[2], apdu[3], (byte) 0x80}, 16);
        byte[] expected = cmac(pad(concat(ssc, header, Arrays.copyOf(objects, macAt))));
        if (macAt < 0 || objects[macAt] != (byte) 0x8E || !MessageDigest.isEqual(expected, Arrays.copyOfRange(objects, macAt + 2, objects.length))) {
            return new byte[]{0x69, (byte) 0x88};
        }
        increment();
        byte[] status = tlv(0x99, new byte[]{0x6A, (byte) 0x82});
        return concat(status, tlv(0x8E, cmac(pad(concat(ssc, status)))), OK);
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
