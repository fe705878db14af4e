/*
 * Holds one inbox list entry read from JSON, with its subject, author, date and signature or
 * approval flags. It also keeps signed, approved and unread flags that the client changes through
 * setters.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class Notification {

    /**
     * A Long, so it is null when the JSON has no id, unlike InboxDetail's long id, which reads 0.
     */
    @SerializedName("id")
    private Long id;

    @SerializedName("subject")
    private String subject;

    @SerializedName("date")
    private String date;

    @SerializedName("message")
    private String message;

    @SerializedName("author")
    private String author;

    @SerializedName("unread")
    private boolean unread;

    @SerializedName("timeStamp")
    private long timeStamp;

    @SerializedName("isSignatureAction")
    private boolean signatureAction;

    @SerializedName("isApprovalAction")
    private boolean approvalAction;

    /**
     * Has no SerializedName, so Gson still maps it under the key "signed"; it stays false until
     * setSigned runs or the JSON carries that key. The approved field works the same way.
     */
    private boolean signed;

    private boolean approved;

    @SerializedName("signatureLevel")
    private String signatureLevel;



    public String getAuthor() {
        return author;
    }

    public String getDate() {
        return date;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isSignatureAction() {
        return signatureAction;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean isUnread() {
        return unread;
    }

    public Long getId() {
        return id;
    }

    public String getSignatureLevel() {
        return signatureLevel;
    }

    public String getSubject() {
        return subject;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isApprovalAction() {
        return approvalAction;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }
}
