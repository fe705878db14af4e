package de.tsenger.androsmex.crypto;

import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.macs.CMac;
import org.spongycastle.crypto.params.KeyParameter;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the androsmex library (not served here): AES secure messaging as ICAO 9303 and
 * BSI TR-03110 define it, IV = E(K, SSC), MAC = CMAC truncated to 8 bytes. The cipher work is
 * handed on to the JDK's AES and SpongyCastle's CMAC.
 */
public class AmAESCrypto extends AmCryptoProvider {

    @Override
    public int getBlockSize() {
        return 16;
    }

    private static byte[] run(int mode, byte[] key, byte[] ssc, byte[] data) throws Exception {
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] iv = ecb.doFinal(ssc);
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cbc.doFinal(data);
    }

    @Override
    public byte[] encrypt(byte[] key, byte[] ssc, byte[] data) throws Exception {
        return run(Cipher.ENCRYPT_MODE, key, ssc, data);
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] ssc, byte[] data) throws Exception {
        return run(Cipher.DECRYPT_MODE, key, ssc, data);
    }

    @Override
    public byte[] getMAC(byte[] key, byte[] data) {
        CMac mac = new CMac(new AESEngine(), 128);
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return Arrays.copyOf(out, 8);
    }
}
