/*
 * Carries a request id and a talvivanSignatureId as a JSON body. Its fields are protected so
 * DigitalSignatureRequest can set them, and the no-arg form leaves 0 and null until the setters
 * run.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

@Deprecated
public class SignatureRequest {

    @SerializedName("requestId")
    protected long requestId;

    @SerializedName("talvivanSignatureId")
    protected String talvivanSignatureId;

    public SignatureRequest(){
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public void setTalvivanSignatureId(String talvivanSignatureId) {
        this.talvivanSignatureId = talvivanSignatureId;
    }

    public SignatureRequest(long requestId, String talvivanSignatureId) {
        this.requestId = requestId;
        this.talvivanSignatureId = talvivanSignatureId;
    }
}
