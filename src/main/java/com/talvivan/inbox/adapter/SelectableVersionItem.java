/*
 * Pairs a Timezone with a selected flag for SelectableAdapterWithSelection, which shows flagged
 * items in the selected layout. Items start unselected unless the two-argument constructor sets
 * the flag; the item itself is fixed after construction.
 */
package com.talvivan.inbox.adapter;

import com.talvivan.inbox.model.Timezone;

public class SelectableVersionItem {

    private Timezone item;

    private boolean selected;

    public SelectableVersionItem() {
    }

    public Timezone getItem() {
        return item;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public SelectableVersionItem(Timezone item) {
        this.item = item;
        this.selected = false;
    }

    public SelectableVersionItem(Timezone item, boolean selected) {
        this.item = item;
        this.selected = selected;
    }
}
