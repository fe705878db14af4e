/*
 * Deprecated JSON body wrapping only a list of request ids under the key requests.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Lista de peticiones
 */
@Deprecated
public class RequestsPayload {

    @SerializedName("requests")
    private List<Long> requests;

    public RequestsPayload(List<Long> requests) {
        this.requests = requests;
    }
}
