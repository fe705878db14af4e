package lib.pdf.viewer;

import android.graphics.Bitmap;

/**
 * Part of the PDF viewer stand-in (the MuPDF renderer is not served here): an image placed on a
 * page of the document, at a position in page coordinates.
 */
public class PdfBitmap {

    public enum Kind {
        SIGNATURE
    }

    private final Bitmap bitmap;
    private final int width;
    private final int height;
    private final int x;
    private final int y;
    private final int page;
    private final Kind kind;

    public PdfBitmap(Bitmap bitmap, int width, int height, int x, int y, int page, Kind kind) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.page = page;
        this.kind = kind;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getPage() {
        return page;
    }

    public Kind getKind() {
        return kind;
    }
}
