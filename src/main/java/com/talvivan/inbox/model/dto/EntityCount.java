/*
 * Pairs an entity id with a count. Gson fills both from JSON, and the class exposes them only
 * through getters.
 */
package com.talvivan.inbox.model.dto;

import com.google.gson.annotations.SerializedName;

public class EntityCount {

    public Long getCount() {
        return count;
    }

    public Long getEntityId() {
        return entityId;
    }

    @SerializedName("entityId")
    private Long entityId;
    @SerializedName("count")
    private Long count;
}
