/*
 * Deprecated JSON body pairing a user id, keyed as idUser, with a list of request ids under the
 * key requests.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Peticiones del usuario
 */
@Deprecated
public class UserRequestsBody {

    @SerializedName("idUser")
    private Long idUser;

    @SerializedName("requests")
    private List<Long> requests;

    public UserRequestsBody(Long idUser, List<Long> requests) {
        this.idUser = idUser;
        this.requests = requests;
    }
}
