/*
 * JSON body for registering a user, built by default construction and then one setter per field.
 * There is no validation or required set: any field left unset stays null and, under Gson's
 * default settings, is omitted from the JSON.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

public class UserRegistration {

    @SerializedName("name")
    private String name;

    /**
     * surname1 and surname2 are sent as separate keys, so one can be set without the other.
     */
    @SerializedName("surname1")
    private String surname1;

    @SerializedName("surname2")
    private String surname2;

    @SerializedName("password")
    private String password;

    @SerializedName("email")
    private String email;

    @SerializedName("nifCif")
    private String nifCif;

    @SerializedName("timezone")
    private String timezone;

    @SerializedName("phone")
    private String phone;

    @SerializedName("defaultLocale")
    private String defaultLocale;

	/**
	 * Each setter overwrites only its own field, so the setters can be called in any order and
	 * repeated calls keep the last value.
	 */
	public void setDefaultLocale(String defaultLocale) {
		this.defaultLocale = defaultLocale;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNifCif(String nifCif) {
		this.nifCif = nifCif;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setSurname1(String surname1) {
		this.surname1 = surname1;
	}

	public void setSurname2(String surname2) {
		this.surname2 = surname2;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
}
