package com.talvivan.inbox.activity.login;

import com.talvivan.inbox.model.Settings;
import com.talvivan.inbox.model.UrlResponse;
import com.talvivan.inbox.model.dto.UserInfo;
import com.talvivan.lib.util.exceptions.NetworkException;

/**
 * Listener for login events.
 */
public interface LoginListener {

    /**
     * The user session is missing.
     */
    void onSessionMissing();

    /**
     * The user is logged via fortress login
     *
     * @param username    Username for whom we do the login
     * @param urlResponse The Url for which the user was logged
     */
    void onFortressLoginSuccess(String username, UrlResponse urlResponse);

    /**
     * The user is logged via user and password
     *
     * @param userInfo   Received User information
     * @param userConfig The user/organisation configuration
     */
    void onUserPassLoginSuccess(UserInfo userInfo, Settings userConfig);

    /**
     * An error occurred while trying to login.
     *
     * @param networkException Exception occurred.
     */
    void onLoginError(NetworkException networkException);
}
