/*
 * Pairs a Language with a selected flag for SelectableSingleAdapter, which picks the selected or
 * unselected row from it. Items start unselected unless the two-argument constructor says
 * otherwise; the no-argument form leaves item null.
 */
package com.talvivan.inbox.adapter;

import com.talvivan.inbox.model.Language;

public class SelectableKeyItem {

    private Language item;

    private boolean selected;

    public SelectableKeyItem() {
    }

    public Language getItem() {
        return item;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public SelectableKeyItem(Language item) {
        this.item = item;
        this.selected = false;
    }

    public SelectableKeyItem(Language item, boolean selected) {
        this.item = item;
        this.selected = selected;
    }
}
