package com.talvivan.inbox.firebase;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Hands the device's push token to whoever registers it with the inbox server.
 */
public class FirebaseTokenService {

    private static final FirebaseTokenService INSTANCE = new FirebaseTokenService();

    public interface TokenListener {
        void onToken(String token);
    }

    public static FirebaseTokenService getInstance() {
        return INSTANCE;
    }

    public void requestToken(TokenListener listener) {
        String token = FirebaseMessaging.getInstance().getToken();
        if (token != null && listener != null) {
            listener.onToken(token);
        }
    }
}
