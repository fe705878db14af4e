/*
 * JSON reference to one request, filled through setters after default construction. The request id
 * is a String, while the user and entity ids are Long.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

public class RequestRef {
	@SerializedName("requestId")
	private String requestId;

	@SerializedName("userId")
	private Long userId;

	@SerializedName("entityId")
	private Long entityId;

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
