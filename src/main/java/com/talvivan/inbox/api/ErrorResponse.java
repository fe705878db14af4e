/*
 * Holds an error body that Gson fills from the JSON keys errorCode, errorMessage and numberUserId.
 * numberUserId has no setter, so only deserialization sets it.
 */
package com.talvivan.inbox.api;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {

    @SerializedName("errorCode")
    private Integer errorCode;
    @SerializedName("errorMessage")
    private String errorMessage;
    @SerializedName("numberUserId")
    private String numberUserId;

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getNumberUserId() {
        return numberUserId;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // Fields that are absent print as "null", e.g. "errorCode: 404; errorMessage: null;
        // numberUserId: null".
        return "errorCode: " + errorCode + "; errorMessage: " + errorMessage + "; numberUserId: " + numberUserId;
    }
}
