/*
 * JSON body returning requests for a user and entity, optionally with a return URL.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReturnBody {

    @SerializedName("userId")
    private Long userId;

    @SerializedName("requestIds")
    private List<Long> requestIds;

    @SerializedName("returnUrl")
    private String returnUrl;

    @SerializedName("entityId")
    private Long entityId;

    /**
     * The parameter idUser is stored in userId and serialized as userId. returnUrl stays null, and
     * Gson omits it by default.
     */
    public ReturnBody(Long idUser, List<Long> requestIds, Long entityId) {
        this.userId = idUser;
        this.requestIds = requestIds;
        this.entityId = entityId;
    }

    public ReturnBody(Long idUser, List<Long> requestIds, String returnUrl, Long entityId) {
        this.userId = idUser;
        this.requestIds = requestIds;
        this.returnUrl = returnUrl;
        this.entityId = entityId;
    }
}
