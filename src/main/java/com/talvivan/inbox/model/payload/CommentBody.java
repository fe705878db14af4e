/*
 * JSON body attaching comment text to one request for a user, with the folder type passed as a
 * plain string. Both ids are primitive longs, so they are never null and always appear in the
 * JSON.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

public class CommentBody {

	@SerializedName("idUser")
	private long idUser;

	@SerializedName("folderType")
	private String folderType;

	@SerializedName("requestId")
	private long requestId;

	@SerializedName("comment")
	private String comment;

	public CommentBody(long idUser, String folderType, long requestId, String comment) {
		this.idUser = idUser;
		this.folderType = folderType;
		this.requestId = requestId;
		this.comment = comment;
	}
}
