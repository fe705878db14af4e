/*
 * JSON body for a user-code and password login, with both values fixed at construction.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

public class LoginBody {

    @SerializedName("userCode")
    private String userCode;

    @SerializedName("password")
    private String password;

    public LoginBody(String userCode, String password) {
        this.userCode = userCode;
        this.password = password;
    }
}
