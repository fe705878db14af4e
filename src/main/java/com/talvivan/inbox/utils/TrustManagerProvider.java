package com.talvivan.inbox.utils;

import android.content.Context;
import android.net.http.SslError;
import android.util.Log;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust managers for the inbox server: the system's CAs first, then the device's CA store,
 * which also holds the certificates the user installed.
 */
public class TrustManagerProvider {

    private static TrustManagerProvider instance;

    private final X509TrustManager primaryTrustManager;
    private final X509TrustManager secondaryTrustManager;

    private TrustManagerProvider() {
        primaryTrustManager = load(null);
        X509TrustManager device = null;
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            device = load(store);
        } catch (Exception e) {
            Log.w(TrustManagerProvider.class.getSimpleName(), "No device CA store", e);
        }
        secondaryTrustManager = device != null ? device : primaryTrustManager;
    }

    public static synchronized TrustManagerProvider getInstance(Context context) {
        if (instance == null) {
            instance = new TrustManagerProvider();
        }
        return instance;
    }

    private static X509TrustManager load(KeyStore store) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            Log.w(TrustManagerProvider.class.getSimpleName(), "Trust manager not loaded", e);
        }
        return null;
    }

    public X509TrustManager getPrimaryTrustManager() {
        return primaryTrustManager;
    }

    public X509TrustManager getSecondaryTrustManager() {
        return secondaryTrustManager;
    }

    /** True when one of the trust managers accepts the certificate of the page's SSL error. */
    public boolean isTrusted(SslError error) {
        X509Certificate certificate = error == null || error.getCertificate() == null ? null
                : error.getCertificate().getX509Certificate();
        if (certificate == null) {
            return false;
        }
        for (X509TrustManager manager : new X509TrustManager[]{primaryTrustManager, secondaryTrustManager}) {
            try {
                if (manager != null) {
                    manager.checkServerTrusted(new X509Certificate[]{certificate}, certificate.getPublicKey().getAlgorithm());
                    return true;
                }
            } catch (CertificateException e) {
                // not trusted by this one
            }
        }
        return false;
    }
}
