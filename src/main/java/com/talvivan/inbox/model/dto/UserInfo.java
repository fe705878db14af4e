/*
 * Holds a user's profile as Gson reads it from JSON: identity and contact data, locale, permission
 * flags, linked entities, a token and second-factor settings. Each field maps to the JSON key of
 * the same name through @SerializedName. There are no setters, so Gson fills the fields by
 * reflection and callers read them through the getters. Boxed Boolean and Long types let a missing
 * key stay null, so callers need a null check before unboxing any of them.
 */
package com.talvivan.inbox.model.dto;

import com.google.gson.annotations.SerializedName;
import com.talvivan.inbox.model.UserEntity;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {

    public Boolean getActive() {
        return active;
    }

    public List<String> getAllowedCerts() {
        return allowedCerts;
    }

    public Boolean getCanSignWithFortress() {
        return canSignWithFortress;
    }

    public Boolean getCanViewWorkflow() {
        return canViewWorkflow;
    }

    public String getCosignUsername() {
        return cosignUsername;
    }

    public String getDefaultLocale() {
        return defaultLocale;
    }

    public String getEmail() {
        return email;
    }

    public ArrayList<UserEntity> getEntities() {
        return entities;
    }

    public String getSurname1() {
        return surname1;
    }

    public Long getIdUser() {
        return idUser;
    }

    public String getName() {
        return name;
    }

    public String getNifCif() {
        return nifCif;
    }

    public String getPhone() {
        return phone;
    }

    public Boolean getSecondFactorAuthRequired() {
        return secondFactorAuthRequired;
    }

    public String getSecondFactorMailCode() {
        return secondFactorMailCode;
    }

    public Boolean getSecondFactorSmsEnabled() {
        return secondFactorSmsEnabled;
    }

    public String getSecondFactorTotpCode() {
        return secondFactorTotpCode;
    }

    public Boolean getSecondFactorTotpEnabled() {
        return secondFactorTotpEnabled;
    }

    public String getSurname2() {
        return surname2;
    }

    public String getToken() {
        return token;
    }

    /**
     * This is Long rather than long, so an absent idUser reads as null instead of zero.
     */
    @SerializedName("idUser")
    private Long idUser;

    @SerializedName("email")
    private String email;

    @SerializedName("name")
    private String name;

    @SerializedName("surname1")
    private String surname1;

    @SerializedName("surname2")
    private String surname2;

    @SerializedName("idApplicationInstance")
    private Integer idApplicationInstance;

    @SerializedName("nifCif")
    private String nifCif;

    @SerializedName("defaultLocale")
    private String defaultLocale;

    @SerializedName("active")
    private Boolean active;

    @SerializedName("allowedCerts")
    List<String> allowedCerts;

    @SerializedName("canViewWorkflow")
    private Boolean canViewWorkflow;

    @SerializedName("canSignWithFortress")
    private Boolean canSignWithFortress;

    /**
     * Declared as ArrayList, so the JSON array deserializes into that concrete type. getEntities
     * returns this same list object, so changes made through it also change this object.
     */
    @SerializedName("entities")
    private ArrayList<UserEntity> entities;

    @SerializedName("cosignUsername")
    private String cosignUsername;

    @SerializedName("phone")
    private String phone;

    @SerializedName("token")
    private String token;

    /**
     * The second-factor flags and the other Boolean fields stay null when their key is missing, so
     * callers should treat null separately from false.
     */
    @SerializedName("secondFactorAuthRequired")
    private Boolean secondFactorAuthRequired;

    @SerializedName("secondFactorTotpEnabled")
    private Boolean secondFactorTotpEnabled;

    @SerializedName("secondFactorTotpCode")
    private String secondFactorTotpCode;

    @SerializedName("secondFactorSmsEnabled")
    private Boolean secondFactorSmsEnabled;

    @SerializedName("secondFactorMailCode")
    private String secondFactorMailCode;

}
