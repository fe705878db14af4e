/*
 * Holds the full detail of one inbox item as Gson reads it from JSON: subject, message and author,
 * flags for signature and approval actions, and nested lists of annexed and signed attachments,
 * comments and workflow steps. The nested lists map to the Attachment, Comment and UserWorkflow
 * classes.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InboxDetail {

    @SerializedName("id")
    private long id;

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

    /**
     * The JSON keys carry an "is" prefix that the field names drop, so the keys must stay as they
     * are if a field is renamed.
     */
    @SerializedName("isSignatureAction")
    private boolean signatureAction;

    @SerializedName("isApprovalAction")
    private boolean approvalAction;

    @SerializedName("signatureLevel")
    private String signatureLevel;

    /**
     * A list key missing from the JSON leaves its field null rather than empty, so callers must
     * check before iterating.
     */
    @SerializedName("annexedAttachments")
    private List<Attachment> annexedAttachments;


    @SerializedName("signedAttachments")
    private List<Attachment> signedAttachments;

    @SerializedName("comments")
    private List<Comment> comments;

    @SerializedName("userWorkflows")
    private List<UserWorkflow> userWorkflows;

    public List<Attachment> getAnnexedAttachments() {
        return annexedAttachments;
    }

    public String getAuthor() {
        return author;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public String getMessage() {
        return message;
    }

    public String getSignatureLevel() {
        return signatureLevel;
    }

    public List<Attachment> getSignedAttachments() {
        return signedAttachments;
    }

    public String getSubject() {
        return subject;
    }

    public List<UserWorkflow> getUserWorkflows() {
        return userWorkflows;
    }

    public boolean isApprovalAction() {
        return approvalAction;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

}
