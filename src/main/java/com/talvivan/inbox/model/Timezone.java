/*
 * Pairs a display label with a timezone value read from JSON.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class Timezone {

    @SerializedName("label")
    private String label;

    @SerializedName("timezoneValue")
    private String timezoneValue;

    public String getLabel() {
        return label;
    }

    public String getTimezone() {
        // Writes the result back to the field, so "A_B" becomes "A B" on this call and every later
        // one.
        return timezoneValue = timezoneValue.replace("_", " ");
    }
}
