/*
 * JSON body identifying a user and an entity, plus either one request id or a list of them.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RequestBody {

    @SerializedName("userId")
    private Long userId;

    @SerializedName("entityId")
    private Long entityId;

    @SerializedName("requestId")
    private Long requestId;

    @SerializedName("requestsIds")
    private List<Long> requestsIds;

    /**
     * requestsIds stays null, so only requestId is serialized. A bare null third argument makes
     * the two constructors ambiguous and needs a cast.
     */
    public RequestBody(Long userId, Long entityId, Long requestId) {
        this.userId = userId;
        this.entityId = entityId;
        this.requestId = requestId;
    }

    /**
     * requestId stays null here, so only the list is sent.
     */
    public RequestBody(Long userId, Long entityId, List<Long> requestsIds) {
        this.userId = userId;
        this.entityId = entityId;
        this.requestsIds = requestsIds;
    }
}
