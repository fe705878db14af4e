package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

/**
 * Sends the id under "signId", unlike SignatureRequest's "talvivanSignatureId". The no-arg form
 * leaves requestId 0.
 */
public class SignRequest {

    @SerializedName("requestId")
    protected long requestId;

    @SerializedName("signId")
    protected String signId;

    public SignRequest(){
    }

    public SignRequest(long requestId, String signId) {
        this.requestId = requestId;
        this.signId = signId;
    }
}
