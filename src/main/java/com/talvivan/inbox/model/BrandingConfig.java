/*
 * Carries branding values read from JSON: a login logo and three primary color strings. Only
 * getters exist, so the values come from deserialization alone, and any key missing from the JSON
 * leaves its getter returning null.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class BrandingConfig {
    @SerializedName("loginLogo")
    private String loginLogo;

    @SerializedName("primaryColor")
    private String primaryColor;

    @SerializedName("primaryColorDark")
    private String primaryColorDark;

    @SerializedName("primaryColorNegative")
    private String primaryColorNegative;

    public String getLoginLogo() {
        return loginLogo;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public String getPrimaryColorDark() {
        return primaryColorDark;
    }

    public String getPrimaryColorNegative() {
        return primaryColorNegative;
    }
}
