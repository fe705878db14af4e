/*
 * Gathers the feature switches and connection values the client works with. The constructor fixes
 * the platform, fortress and loop-sign flags and copies credentials, URLs and app version data
 * from an ApplicationInstance's SecurityConfig. The OTP, cosign, certificate filter, entity inbox,
 * version and custom JSON fields are set by neither the constructor nor a setter, so they read
 * false or null unless filled from JSON. platformDigitalizedEnabled is the only value that can
 * change after construction.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class Settings {
    @SerializedName("userPassEnabled")
    private boolean userPassEnabled;

    @SerializedName("platformEnabled")
    private boolean platformEnabled;

    @SerializedName("platformUrl")
    private String platformUrl;

    @SerializedName("platformUser")
    private String platformUser;

    @SerializedName("platformPass")
    private String platformPass;

    @SerializedName("fortressEnabled")
    private boolean fortressEnabled;

    @SerializedName("loopSign")
    private boolean loopSign;

    @SerializedName("selfRegisterAllowed")
    private boolean selfRegisterAllowed;

    @SerializedName("newUsersAdminValidationRequired")
    private boolean newUsersAdminValidationRequired;

    /**
     * Separate from androidMinVersion and iosMinVersion, which come from SecurityConfig; the
     * constructor never sets this one.
     */
    @SerializedName("version")
    private String version;

    @SerializedName("platformLoginEnabled")
    private boolean platformLoginEnabled;

    @SerializedName("fortressLoginEnabled")
    private boolean fortressLoginEnabled;

    @SerializedName("platformDigitalizedEnabled")
    private boolean platformDigitalizedEnabled;

    @SerializedName("inboxByEntitiesEnabled")
    private boolean inboxByEntitiesEnabled;

    @SerializedName("cosignEnabled")
    private boolean cosignEnabled;

    @SerializedName("otpsmsEnabled")
    private boolean otpsmsEnabled;

    @SerializedName("otpMailEnabled")
    private boolean otpMailEnabled;

    @SerializedName("certificateFilterEnabled")
    private boolean certificateFilterEnabled;

    @SerializedName("tokenEnabled")
    private boolean tokenEnabled;

    @SerializedName("androidMinVersion")
    private String androidMinVersion;

    @SerializedName("iosMinVersion")
    private String iosMinVersion;

    @SerializedName("androidUrl")
    private String androidUrl;

    @SerializedName("iosUrl")
    private String iosUrl;

    @SerializedName("otpMailMultipleEnabled")
    private boolean otpMailMultipleEnabled;

    @SerializedName("otpsmsMultipleEnabled")
    private boolean otpsmsMultipleEnabled;

    /**
     * Kept as a raw String; nothing in this class parses it.
     */
    @SerializedName("customJson")
    private String customJson;


    /**
     * Passes platform on and fortress and loop sign off, so a new Settings reports
     * platformEnabled, platformLoginEnabled and platformDigitalizedEnabled as true, and both
     * fortress flags and loopSign as false. instance must not be null, because its
     * getSecurityConfig is called without a check.
     */
    public Settings(ApplicationInstance instance) {
        loadFromInstance(instance, true, false, false);
    }

    /**
     * The three booleans drive six fields. platformEnabled sets the platform, platform login and
     * digitalized flags; fortressEnabled sets the fortress and fortress login flags; loopSign sets
     * only itself. Example: (true, false, false) gives three true flags and three false ones.
     */
    private void loadFromInstance(ApplicationInstance instance, boolean platformEnabled, boolean fortressEnabled, boolean loopSign) {
        this.platformEnabled = platformEnabled;
        this.fortressEnabled = fortressEnabled;
        this.platformDigitalizedEnabled = platformEnabled;
        this.loopSign = loopSign;
        this.platformLoginEnabled = platformEnabled;
        this.fortressLoginEnabled = fortressEnabled;
        // Without a SecurityConfig, the credentials, URLs, token and registration settings stay
        // null or false. The talvivan* values of SecurityConfig land in the platform* fields here.
        if(instance.getSecurityConfig() != null){
            this.userPassEnabled = instance.getSecurityConfig().isUserPassEnabled();
            this.platformUrl = instance.getSecurityConfig().getTalvivanUrl();
            this.platformUser = instance.getSecurityConfig().getTalvivanUser();
            this.platformPass = instance.getSecurityConfig().getTalvivanPass();
            this.selfRegisterAllowed = instance.getSecurityConfig().isSelfRegisterAllowed();
            this.newUsersAdminValidationRequired = instance.getSecurityConfig().isNewUsersAdminValidationRequired();

            this.tokenEnabled = instance.getSecurityConfig().isTokenEnabled();
            this.androidMinVersion = instance.getSecurityConfig().getAndroidMinVersion();
            this.iosMinVersion = instance.getSecurityConfig().getIosMinVersion();
            this.androidUrl = instance.getSecurityConfig().getAndroidUrl();
            this.iosUrl = instance.getSecurityConfig().getIosUrl();
        }
    }

    public String getAndroidMinVersion() {
        return androidMinVersion;
    }

    public String getAndroidUrl() {
        return androidUrl;
    }

    public String getCustomJson() {
        return customJson;
    }

    public String getPlatformPass() {
        return platformPass;
    }

    public String getPlatformUrl() {
        return platformUrl;
    }

    public String getPlatformUser() {
        return platformUser;
    }

    public String getVersion() {
        return version;
    }

    public boolean isCertificateFilterEnabled() {
        return certificateFilterEnabled;
    }

    public boolean isCosignEnabled() {
        return cosignEnabled;
    }

    public boolean isFortressEnabled() {
        return fortressEnabled;
    }

    public boolean isFortressLoginEnabled() {
        return fortressLoginEnabled;
    }

    public boolean isInboxByEntitiesEnabled() {
        return inboxByEntitiesEnabled;
    }

    public boolean isOtpMailEnabled() {
        return otpMailEnabled;
    }

    public boolean isOtpMailMultipleEnabled() {
        return otpMailMultipleEnabled;
    }

    public boolean isOtpsmsMultipleEnabled() {
        return otpsmsMultipleEnabled;
    }

    public boolean isOtpsmsEnabled() {
        return otpsmsEnabled;
    }

    public boolean isPlatformDigitalizedEnabled() {
        return platformDigitalizedEnabled;
    }

    public boolean isPlatformEnabled() {
        return platformEnabled;
    }

    public boolean isPlatformLoginEnabled() {
        return platformLoginEnabled;
    }

    public boolean isUserPassEnabled() {
        return userPassEnabled;
    }

    /**
     * Changes the digitalized flag on its own, so after a call it may differ from platformEnabled,
     * which loadFromInstance had copied into it.
     */
    public void setPlatformDigitalizedEnabled(boolean platformDigitalizedEnabled) {
        this.platformDigitalizedEnabled = platformDigitalizedEnabled;
    }
}
