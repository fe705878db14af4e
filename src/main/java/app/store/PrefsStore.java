/*
 * Persists per-card data in the private SharedPreferences file "persistence", encrypting each
 * entry with AesCipher and storing it as Base64 text. Each entry name is the Base64 form of the
 * card serial number plus a suffix. The text record and the serialized CardData share the suffix
 * "info", so saveText and saveObject overwrite each other's entry. Raw byte entries take "comp",
 * "auth" or "sign". Each load method rebuilds the same name, picks the cipher key by the same
 * length rule, decrypts with the same fixed second argument and reverses the encoding. Failures
 * inside the try blocks are printed and reported as false or null.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.codec.binary.Base64;

import dnie.handler.SmartcardData;
import smartcard.dnie.CardData;

public class PrefsStore {

    /**
     * SmartcardData.serialize runs before the try, so an exception there reaches the caller
     * instead of returning false.
     */
    public static boolean saveText(Context context, byte[] serial_number, SmartcardData info) {
        SharedPreferences pref = context.getSharedPreferences("persistence", Context.MODE_PRIVATE);
        String key = StringUtils.trimToNullable(BitmapEncoder.bytesToBase64(serial_number)) + "info";
        SharedPreferences.Editor editor = pref.edit();
        String value = info.serialize();

        // Store items
        try {
            // When the key is not exactly 16 bytes, the fixed string replaces it as the cipher key;
            // the entry keeps its own name, which the load methods look up.
            String cipherKey = key.getBytes().length != 16 ? "KHFOWPTKFMCI" : key;


            // The record is encrypted, then Base64-encoded, then committed synchronously before
            // true is returned.
            editor.putString(key, BitmapEncoder.bytesToBase64(AesCipher.encrypt(cipherKey, "0111011000000111", value.getBytes())));
            editor.commit();
            return true;
        } catch (Exception e) {

            e.printStackTrace();
        }
        return false;
    }

    /**
     * Java-serializes the CardData into a byte array, then encrypts and stores it under the same
     * "info" entry name that saveText uses.
     */
    public static boolean saveObject(Context context, byte[] serial_number, CardData info) {
        SharedPreferences pref = context.getSharedPreferences("persistence", Context.MODE_PRIVATE);
        String key = StringUtils.trimToNullable(BitmapEncoder.bytesToBase64(serial_number)) + "info";
        SharedPreferences.Editor editor = pref.edit();

        // Store items
        try {
            // For example, a 12-character ASCII prefix plus "info" is 16 bytes, so the entry name
            // itself becomes the cipher key; any other length uses the fixed string.
            String cipherKey = key.getBytes().length != 16 ? "KHFOWPTKFMCI" : key;
            byte[] data = null;
            ByteArrayOutputStream bos = null;
            ObjectOutputStream oos = null;
            try {
                bos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(bos);
                oos.writeObject(info);
                // Closing the object stream before toByteArray flushes its buffered data into bos.
                oos.close();
                data = bos.toByteArray();
                bos.close();

            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            } finally {
                // Closing again here covers the path where writeObject threw; closing a
                // ByteArrayOutputStream has no effect.
                try {
                    if (bos != null) {
                        bos.close();
                    }
                    if (oos != null) {
                        oos.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // data is still null only when serialization threw an IOException, and then nothing is
            // written and false is returned.
            if (data != null) {
                editor.putString(key, BitmapEncoder.bytesToBase64(AesCipher.encrypt(cipherKey, "0111011000000111", data)));
                editor.commit();
                return true;
            }
            return false;
        } catch (Exception e) {

            e.printStackTrace();
        }
        return false;
    }

    public static boolean saveBytes(Context context, byte[] serial_number, byte[] data, EntryKind kind) {
        SharedPreferences pref = context.getSharedPreferences("persistence", Context.MODE_PRIVATE);
        // kind must not be null; each of the three kinds adds a four-letter suffix, so the same
        // 16-byte rule for the cipher key applies as for "info".
        String key = StringUtils.trimToNullable(BitmapEncoder.bytesToBase64(serial_number)) + (kind.equals(EntryKind.COMPONENT) ? "comp" : kind.equals(EntryKind.AUTH) ? "auth" : kind.equals(EntryKind.SIGN) ? "sign" : "");

        SharedPreferences.Editor editor = pref.edit();

        // Store items
        try {
            String cipherKey = key.getBytes().length != 16 ? "KHFOWPTKFMCI" : key;
            editor.putString(key, BitmapEncoder.bytesToBase64(AesCipher.encrypt(cipherKey, "0111011000000111", data)));
            editor.commit();
            return true;
        } catch (Exception e) {

            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when no entry exists under the name or when decryption throws.
     */
    public static byte[] loadBytes(Context context, byte[] serial_number, EntryKind kind) {
        SharedPreferences pref = context.getSharedPreferences("persistence", Context.MODE_PRIVATE);

        String key = StringUtils.trimToNullable(BitmapEncoder.bytesToBase64(serial_number)) + (kind.equals(EntryKind.COMPONENT) ? "comp" : kind.equals(EntryKind.AUTH) ? "auth" : kind.equals(EntryKind.SIGN) ? "sign" : "");
        byte[] response = null;
        if (pref.contains(key)) {
            // Reverses the save path: Base64-decode with commons-codec, then decrypt using the
            // same cipher key choice as the save methods.
            byte[] data = Base64.decodeBase64(pref.getString(key, null).getBytes());

            try {
                response = AesCipher.decrypt(key.getBytes().length != 16 ? "KHFOWPTKFMCI" : key, "0111011000000111", data);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }
        return null;
    }

    /**
     * Returns null early for a null context or serial number, before any preference lookup.
     */
    public static SmartcardData loadText(Context context, byte[] serial_number) {
        if (context == null || serial_number == null)
            return null;

        SharedPreferences pref = context.getSharedPreferences("persistence", Context.MODE_PRIVATE);
        String key = StringUtils.trimToNullable(BitmapEncoder.bytesToBase64(serial_number)) + "info";

        if (pref.contains(key)) {
            byte[] data = Base64.decodeBase64(pref.getString(key, null).getBytes());

            try {
                // The decrypted bytes become a String using the default charset, matching
                // value.getBytes() in saveText.
                return SmartcardData.deserialize(new String(AesCipher.decrypt(key.getBytes().length != 16 ? "KHFOWPTKFMCI" : key, "0111011000000111", data)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    public static CardData loadObject(Context context, byte[] serial_number) {
        if (context == null || serial_number == null)
            return null;

        SharedPreferences pref = context.getSharedPreferences("persistence", Context.MODE_PRIVATE);
        String key = StringUtils.trimToNullable(BitmapEncoder.bytesToBase64(serial_number)) + "info";

        if (pref.contains(key)) {
            byte[] data = Base64.decodeBase64(pref.getString(key, null).getBytes());

            Object o = null;
            ObjectInputStream ois = null;
            ByteArrayInputStream bis = null;
            try {
                // key is reused for the cipher key here; the entry name is not needed after the
                // lookup above.
                key = key.getBytes().length != 16 ? "KHFOWPTKFMCI" : key;
                byte[] deData = AesCipher.decrypt(key, "0111011000000111", data);
                bis = new ByteArrayInputStream(deData);
                ois = new ObjectInputStream(bis);
                o = ois.readObject();
                ois.close();
                bis.close();
                // If the stored object does not read back as a CardData, this block throws, and
                // the catch below returns null.
                return (CardData) o;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    ois.close();
                    bis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Selects the entry suffix for saveBytes and loadBytes: COMPONENT gives "comp", AUTH gives
     * "auth", SIGN gives "sign".
     */
    public enum EntryKind {
        COMPONENT,
        SIGN,
        AUTH
    }
}
