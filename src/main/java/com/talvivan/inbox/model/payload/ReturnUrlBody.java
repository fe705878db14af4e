/*
 * Deprecated JSON body sending a return URL for a list of request ids, with the user id keyed as
 * idUser rather than userId.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Deprecated
public class ReturnUrlBody {

    @SerializedName("idUser")
    private Long idUser;

    @SerializedName("requestsIds")
    private List<Long> requestsIds;

    @SerializedName("returnUrl")
    private String returnUrl;

    public ReturnUrlBody(Long idUser, List<Long> requestsIds, String returnUrl) {
        this.idUser = idUser;
        this.requestsIds = requestsIds;
        this.returnUrl = returnUrl;
    }
}
