/*
 * Supplies certificates and signatures from the Android system key chain to the signing framework.
 * When the CertificateInfo has no alias in its path, getCertificateBody calls chooseAlias, which
 * blocks while the system chooser is shown. It then loads the certificate for that alias as PEM,
 * stores the PEM and the alias back on the info, and returns the PEM text without its BEGIN and
 * END markers. listCertificates offers one entry of type KEYCHAIN and does not enumerate the
 * store.
 */
package app.keychain;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChainAliasCallback;

import com.talvivan.lib.util.exceptions.GenericException;

import app.keychain.util.KeyChainUtils;
import app.signing.model.certificate.CertificateInfo;
import app.signing.model.certificate.CertificateType;

import f.h.signing.SignProvider;
import f.h.signing.ThemeRes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class KeyChainProvider extends SignProvider {
    @Override
    public String getCertificate(Context ctx, CertificateInfo info, String passwd) throws GenericException {
        // Delegates to getCertificateBody, so callers get the marker-free body from either method.
        return getCertificateBody(ctx, info, passwd);
    }

    @Override
    public String getCertificateBody(Context ctx, CertificateInfo info, String passwd) throws GenericException {
        if (info == null || info.getPath() == null) {
            // Only an Activity can host the chooser dialog, and chooseAlias blocks this thread
            // until the chooser answers; a cancelled chooser stores a null alias as the path.
            if (ctx instanceof Activity) {
                String alias = chooseAlias((Activity) ctx);
                info.setPath(alias);
            } else {
                throw new GenericException("Alias not defined on CertificateItem instance. You need to select your certificate in the keychain popup, or pass an Activity as a Context in order to show the keychain dialog");
            }
        }
        String cert = KeyChainUtils.loadCertificate(ctx, info.getPath(), info);
        // Only the two marker strings are removed; everything else in the PEM text, such as line
        // breaks, is returned as it is.
        String body = cert.replace("-----BEGIN CERTIFICATE-----", "");
        body = body.replace("-----END CERTIFICATE-----", "");
        // The full PEM, markers included, stays on the info, while the caller receives the
        // stripped body.
        info.setPem(cert);
        return body;
    }

    @Override
    public String getType() {
        return "keychain";
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public List<CertificateInfo> listCertificates(Context ctx) {
        // The single entry's label comes from a string resource, and this method sets no path on
        // it, so the alias is picked later in getCertificateBody.
        CertificateInfo certKey = new CertificateInfo(ctx.getString(ThemeRes.THEME_STYLE), this);
        certKey.setType(CertificateType.KEYCHAIN);
        List<CertificateInfo> infos = new ArrayList<CertificateInfo>();
        infos.add(certKey);
        return infos;
    }

    @Override
    public byte[] signData(Context ctx, CertificateInfo certificateInfo, String alias, byte[] bytes, String signatureLabel) throws GenericException {
        // KeyChainUtils.signData looks the key up by the info's path; the alias argument arrives
        // there as its keypass parameter and plays no part in the lookup.
        return KeyChainUtils.signData(certificateInfo, alias, bytes, signatureLabel, ctx);
    }


    /**
     * Blocks the caller until the chooser callback delivers an alias, null when the user cancels.
     * wait and notify on the same lock hand the value across threads, and the loop absorbs
     * spurious wakeups. Any exception, such as an interruption, yields null.
     */
    public String chooseAlias(Activity activity) {
        try {
            //Select alias for the KeyChain
            final AtomicReference<String> alias = new AtomicReference<String>();
            // The flag lets the loop tell a delivered null (a cancelled chooser) from no delivery
            // yet, since the reference alone is null in both cases.
            final AtomicBoolean delivered = new AtomicBoolean();
            KeyChainUtils.showAliasChooser(activity, new KeyChainAliasCallback() {
                @Override
                public void alias(String s) {
                    // Setting the value and notifying under the lock the waiter holds means the
                    // notify cannot fall between the waiter's check of the flag and its wait.
                    synchronized (alias) {
                        alias.set(s);
                        delivered.set(true);
                        alias.notify();
                    }
                }
            });
            synchronized (alias) {
                while (!delivered.get()) {
                    alias.wait();
                }
                return alias.get();
            }

        } catch (Exception e) {

        }
        return null;
    }


    /**
     * Reports whether android.security.KeyChain can be loaded at run time; any exception from the
     * lookup gives false.
     */
    public boolean isKeyChainAvailable() {
        try {
            Class.forName("android.security.KeyChain"); // Check if android.security.KeyChain is integrated as part of android API
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
