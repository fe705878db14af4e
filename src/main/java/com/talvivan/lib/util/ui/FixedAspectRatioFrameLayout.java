/*
 * FrameLayout that keeps a fixed width-to-height ratio read from XML style attributes at
 * construction, defaulting to 2:1. On each measure pass it fits the largest box of that ratio
 * inside the offered size, then measures itself and its children at exactly that size.
 */
package com.talvivan.lib.util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import f.h.signing.StyleAttrs;

public class FixedAspectRatioFrameLayout extends FrameLayout {

    private int ratioWidth;
    private int ratioHeight;

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.ATTRS);
        // The width part comes from the second attribute index and the height part from the first;
        // both must be nonzero because onMeasure divides by them.
        ratioWidth = a.getInt(StyleAttrs.INDEX_SECOND, 2);
        ratioHeight = a.getInt(StyleAttrs.INDEX_FIRST, 1);
        a.recycle();
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        int calculatedHeight = originalWidth * ratioHeight / ratioWidth;
        int finalWidth, finalHeight;
        // With a 2:1 ratio, 1000 by 400 gives a calculated height of 500, which exceeds 400, so
        // the result is 800 by 400; 600 by 400 gives 600 by 300. Integer division truncates.
        if (calculatedHeight > originalHeight) {
            finalWidth = originalHeight * ratioWidth / ratioHeight;
            finalHeight = originalHeight;
        } else {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }

}
