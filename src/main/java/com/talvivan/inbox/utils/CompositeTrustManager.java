/*
 * Combines several X509 trust managers into one: a client or server certificate chain is accepted
 * as soon as any member accepts it, and rejected only when every member throws a
 * CertificateException. The members are kept in a private list filled at construction. The
 * accepted issuers are all the members' issuers joined together.
 */
package com.talvivan.inbox.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public class CompositeTrustManager implements X509TrustManager {

    /**
     * Members are tried in insertion order. The list belongs to this object, so later changes to
     * the list passed to the first constructor do not reach it.
     */
    private final List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

    public CompositeTrustManager(final List<X509TrustManager> trustManagers) {
        this.trustManagers.addAll(trustManagers);
    }

    /**
     * The key-store manager is added first, so it is consulted before the trust-store manager on
     * every check.
     */
    public CompositeTrustManager(final X509TrustManager ksTrustManager, final X509TrustManager tsTrustManager) {
        trustManagers.add(ksTrustManager);
        trustManagers.add(tsTrustManager);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {
        // Only CertificateException is swallowed here; any other exception from a member ends the
        // loop and reaches the caller. With an empty list the loop is skipped and the final throw
        // always happens.
        for (final X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                return; // someone trusts them. success!
            } catch (final CertificateException e) {
                // O well. Might be trusted by another TrustManager
            }
        }
        // Didn't trust anyone :(
        throw new CertificateException("None of the TrustManagers trust this certificate chain");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {
        for (final X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return; // someone trusts them. success!
            } catch (final CertificateException e) {
                // O well. Might be trusted by another TrustManager
            }
        }
        // Didn't trust anyone :(
        throw new CertificateException("None of the TrustManagers trust this certificate chain");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Return a combised list of all accepted issuers from all trust mamangers
        final ArrayList<X509Certificate> allIssuers = new ArrayList<X509Certificate>();
        for (final X509TrustManager trustManager : trustManagers) {
            // Issuers are appended in member order with no duplicate removal, so a CA trusted by
            // two members appears twice in the result.
            for (final X509Certificate cert : trustManager.getAcceptedIssuers())
                allIssuers.add(cert);
        }
        return allIssuers.toArray(new X509Certificate[allIssuers.size()]);
    }
}
