/*
 * Pairs a language's display name with its code, both read from JSON by Gson.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class Language {

    @SerializedName("language")
    private String language;

    @SerializedName("languageCode")
    private String languageCode;

    public String getLanguage() {
        return language;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
