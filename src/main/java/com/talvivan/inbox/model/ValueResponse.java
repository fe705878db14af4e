/*
 * Wraps one string read from JSON under the key "value".
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class ValueResponse {

    @SerializedName("value")
    private String value;

    public String getValue() {
        return value;
    }
}
