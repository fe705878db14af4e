/*
 * Converts bytes to hex text, two digits per byte, and parses such text back; both directions pass
 * null through as null.
 */
package app.store;

/**
 * Upper-case hexadecimal text for bytes, and back.
 */
public final class HexBinaryUtils {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexBinaryUtils() {
    }

    public static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] text = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The shift sign-extends a negative byte, so the mask keeps only the high nibble: 0xAB
            // is -85, -85 >> 4 is -6, and -6 & 0x0F is 10, giving 'A'.
            text[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
            text[2 * i + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(text);
    }

    /** Spaces are skipped; an odd count of digits or a non-hex character is refused. */
    public static byte[] fromHex(String text) {
        if (text == null) {
            return null;
        }
        // Only the space character is removed; a tab or line break is left in and then fails as
        // non-hex.
        String digits = text.replace(" ", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + text);
        }
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Character.digit also accepts lower-case digits, so "ab" and "AB" both parse.
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not hex: " + text);
            }
            // For "AB", (10 << 4) | 11 is 171, and the cast stores it as -85.
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
