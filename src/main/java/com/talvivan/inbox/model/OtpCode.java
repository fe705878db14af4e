/*
 * Wraps one OTP code string read from JSON under "otpCode".
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;

public class OtpCode {

    @SerializedName("otpCode")
    private String otpCode;

    public String getOtpCode() {
        return otpCode;
    }
}
