/*
 * Serves KeyChain lookups from two static maps that install fills, so a test can give the app a
 * key and chain under an alias. The shadowed getPrivateKey and getCertificateChain ignore the
 * context and return null for an alias that was never installed.
 */
package com.talvivan.inbox;

import android.content.Context;
import android.security.KeyChain;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's KeyChain, which Robolectric does not provide: the keys and certificate chains the
 * user installed, by alias.
 */
@Implements(KeyChain.class)
public class KeyChainShadow {

    private static final Map<String, PrivateKey> KEYS = new HashMap<>();
    private static final Map<String, X509Certificate[]> CHAINS = new HashMap<>();

    /**
     * Installing an alias again replaces both its key and its chain.
     */
    public static void install(String alias, PrivateKey key, X509Certificate... chain) {
        KEYS.put(alias, key);
        CHAINS.put(alias, chain);
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias) {
        return KEYS.get(alias);
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) {
        return CHAINS.get(alias);
    }
}
