package app.store;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Base64 text (no line breaks) of bytes, and of a bitmap as PNG.
 */
public final class BitmapEncoder {

    private BitmapEncoder() {
    }

    public static String bytesToBase64(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return bytesToBase64(png.toByteArray());
    }
}
