/*
 * JSON body naming a user, an entity and a list of request ids, all set once in the constructor
 * with no setters.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EntityRequestsBody {

    @SerializedName("userId")
    private Long userId;

    @SerializedName("entityId")
    private Long entityId;

    @SerializedName("requestsIds")
    private List<Long> requestsIds;

    public EntityRequestsBody(Long userId, Long entityId, List<Long> requestsIds) {
        this.userId = userId;
        this.entityId = entityId;
        this.requestsIds = requestsIds;
    }
}
