/*
 * Wraps one URL string read from JSON under the key "url".
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class UrlResponse {

    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
