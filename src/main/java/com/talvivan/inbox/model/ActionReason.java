/*
 * Holds one reason, an id and its text, read from JSON by Gson; being Serializable, it can also
 * travel as Java serialized data.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ActionReason implements Serializable {

    @SerializedName("id")
    private Long id;

    @SerializedName("reason")
    private String reason;

    public Long getId() {
        return id;
    }

    public String getReason() {
        return reason;
    }
}
