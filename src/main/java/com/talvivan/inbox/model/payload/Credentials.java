/*
 * Holds a user code plus either a fortress code or a password for serialization. The class also
 * has the implicit no-argument constructor, but its fields can only be set through the two
 * factories.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

public class Credentials {

    @SerializedName("user")
    private String user;
    @SerializedName("password")
    private String password;

    @SerializedName("fortressCode")
    private String fortressCode;

    /**
     * Leaves password null, and Gson omits null fields by default, so the JSON carries only user
     * and fortressCode.
     */
    public static Credentials ofFortress(String userCode, String fortressCode) {
        Credentials credentials = new Credentials();
        credentials.user = userCode;
        credentials.fortressCode = fortressCode;
        return credentials;
    }

    public static Credentials ofPassword(String userCode, String password) {
        Credentials credentials = new Credentials();
        credentials.user = userCode;
        credentials.password = password;
        return credentials;
    }
}
