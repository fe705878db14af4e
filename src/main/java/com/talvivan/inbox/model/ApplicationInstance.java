/*
 * Describes one application instance read from JSON, plus a base URL the client sets afterwards;
 * getUrl builds the instance URL from both, and getUrlHash turns that URL into a key.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;
import com.talvivan.inbox.utils.HashUtils;

import java.io.Serializable;

public class ApplicationInstance implements Serializable {

    @SerializedName("idApplicationInstance")
    private int idApplicationInstance;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("filterUrl")
    private String filterUrl;

    @SerializedName("securityConfig")
    private SecurityConfig securityConfig;

    private String baseUrl;

    /**
     * Example: baseUrl "B" and filterUrl "f" give "B/app/f"; if setBaseUrl was never called, the
     * string starts with "null".
     */
    public String getUrl() { return baseUrl+"/app/"+filterUrl; }

    /**
     * When HashUtils.md5 returns null, falls back to the current time in milliseconds, which
     * differs from call to call.
     */
    public String getUrlHash() {
        String md5 = HashUtils.md5(getUrl());
        if (md5 == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return md5;
    }

    public String getFilterUrl() {
        return filterUrl;
    }

    public SecurityConfig getSecurityConfig() {
        return securityConfig;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getName() {
        return name;
    }
}
