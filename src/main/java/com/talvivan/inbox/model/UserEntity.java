/*
 * Describes one entity a user belongs to, read from JSON; User holds a list of these, and only the
 * id and name have getters.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class UserEntity {

    @SerializedName("entityId")
    private Long entityId;

    @SerializedName("entityCode")
    private String entityCode;

    @SerializedName("entityName")
    private String entityName;

    @SerializedName("email")
    private String email;

    @SerializedName("entityIdentifier")
    private String entityIdentifier;


    public Long getEntityId() {
        return entityId;
    }

    public String getEntityName() {
        return entityName;
    }

}
