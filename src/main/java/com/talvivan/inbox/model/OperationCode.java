/*
 * Wraps one operation code string read from JSON under the key "operationCode".
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class OperationCode {

    @SerializedName("operationCode")
    private String operationCode;

    public String getOperationCode() {
        return operationCode;
    }
}
