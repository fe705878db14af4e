package de.tsenger.androsmex.iso7816;

import de.tsenger.androsmex.crypto.AmCryptoProvider;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the androsmex library (not served here): ISO 7816-4 secure messaging over a PACE
 * channel. Commands get DO87 (padded, encrypted data), DO97 (Le) and DO8E (MAC over SSC, padded
 * header and objects); responses are checked and opened the same way. The SSC grows by one for
 * each command and each response.
 */
public class SecureMessaging {

    private final AmCryptoProvider crypto;
    private final byte[] kEnc;
    private final byte[] kMac;
    private final byte[] ssc;

    public SecureMessaging(AmCryptoProvider crypto, byte[] kEnc, byte[] kMac, byte[] ssc) {
        this.crypto = crypto;
        this.kEnc = kEnc.clone();
        this.kMac = kMac.clone();
        this.ssc = ssc.clone();
    }

    public byte[] wrap(byte[] apdu) throws SecureMessagingException {
        try {
            byte[] header = {(byte) (apdu[0] | 0x0C), apdu[1], apdu[2], apdu[3]};
            byte[] data = new byte[0];
            byte[] le = null;
            // Only short APDUs are parsed here: Lc and Le are each read as one byte, so an
            // extended-length command, which ISO 7816-4 allows, is not split into its parts
            // correctly.
            if (apdu.length == 5) {
                le = new byte[]{apdu[4]};
            } else if (apdu.length > 5) {
                int lc = apdu[4] & 0xFF;
                data = Arrays.copyOfRange(apdu, 5, 5 + lc);
                if (apdu.length > 5 + lc) {
                    le = new byte[]{apdu[5 + lc]};
                }
            }
            increment();
            ByteArrayOutputStream objects = new ByteArrayOutputStream();
            if (data.length > 0) {
                objects.write(tlv(0x87, concat(new byte[]{0x01}, crypto.encrypt(kEnc, ssc, pad(data)))));
            }
            if (le != null) {
                objects.write(tlv(0x97, le));
            }
            byte[] mac = crypto.getMAC(kMac, pad(concat(ssc, pad(header), objects.toByteArray())));
            objects.write(tlv(0x8E, mac));
            byte[] body = objects.toByteArray();
            // The body length is written as one byte and Le as a single 0x00, so this stub never
            // produces the extended-length form that ISO 7816-4 defines for longer protected
            // commands.
            return concat(header, new byte[]{(byte) body.length}, body, new byte[]{0});
        } catch (Exception e) {
            throw new SecureMessagingException(e);
        }
    }

    public byte[] unwrap(byte[] rapdu) throws SecureMessagingException {
        try {
            byte[] encrypted = null;
            byte[] status = null;
            byte[] mac = null;
            ByteArrayOutputStream macInput = new ByteArrayOutputStream();
            int offset = 0;
            while (offset < rapdu.length - 2) {
                int tag = rapdu[offset] & 0xFF;
                int length = rapdu[offset + 1] & 0xFF;
                int start = offset + 2;
                if (length == 0x81) {
                    length = rapdu[offset + 2] & 0xFF;
                    start++;
                } else if (length == 0x82) {
                    length = (rapdu[offset + 2] & 0xFF) << 8 | (rapdu[offset + 3] & 0xFF);
                    start += 2;
                }
                byte[] value = Arrays.copyOfRange(rapdu, start, start + length);
                if (tag == 0x8E) {
                    mac = value;
                } else {
                    macInput.write(rapdu, offset, start + length - offset);
                    if (tag == 0x87) {
                        encrypted = Arrays.copyOfRange(value, 1, value.length);
                    } else if (tag == 0x99) {
                        status = value;
                    }
                }
                offset = start + length;
            }
            increment();
            if (mac == null || status == null
                    || !Arrays.equals(mac, crypto.getMAC(kMac, pad(concat(ssc, macInput.toByteArray()))))) {
                throw new SecureMessagingException("Response MAC not valid");
            }
            byte[] data = encrypted == null ? new byte[0] : unpad(crypto.decrypt(kEnc, ssc, encrypted));
            return concat(data, status);
        } catch (SecureMessagingException e) {
            throw e;
        } catch (Exception e) {
            throw new SecureMessagingException(e);
        }
    }

    private void increment() {
        for (int i = ssc.length - 1; i >= 0; i--) {
            if (++ssc[i] != 0) {
                break;
            }
        }
    }

    private byte[] pad(byte[] data) {
        int block = crypto.getBlockSize();
        byte[] padded = Arrays.copyOf(data, (data.length / block + 1) * block);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        while (end >= 0 && data[end] == 0) {
            end--;
        }
        return Arrays.copyOf(data, Math.max(end, 0));
    }

    private static byte[] tlv(int tag, byte[] value) {
        byte[] length = value.length < 0x80 ? new byte[]{(byte) value.length}
                : new byte[]{(byte) 0x81, (byte) value.length};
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
