/*
 * Pairs an ApplicationInstance with a selected flag for SelectableListAdapter's row styles. Both
 * constructors start unselected, and only the flag can change afterwards, since item has no
 * setter.
 */
package com.talvivan.inbox.adapter;

import com.talvivan.inbox.model.ApplicationInstance;

public class SelectableStatusItem {

    private ApplicationInstance item;

    private boolean selected;

    public SelectableStatusItem() {
        this.selected = false;
    }

    public ApplicationInstance getItem() {
        return item;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public SelectableStatusItem(ApplicationInstance item) {
        this.selected = false;
        this.item = item;
    }
}
