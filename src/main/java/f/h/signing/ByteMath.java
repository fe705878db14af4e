package f.h.signing;

/**
 * Clase para hacer calculo con bit y otras operaciones matematicas.
 */
public class ByteMath {

    /**
     * AND byte a byte; el resultado tiene la longitud del array mas largo y los bytes sobrantes quedan a cero.
     */
    public static byte[] bitwiseAnd(byte[] maskBytes, byte[] binaryBytes) {
        int max = Math.max(maskBytes.length, binaryBytes.length);
        int min = Math.min(maskBytes.length, binaryBytes.length);
        byte[] result = new byte[max];

        int i;
        // Only the overlapping prefix is ANDed. For example, {0xFF, 0x0F} with {0x3C} gives {0x3C,
        // 0x00}.
        for(i = 0; i < min; ++i) {
            result[i] = (byte)((maskBytes[i] & 255) & (binaryBytes[i] & 255));
        }

        return result;
    }
}
