/*
 * Deprecated JSON body pairing a primitive user id, always serialized, with a list of
 * SignatureRequest objects.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;
import com.talvivan.inbox.model.SignatureRequest;

import java.util.List;

@Deprecated
public class SignaturesBody {

    @SerializedName("idUser")
    private long idUser;

    @SerializedName("signatures")
    private List<SignatureRequest> signatures;

    public SignaturesBody(long idUser, List<SignatureRequest> signatures) {
        this.idUser = idUser;
        this.signatures = signatures;
    }
}
