/*
 * Holds an instance's security settings read from JSON: login options, credentials and URL for the
 * talvivan service, token and self-registration flags, and minimum versions and store URLs for
 * Android and iOS. Settings copies these values when it is built.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Must stay Serializable because ApplicationInstance, which is itself Serializable, holds an
 * instance of it.
 */
public class SecurityConfig implements Serializable {

    @SerializedName("talvivanEnabled")
    private boolean talvivanEnabled;

    /**
     * The JSON key is "talvivanURL", with an upper-case URL. The field can be renamed, but the key
     * must keep matching the server.
     */
    @SerializedName("talvivanURL")
    private String talvivanUrl;

    @SerializedName("talvivanUser")
    private String talvivanUser;

    @SerializedName("talvivanPass")
    private String talvivanPass;

    @SerializedName("userPassEnabled")
    private boolean userPassEnabled;

    @SerializedName("selfRegisterAllowed")
    private boolean selfRegisterAllowed;

    @SerializedName("newUsersAdminValidationRequired")
    private boolean newUsersAdminValidationRequired;

    @SerializedName("tokenEnabled")
    private boolean tokenEnabled;

    /**
     * Versions are kept as plain strings; nothing here parses or compares them.
     */
    @SerializedName("androidMinVersion")
    private String androidMinVersion;

    @SerializedName("iosMinVersion")
    private String iosMinVersion;

    @SerializedName("androidUrl")
    private String androidUrl;

    @SerializedName("iosUrl")
    private String iosUrl;

    public String getAndroidMinVersion() {
        return androidMinVersion;
    }

    public String getAndroidUrl() {
        return androidUrl;
    }

    public String getIosMinVersion() {
        return iosMinVersion;
    }

    public String getIosUrl() {
        return iosUrl;
    }

    public String getTalvivanPass() {
        return talvivanPass;
    }

    public String getTalvivanUrl() {
        return talvivanUrl;
    }

    public String getTalvivanUser() {
        return talvivanUser;
    }

    /**
     * Settings copies the String when it is built, so a change made here afterwards does not reach
     * an existing Settings object; setTalvivanUrl behaves the same way.
     */
    public void setTalvivanUser(String talvivanUser) {
        this.talvivanUser = talvivanUser;
    }

    public boolean isNewUsersAdminValidationRequired() {
        return newUsersAdminValidationRequired;
    }

    public boolean isSelfRegisterAllowed() {
        return selfRegisterAllowed;
    }

    public boolean isTokenEnabled() {
        return tokenEnabled;
    }

    public boolean isUserPassEnabled() {
        return userPassEnabled;
    }

    public void setTalvivanUrl(String talvivanUrl) {
        this.talvivanUrl = talvivanUrl;
    }
}
