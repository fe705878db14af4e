/*
 * Builds the query for a page of inbox items; it has only setters, so its values are read only
 * when it is serialized to JSON.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class InboxFilter {

    @SerializedName("idUser")
    private Long idUser;

    @SerializedName("folderType")
    private String folderType;

    @SerializedName("idEntity")
    private Long idEntity;

    @SerializedName("minimumId")
    private Long minimumId;

    /**
     * Starts at 20 for each new filter. With Gson's default settings, fields left null, such as an
     * unset minimumId, are left out of the JSON.
     */
    @SerializedName("pageSize")
    private Integer pageSize = 20;

    public void setFolderType(String folderType) {
        this.folderType = folderType;
    }

    public void setIdEntity(Long idEntity) {
        this.idEntity = idEntity;
    }

    public void setIdUser(Long idUser) {
        this.idUser = idUser;
    }

    public void setMinimumId(Long minimumId) {
        this.minimumId = minimumId;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
