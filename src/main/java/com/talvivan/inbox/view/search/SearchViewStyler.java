package com.talvivan.inbox.view.search;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.ViewCompat;

/**
 * Colours of a toolbar SearchView: its query text, hint and underline.
 */
public class SearchViewStyler {

    private int textColor;
    private int borderColor;
    private int hintColor;

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setHintColor(int hintColor) {
        this.hintColor = hintColor;
    }

    public void applyTo(SearchView searchView) {
        EditText query = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (query != null) {
            query.setTextColor(textColor);
            query.setHintTextColor(hintColor);
        }
        View plate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (plate != null) {
            ViewCompat.setBackgroundTintList(plate, ColorStateList.valueOf(borderColor));
        }
    }
}
