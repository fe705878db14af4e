package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A certificate the server holds for cosigning, as listed by the prepare-cosign call.
 */
public class Certificate2 implements Serializable {

    @SerializedName("label")
    private String label;

    @SerializedName("code")
    private String code;

    private transient boolean selected;

    public Certificate2(String label, String code) {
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
