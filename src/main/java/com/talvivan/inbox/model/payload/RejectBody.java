/*
 * JSON body rejecting requests with a message and a reason id. The constructor takes the message
 * first, then the list, then the reason.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RejectBody {

    @SerializedName("requests")
    private List<Long> requests;

    @SerializedName("message")
    private String message;

    @SerializedName("rejectReasonId")
    private Long rejectReasonId;

    public RejectBody(String message, List<Long> requests, Long rejectReasonId) {
        this.message = message;
        this.requests = requests;
        this.rejectReasonId = rejectReasonId;
    }
}
