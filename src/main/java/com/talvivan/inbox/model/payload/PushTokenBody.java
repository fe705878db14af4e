/*
 * JSON body registering a push token, optionally with the user id and platform it belongs to.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

/**
 * Clase para enviar el token push
 */
public class PushTokenBody {

    @SerializedName("userId")
    private String userId;

    @SerializedName("platform")
    private String platform;

    @SerializedName("token")
    private String token;

    /**
     * The parameters come as userId, token, platform, which differs from the field order; swapping
     * the last two still compiles.
     */
    public PushTokenBody(String userId, String token, String platform) {
        this.userId = userId;
        this.token = token;
        this.platform = platform;
    }

    /**
     * Leaves userId and platform null, so Gson's defaults send only the token.
     */
    public PushTokenBody(String token) {
        this.token = token;
    }
}
