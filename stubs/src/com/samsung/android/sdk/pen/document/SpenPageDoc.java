package com.samsung.android.sdk.pen.document;

/** Stand-in for the S Pen SDK (not served here): one page of a note; it holds no strokes. */
public class SpenPageDoc {

    private int backgroundColor;

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void clearHistory() {
    }

    public void removeAllObject() {
    }
}
