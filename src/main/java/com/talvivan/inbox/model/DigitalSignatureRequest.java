/*
 * Extends SignatureRequest with an "isDigitalized" flag, sent in the same JSON body as the
 * inherited requestId and talvivanSignatureId.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class DigitalSignatureRequest extends SignatureRequest {

    @SerializedName("isDigitalized")
    private boolean digitalized;

    public DigitalSignatureRequest(){
    }

    /**
     * requestId stays 0 and talvivanSignatureId stays null until the inherited setters are called.
     */
    public DigitalSignatureRequest(boolean digitalized){
        this.digitalized = digitalized;
    }

    /**
     * Sets the inherited protected fields directly instead of calling the matching
     * SignatureRequest constructor, with the same result.
     */
    public DigitalSignatureRequest(long requestId, String talvivanSignatureId, boolean digitalized) {
        this.requestId = requestId;
        this.talvivanSignatureId = talvivanSignatureId;
        this.digitalized = digitalized;
    }
}
