package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

/**
 * A missing requestId reads as 0, and temporalTalvivanId stays null.
 */
public class TemporalRequest {

    @SerializedName("requestId")
    private long requestId;

    @SerializedName("temporalTalvivanId")
    private String temporalTalvivanId;

    public long getRequestId() {
        return requestId;
    }

    public String getTemporalTalvivanId() {
        return temporalTalvivanId;
    }
}
