/*
 * Wraps a CertificateInfo with selected and pinned flags for MixedSelectableAdapter, which picks
 * its row style from them. Both flags start false, and only selected has a setter, so pinned stays
 * false for any instance built here.
 */
package com.talvivan.inbox.adapter;

import app.signing.model.certificate.CertificateInfo;

public class SelectableItem {

    private CertificateInfo item;

    private boolean selected;

    private boolean pinned;

    public SelectableItem() {
        this.selected = false;
        this.pinned = false;
    }

    public CertificateInfo getItem() {
        return item;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public SelectableItem(CertificateInfo item) {
        this.item = item;
    }
}
