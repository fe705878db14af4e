/*
 * Names one attachment by a String id and its file name, as read from JSON by Gson.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class Attachment {

    @SerializedName("id")
    private String id;

    @SerializedName("fileName")
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public String getId() {
        return id;
    }
}
