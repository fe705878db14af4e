/*
 * Holds one comment on an inbox item, read from JSON by Gson.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class Comment {

    /**
     * A numeric time kept beside the commentDate text; it reads as 0 when the key is missing.
     */
    @SerializedName("timeStamp")
    private long timeStamp;

    @SerializedName("author")
    private String author;

    @SerializedName("content")
    private String content ;

    @SerializedName("commentDate")
    private String commentDate;

    public String getAuthor() {
        return author;
    }

    public String getCommentDate() {
        return commentDate;
    }

    public String getContent() {
        return content;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
