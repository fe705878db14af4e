package lib.pdf.viewer;

/**
 * Part of the PDF viewer stand-in: what the viewer reports while a document is shown. Positions
 * are page coordinates of the touch.
 */
public interface PdfEventCallback {

    void onLog(String message);

    void onTouchDown(int page, float x, float y, float pageX, float pageY);

    void onSingleTap(int page, float x, float y, float pageX, float pageY);

    void onTouchUp(int page, float x, float y, float pageX, float pageY);

    void onPageChanged(int page);
}
