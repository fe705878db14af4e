package com.talvivan.inbox.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * A card without the compatibility padding that CardView adds around its content.
 */
public class NoPaddingCardView extends CardView {

    public NoPaddingCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUseCompatPadding(false);
        setPreventCornerOverlap(false);
        setContentPadding(0, 0, 0, 0);
    }
}
