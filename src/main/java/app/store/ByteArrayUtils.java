/*
 * Joins two byte arrays into a new one.
 */
package app.store;

public final class ByteArrayUtils {

    private ByteArrayUtils() {
    }

    public static byte[] concat(byte[] first, byte[] second) {
        // Null counts as empty, so concat(null, null) returns a zero-length array, never null.
        byte[] first2 = first == null ? new byte[0] : first;
        byte[] second2 = second == null ? new byte[0] : second;
        byte[] joined = new byte[first2.length + second2.length];
        System.arraycopy(first2, 0, joined, 0, first2.length);
        System.arraycopy(second2, 0, joined, first2.length, second2.length);
        return joined;
    }
}
