/*
 * Holds one cosign certificate's label and code as Gson reads them. The selected flag is view
 * state only: transient keeps it out of both Gson JSON and Java serialization, so every
 * deserialized copy starts unselected.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A certificate the server holds for cosigning, as listed by the prepare-cosign call.
 */
public class CosignCertificate implements Serializable {

    @SerializedName("label")
    private String label;

    @SerializedName("code")
    private String code;

    private transient boolean selected;

    public CosignCertificate(String label, String code) {
        this.label = label;
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
