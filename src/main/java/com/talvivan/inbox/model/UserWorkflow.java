/*
 * Records one step of an item's workflow, read from JSON: its status, the user, a date string with
 * a numeric timeStamp, and a reject reason. InboxDetail holds a list of these.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class UserWorkflow {

    @SerializedName("status")
    private String status;

    @SerializedName("rejectReason")
    private String rejectReason;

    @SerializedName("date")
    private String date;

    @SerializedName("user")
    private String user;

    @SerializedName("timeStamp")
    private long timeStamp;

    public String getRejectReason() {
        return rejectReason;
    }

    public String getStatus() {
        return status;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getUser() {
        return user;
    }
}
