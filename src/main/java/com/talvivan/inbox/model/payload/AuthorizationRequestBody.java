/*
 * Deprecated JSON body carrying a user id under the key idUser, plus request ids and an
 * authorization code. Unlike AuthorizationBody, it has no entity id and no device fields.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Deprecated
public class AuthorizationRequestBody {

    @SerializedName("idUser")
    private Long idUser;

    @SerializedName("requestsIds")
    private List<Long> requestsIds;

    @SerializedName("authorizationCode")
    private String authorizationCode;

    public AuthorizationRequestBody(Long idUser, List<Long> requestsIds, String authorizationCode) {
        this.idUser = idUser;
        this.requestsIds = requestsIds;
        this.authorizationCode = authorizationCode;
    }
}
