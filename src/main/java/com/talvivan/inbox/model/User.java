/*
 * Describes the signed-in user: names, email, ids, entities, allowed certificates and login time.
 * A User is built either empty, as Gson does when reading JSON, or from a UserInfo, which also
 * stamps the login time with the current clock; isLoginExpired measures age from that stamp.
 */
package com.talvivan.inbox.model;

import com.google.gson.annotations.SerializedName;
import com.talvivan.inbox.model.dto.UserInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User {

    @SerializedName("name")
    private String name;

    @SerializedName("firstSurname")
    private String firstSurname;

    @SerializedName("secondSurname")
    private String secondSurname;

    @SerializedName("email")
    private String email;

    @SerializedName("userId")
    private long userId;

    @SerializedName("nifCif")
    private String nifCif;

    @SerializedName("defaultLocale")
    private String defaultLocale;

    @SerializedName("canViewWorkflow")
    private boolean canViewWorkflow;

    @SerializedName("allowedCerts")
    private List<String> allowedCerts;

    @SerializedName("canSignWithFortress")
    private boolean canSignWithFortress;

    @SerializedName("entities")
    private ArrayList<UserEntity> entities;

    @SerializedName("cosignUsername")
    private String cosignUsername;

    @SerializedName("phone")
    private String phone;

    /**
     * Milliseconds since the epoch, as returned by Date.getTime; isLoginExpired treats 0 or less
     * as expired.
     */
    @SerializedName("lastLogin")
    private long lastLogin;

    @SerializedName("token")
    private String token;

    public User(){
    }

    public List<String> getAllowedCerts() {
        return allowedCerts;
    }

    public String getCosignUsername() {
        return cosignUsername;
    }

    public String getEmail() {
        return email;
    }

    public ArrayList<UserEntity> getEntities() {
        return entities;
    }

    public String getFirstSurname() {
        return firstSurname;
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

    public String getSecondSurname() {
        return secondSurname;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isCanViewWorkflow() {
        return canViewWorkflow;
    }

    /**
     * Expired when no login time is set or more than 432000000 ms, which is five days, have
     * passed. Example: a login stamped exactly five days ago is not yet expired because the test
     * is strictly greater; one millisecond later it is.
     */
    public boolean isLoginExpired(){
        return (lastLogin <= 0 || ((new Date().getTime() - lastLogin) > 432000000));
    }

    /**
     * Copies each UserInfo value. The two Boolean flags use Boolean.TRUE.equals, so a null from
     * UserInfo becomes false instead of failing on unboxing.
     */
    public User(UserInfo userInfo) {
        this.name = userInfo.getName();
        this.firstSurname = userInfo.getSurname1();
        this.secondSurname = userInfo.getSurname2();
        this.email = userInfo.getEmail();
        this.userId= userInfo.getIdUser();
        this.nifCif= userInfo.getNifCif();
        this.defaultLocale= userInfo.getDefaultLocale();
        this.canViewWorkflow= Boolean.TRUE.equals(userInfo.getCanViewWorkflow());
        this.allowedCerts= userInfo.getAllowedCerts();
        this.canSignWithFortress= Boolean.TRUE.equals(userInfo.getCanSignWithFortress());
        this.entities= userInfo.getEntities();
        this.cosignUsername= userInfo.getCosignUsername();
        this.phone= userInfo.getPhone();
        // Stamps the current time, so a User built this way stays unexpired for five days, while
        // one read from JSON without lastLogin is expired at once.
        this.lastLogin= new Date().getTime();
        this.token= userInfo.getToken();
    }

}
