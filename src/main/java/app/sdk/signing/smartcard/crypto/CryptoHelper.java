package app.sdk.signing.smartcard.crypto;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import dnie.handler.CertificateParser;
import parsing.BoundedAsn1InputStream;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1String;
import org.spongycastle.asn1.ASN1TaggedObject;

/**
 * The card-side cryptography of the DNIe: ISO 7816-4 secure messaging with 3DES and a retail MAC,
 * the CWA-14890 device authentication and session keys, and the PKCS#15 files it reads.
 */
public final class CryptoHelper {

    private static final String TAG = "CryptoHelper";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAC_LENGTH = 4;

    private CryptoHelper() {
    }

    // ---------------------------------------------------------------- secure messaging

    /**
     * Protects a command: CLA|0C, DO87 with the padded data encrypted, DO97 with Le, DO8E with the
     * MAC over SSC, header and objects. The SSC is incremented in place. Null on a key error.
     */
    public static CryptoResult wrapCommand(byte[] apdu, byte[] kEnc, byte[] kMac, byte[] ssc, boolean extendedLength) {
        try {
            byte[] header = {(byte) (apdu[0] | 0x0C), apdu[1], apdu[2], apdu[3]};
            byte[] data = new byte[0];
            byte[] le = null;
            if (apdu.length == 5) {
                le = new byte[]{apdu[4]};
            } else if (apdu.length > 5) {
                int lc = apdu[4] & 0xFF;
                data = Arrays.copyOfRange(apdu, 5, 5 + lc);
                if (apdu.length > 5 + lc) {
                    le = new byte[]{apdu[5 + lc]};
                }
            }
            ByteArrayOutputStream objects = new ByteArrayOutputStream();
            if (data.length > 0) {
                byte[] encrypted = des3(Cipher.ENCRYPT_MODE, kEnc, pad(data));
                objects.write(tlv(0x87, concat(new byte[]{0x01}, encrypted)));
            }
            if (le != null) {
                objects.write(tlv(0x97, le));
            }
            increment(ssc);
            byte[] mac = mac(kMac, concat(ssc, pad(header), objects.toByteArray()));
            objects.write(tlv(0x8E, mac));
            byte[] body = objects.toByteArray();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header);
            if (extendedLength && body.length > 255) {
                out.write(new byte[]{0, (byte) (body.length >> 8), (byte) body.length});
                out.write(body);
                out.write(new byte[]{0, 0});
            } else {
                out.write(body.length);
                out.write(body);
                out.write(0);
            }
            CryptoResult result = new CryptoResult();
            result.apdu = out.toByteArray();
            return result;
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Log.e(TAG, "Command not protected", e);
            return null;
        }
    }

    /**
     * Checks and opens a protected response: DO8E must be the MAC over SSC, DO87 and DO99; the result
     * is the decrypted data followed by the status word of DO99. The SSC is incremented in place.
     * Null when the MAC does not match or the response is malformed.
     */
    public static CryptoResult unwrapResponse(byte[] rapdu, byte[] kEnc, byte[] kMac, byte[] ssc, boolean extendedLength) {
        try {
            byte[] encrypted = null;
            byte[] status = null;
            byte[] mac = null;
            ByteArrayOutputStream macInput = new ByteArrayOutputStream();
            int offset = 0;
            int end = rapdu.length - 2;
            while (offset < end) {
                int tag = rapdu[offset] & 0xFF;
                int[] length = readLength(rapdu, offset + 1);
                int valueStart = offset + 1 + length[1];
                byte[] value = Arrays.copyOfRange(rapdu, valueStart, valueStart + length[0]);
                if (tag == 0x8E) {
                    mac = value;
                } else {
                    macInput.write(rapdu, offset, valueStart + length[0] - offset);
                    if (tag == 0x87) {
                        encrypted = Arrays.copyOfRange(value, 1, value.length);
                    } else if (tag == 0x99) {
                        status = value;
                    }
                }
                offset = valueStart + length[0];
            }
            increment(ssc);
            if (mac == null || status == null
                    || !MessageDigest.isEqual(mac, mac(kMac, concat(ssc, macInput.toByteArray())))) {
                Log.w(TAG, "Response MAC not valid");
                return null;
            }
            byte[] data = encrypted == null ? new byte[0] : unpad(des3(Cipher.DECRYPT_MODE, kEnc, encrypted));
            CryptoResult result = new CryptoResult();
            result.apdu = concat(data, status);
            return result;
        } catch (GeneralSecurityException | RuntimeException e) {
            Log.e(TAG, "Response not opened", e);
            return null;
        }
    }

    /** The response without its status word. */
    public static byte[] getResponseData(byte[] rapdu) {
        return rapdu == null || rapdu.length < 2 ? new byte[0] : Arrays.copyOf(rapdu, rapdu.length - 2);
    }

    // ---------------------------------------------------------------- session keys

    /**
     * CWA-14890 session keys from both key halves: Kenc and Kmac are the first 16 bytes of
     * SHA-1(Kicc xor Kifd || 00000001) and (... || 00000002); the SSC is the last four bytes of
     * each challenge, the card's first.
     */
    public static CryptoResult deriveSessionKeys(byte[] kicc, byte[] kifd, byte[] rndIcc, byte[] rndIfd, boolean extendedLength) {
        byte[] seed = new byte[kicc.length];
        for (int i = 0; i < seed.length; i++) {
            seed[i] = (byte) (kicc[i] ^ kifd[i]);
        }
        CryptoResult result = new CryptoResult();
        result.encKey = Arrays.copyOf(sha1(concat(seed, new byte[]{0, 0, 0, 1})), 16);
        result.macKey = Arrays.copyOf(sha1(concat(seed, new byte[]{0, 0, 0, 2})), 16);
        result.sequenceCounter = concat(Arrays.copyOfRange(rndIcc, rndIcc.length - 4, rndIcc.length),
                Arrays.copyOfRange(rndIfd, rndIfd.length - 4, rndIfd.length));
        return result;
    }

    // ---------------------------------------------------------------- device authentication

    /** INTERNAL AUTHENTICATE with a fresh 8-byte terminal challenge and the terminal's serial. */
    public static CryptoResult buildInternalAuth(byte[] terminalSerial) {
        CryptoResult result = new CryptoResult();
        result.ifdRandom = random(8);
        byte[] data = concat(result.ifdRandom, terminalSerial);
        result.internalAuthCommand = concat(new byte[]{0x00, (byte) 0x88, 0x00, 0x00, (byte) data.length}, data);
        return result;
    }

    /**
     * Opens the card's answer to INTERNAL AUTHENTICATE: decrypted with the terminal's private key
     * and verified with the card's public key (from its component certificate, with the given
     * public exponent), it must be 6A || PRND || Kicc || SHA-1(PRND || Kicc || RND.IFD) || BC.
     * Gives Kicc. Throws IllegalStateException when the answer does not verify.
     */
    public static CryptoResult processInternalAuth(byte[] ifdModulus, byte[] ifdExponent, byte[] iccExponent,
                                                   byte[] rndIfd, byte[] componentCertificate, byte[] iccAnswer) {
        BigInteger nIfd = new BigInteger(1, ifdModulus);
        BigInteger nIcc = iccModulus(componentCertificate);
        BigInteger eIcc = new BigInteger(1, iccExponent);
        BigInteger sigMin = new BigInteger(1, iccAnswer).modPow(new BigInteger(1, ifdExponent), nIfd);
        byte[] message = toBytes(sigMin.modPow(eIcc, nIcc), nIcc);
        if ((message[message.length - 1] & 0xFF) != 0xBC) {
            message = toBytes(nIcc.subtract(sigMin).modPow(eIcc, nIcc), nIcc);
        }
        int hashStart = message.length - 21;
        if ((message[0] & 0xFF) != 0x6A || (message[message.length - 1] & 0xFF) != 0xBC || hashStart < 33) {
            throw new IllegalStateException("Internal authentication not valid");
        }
        byte[] prndAndKey = Arrays.copyOfRange(message, 1, hashStart);
        byte[] hash = Arrays.copyOfRange(message, hashStart, message.length - 1);
        if (!MessageDigest.isEqual(hash, sha1(concat(prndAndKey, rndIfd)))) {
            throw new IllegalStateException("Internal authentication hash not valid");
        }
        CryptoResult result = new CryptoResult();
        result.keyIfd = Arrays.copyOfRange(prndAndKey, prndAndKey.length - 32, prndAndKey.length);
        return result;
    }

    /**
     * EXTERNAL AUTHENTICATE: a fresh 32-byte Kifd in 6A || PRND || Kifd || SHA-1(PRND || Kifd ||
     * RND.ICC || SN.ICC) || BC, signed with the terminal's private key (the smaller of the signature
     * and its complement) and encrypted for the card.
     */
    public static CryptoResult buildExternalAuth(byte[] ifdModulus, byte[] ifdExponent, byte[] rndIcc,
                                                 byte[] chipSerial, byte[] componentCertificate) {
        BigInteger nIfd = new BigInteger(1, ifdModulus);
        BigInteger nIcc = iccModulus(componentCertificate);
        int size = (nIfd.bitLength() + 7) / 8;
        CryptoResult result = new CryptoResult();
        result.kifd = random(32);
        byte[] prnd = random(size - 32 - 20 - 2);
        byte[] hash = sha1(concat(prnd, result.kifd, rndIcc, serial8(chipSerial)));
        BigInteger message = new BigInteger(1, concat(new byte[]{0x6A}, prnd, result.kifd, hash, new byte[]{(byte) 0xBC}));
        BigInteger signature = message.modPow(new BigInteger(1, ifdExponent), nIfd);
        BigInteger sigMin = signature.min(nIfd.subtract(signature));
        byte[] cryptogram = toBytes(sigMin.modPow(publicExponent(componentCertificate), nIcc), nIcc);
        result.externalAuthCommand = concat(new byte[]{0x00, (byte) 0x82, 0x00, 0x00, (byte) cryptogram.length}, cryptogram);
        return result;
    }

    /** DNIe 3.0 PIN channel, step 1: the authentication request with a fresh challenge. */
    public static CryptoResult buildAuthenticationRequest(byte[] terminalSerial) {
        CryptoResult internal = buildInternalAuth(terminalSerial);
        CryptoResult result = new CryptoResult();
        result.requestCommand = internal.internalAuthCommand;
        result.random = internal.ifdRandom;
        return result;
    }

    /** DNIe 3.0 PIN channel, step 2: the card's key half from its answer to the request. */
    public static CryptoResult computeKeyMaterial(byte[] seedEnc, byte[] seedMac, byte[] iccExponent, byte[] random,
                                                  byte[] componentCertificate, byte[] answer) {
        CryptoResult result = new CryptoResult();
        result.keyMaterial = processInternalAuth(seedEnc, seedMac, iccExponent, random, componentCertificate, answer).keyIfd;
        return result;
    }

    /** DNIe 3.0 PIN channel, step 3: the terminal's key half, sent to the card. */
    public static CryptoResult buildAuthenticationResponse(byte[] seedEnc, byte[] seedMac, byte[] cardChallenge,
                                                           byte[] chipSerial, byte[] componentCertificate) {
        CryptoResult external = buildExternalAuth(seedEnc, seedMac, cardChallenge, chipSerial, componentCertificate);
        CryptoResult result = new CryptoResult();
        result.authData = external.kifd;
        result.responseCommand = external.externalAuthCommand;
        return result;
    }

    // ---------------------------------------------------------------- PKCS#15 files

    /**
     * The references of the authentication and signing keys in the private key directory: the last
     * two bytes of each key's path, told apart by label ("...Autenticacion" / "...Firma...") or, without
     * labels, by order.
     */
    public static CryptoResult parseKeyReferences(byte[] prkdf) {
        CryptoResult result = new CryptoResult();
        int index = 0;
        for (ASN1Primitive entry : entries(prkdf)) {
            String label = firstString(entry);
            byte[] path = lastOctets(entry);
            if (path == null || path.length < 2) {
                continue;
            }
            byte[] reference = Arrays.copyOfRange(path, path.length - 2, path.length);
            boolean signing = label != null ? label.toLowerCase().contains("firma") : index > 0;
            if (signing && result.signKeyRef == null) {
                result.signKeyRef = reference;
            } else if (!signing && result.authKeyRef == null) {
                result.authKeyRef = reference;
            }
            index++;
        }
        return result;
    }

    /**
     * The holder and the two certificate paths from the certificate directory: the first entry is
     * the authentication certificate, the second the signing one (its label is the alias).
     */
    public static CryptoResult parseCardData(byte[] cdf) {
        CryptoResult result = new CryptoResult();
        int index = 0;
        for (ASN1Primitive entry : entries(cdf)) {
            CertificateParser parser = new CertificateParser();
            try {
                parser.parse(entry);
            } catch (RuntimeException e) {
                Log.w(TAG, "Certificate entry not read", e);
                continue;
            }
            if (index == 0) {
                result.familyName = parser.getSubject();
                result.givenName = parser.getIssuer();
                result.issuer = parser.getSerialNumber();
            } else if (index == 1) {
                result.alias = firstString(entry);
                result.expiry = parser.getSerialNumber();
            }
            index++;
        }
        return result;
    }

    /**
     * A certificate file's DER certificate: as it is when it starts with a SEQUENCE, else behind an
     * 8-byte header (uncompressed and compressed length, little endian) and zlib-compressed.
     */
    public static byte[] extractCertificate(byte[] file) {
        if (file == null || file.length == 0 || (file[0] & 0xFF) == 0x30) {
            return file;
        }
        int length = (file[0] & 0xFF) | (file[1] & 0xFF) << 8 | (file[2] & 0xFF) << 16 | (file[3] & 0xFF) << 24;
        Inflater inflater = new Inflater();
        inflater.setInput(file, 8, file.length - 8);
        byte[] certificate = new byte[length];
        try {
            int read = inflater.inflate(certificate);
            return read == length ? certificate : Arrays.copyOf(certificate, read);
        } catch (java.util.zip.DataFormatException e) {
            throw new IllegalArgumentException("Certificate file not compressed as expected", e);
        } finally {
            inflater.end();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Iterable<ASN1Primitive> entries(byte[] file) {
        java.util.List<ASN1Primitive> entries = new java.util.ArrayList<>();
        if (file == null) {
            return entries;
        }
        try (BoundedAsn1InputStream in = new BoundedAsn1InputStream(new ByteArrayInputStream(file))) {
            ASN1Primitive entry;
            while ((entry = in.readObject()) != null) {
                entries.add(entry);
            }
        } catch (IOException e) {
            Log.w(TAG, "Directory file ends early", e);
        }
        return entries;
    }

    private static String firstString(ASN1Encodable object) {
        if (object instanceof ASN1String) {
            return ((ASN1String) object).getString();
        }
        for (ASN1Encodable child : children(object)) {
            String text = firstString(child);
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    private static byte[] lastOctets(ASN1Encodable object) {
        byte[] found = object instanceof ASN1OctetString ? ((ASN1OctetString) object).getOctets() : null;
        for (ASN1Encodable child : children(object)) {
            byte[] inner = lastOctets(child);
            if (inner != null) {
                found = inner;
            }
        }
        return found;
    }

    private static ASN1Encodable[] children(ASN1Encodable object) {
        if (object instanceof ASN1Sequence) {
            return ((ASN1Sequence) object).toArray();
        }
        if (object instanceof ASN1TaggedObject) {
            return new ASN1Encodable[]{((ASN1TaggedObject) object).getObject()};
        }
        return new ASN1Encodable[0];
    }

    private static RSAPublicKey iccKey(byte[] componentCertificate) {
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(componentCertificate));
            return (RSAPublicKey) certificate.getPublicKey();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalStateException("Component certificate not readable", e);
        }
    }

    private static BigInteger iccModulus(byte[] componentCertificate) {
        return iccKey(componentCertificate).getModulus();
    }

    private static BigInteger publicExponent(byte[] componentCertificate) {
        return iccKey(componentCertificate).getPublicExponent();
    }

    private static byte[] serial8(byte[] serial) {
        byte[] out = new byte[8];
        int copy = Math.min(serial.length, 8);
        System.arraycopy(serial, serial.length - copy, out, 8 - copy, copy);
        return out;
    }

    private static byte[] toBytes(BigInteger value, BigInteger modulus) {
        int size = (modulus.bitLength() + 7) / 8;
        byte[] raw = value.toByteArray();
        byte[] out = new byte[size];
        int copy = Math.min(raw.length, size);
        System.arraycopy(raw, raw.length - copy, out, size - copy, copy);
        return out;
    }

    static byte[] des3(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3 (retail MAC) with DES, over the padded data; its first bytes. */
    static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] padded = pad(data);
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"), new IvParameterSpec(new byte[8]));
        byte[] chain = des.doFinal(padded);
        byte[] last = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        Cipher single = Cipher.getInstance("DES/ECB/NoPadding");
        single.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES"));
        last = single.doFinal(last);
        single.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"));
        return Arrays.copyOf(single.doFinal(last), MAC_LENGTH);
    }

    /** ISO 9797-1 padding method 2: 80, then zeros to a multiple of 8. */
    static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        while (end >= 0 && data[end] == 0) {
            end--;
        }
        if (end < 0 || (data[end] & 0xFF) != 0x80) {
            throw new IllegalArgumentException("Bad padding");
        }
        return Arrays.copyOf(data, end);
    }

    /** Adds one to the big-endian counter in place. */
    static void increment(byte[] counter) {
        for (int i = counter.length - 1; i >= 0; i--) {
            if (++counter[i] != 0) {
                break;
            }
        }
    }

    /** A BER data object: tag, length (short form, 81 or 82) and value. */
    public static byte[] tlv(int tag, byte[] value) {
        byte[] length = value.length < 0x80 ? new byte[]{(byte) value.length}
                : value.length < 0x100 ? new byte[]{(byte) 0x81, (byte) value.length}
                : new byte[]{(byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
        return concat(new byte[]{(byte) tag}, length, value);
    }

    /** BER length at offset: {length, bytes it took}. */
    private static int[] readLength(byte[] data, int offset) {
        int first = data[offset] & 0xFF;
        if (first < 0x80) {
            return new int[]{first, 1};
        }
        int count = first & 0x7F;
        int length = 0;
        for (int i = 1; i <= count; i++) {
            length = (length << 8) | (data[offset + i] & 0xFF);
        }
        return new int[]{length, count + 1};
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[Math.max(length, 0)];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
