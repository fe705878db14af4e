/*
 * Static wrappers over android.security.KeyChain used by the key chain provider: one shows the
 * system alias chooser, one reads an alias's certificate as PEM, and one signs data with the
 * alias's private key. Exceptions in loading and signing are rethrown as GenericException carrying
 * the original message.
 */
package app.keychain.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;

import com.talvivan.lib.util.exceptions.GenericException;

import app.certificate.CertificateUtils;
import app.signing.model.certificate.CertificateInfo;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyChainUtils {

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static String loadCertificate(Context ctx, String alias, CertificateInfo info) throws GenericException {
        // A null alias skips the lookup and returns null without touching info.
        String cert = null;
        if (alias != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(alias);
            try {
                X509Certificate[] chain = KeyChain.getCertificateChain(ctx, alias);
                // Only chain[0], the alias's own certificate, is converted to PEM; issuer
                // certificates are dropped.
                cert = CertificateUtils.toPem(chain[0].getEncoded());
                cert = new String(cert.getBytes());
                // The alias is written back to info only after the certificate has loaded.
                info.setPath(alias);
            } catch (Exception e) {
                Log.e(KeyChainUtils.class.getName(), e.getLocalizedMessage(), e);
                throw new GenericException(e.getMessage());
            }
        }
        return cert;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void showAliasChooser(Activity ctx, KeyChainAliasCallback callback) {
        // Offers only RSA or DSA keys, with no issuer filter, no host, port 443 and no preselected
        // alias.
        KeyChain.choosePrivateKeyAlias(ctx, callback, new String[]{"RSA", "DSA"}, null, null, 443, null);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static byte[] signData(CertificateInfo info, final String keypass, byte[] dataToSign, String signatureAlgorithm, Context ctx) throws GenericException {
        byte[] sign = null;
        try {
            // The private key is found by the info's path; the keypass parameter is never read.
            PrivateKey pk = KeyChain.getPrivateKey(ctx, info.getPath());
            sign = CertificateUtils.sign(pk, dataToSign, signatureAlgorithm);
        } catch (Exception e) {
            throw new GenericException(e.getMessage());
        }
        return sign;
    }
}
