/*
 * Implements the file-based provider for PKCS#12 files. listCertificates scans a fixed set of
 * directories and wraps each .p12 or .pfx file in a CertificateInfo whose path points at the file.
 * Signing and certificate retrieval reopen that file on every call and load it with the given PIN.
 * They pick a private-key alias by sorting the aliases so that an issued certificate precedes its
 * issuer, then taking the first. The same PIN unlocks both the store and the key.
 */
package f.h.signing.pkcs12;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;
import com.talvivan.lib.util.exceptions.ValidationFailedException;

import f.h.signing.SignProvider;
import app.certificate.CertificateUtils;
import app.signing.model.certificate.CertificateInfo;
import app.signing.model.certificate.CertificateType;
import app.store.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class P12SignProvider extends SignProvider {

    /**
     * Log tag used only by the directory scan; the other methods log under "SignUtil" or the class
     * name.
     */
    private final String tag = P12SignProvider.class.getSimpleName();

    /**
     * Always true, so SignProvider.listP12Certificates never skips the scan.
     */
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getType() {
        return "p12";
    }

    /**
     * Reads and decrypts the file again on every call. A bad PIN or missing file surfaces as
     * ValidationFailedException from loadKeyStore, while failures getting the key or signing
     * become UnsupportedOperationException.
     */
    @Override
    public byte[] signData(Context context, CertificateInfo cert, String pin, byte[] data, String algorithm) throws GenericException {
        KeyStore keyStore = loadKeyStore(new File(cert.getPath()), pin);
        return signWithKey(keyStore, pin, data, algorithm);
    }

    /**
     * Delegates to getCertificateBody, so it returns the PEM without its marker lines and also
     * stores the full PEM on cert.
     */
    @Override
    public String getCertificate(Context context, CertificateInfo cert, String pin) throws GenericException {
        return getCertificateBody(context, cert, pin);
    }

    /**
     * Returns null when a KeyStoreException or CertificateEncodingException is thrown. The
     * certificate comes from the same alias that signWithKey would pick.
     */
    private String getCertificatePem(KeyStore keyStore) {
        String certPEM = null;
        try {
            Log.d("SignUtil", "start getCertificatePEM");
            X509Certificate key_cert = (X509Certificate) keyStore.getCertificate(findSigningAlias(keyStore, true));
            Log.d("SignUtil", "found certificate: " + key_cert.getSubjectDN());
            byte[] encN = key_cert.getEncoded();
            byte[] pemBytes = CertificateUtils.toPem(encN).getBytes();
            certPEM = new String(pemBytes);
            Log.i("SignUtil", certPEM);

        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return certPEM;
    }

    /**
     * With containsPKEntry true, only private-key entries are candidates. An empty alias list
     * makes get(0) throw IndexOutOfBoundsException.
     */
    private static String findSigningAlias(final KeyStore keyStore, boolean containsPKEntry)
            throws KeyStoreException {
        List<String> aliases = listAliases(keyStore, containsPKEntry);
        Log.d("SignUtil", "alias to sort: " + aliases);

        try {
            // Puts a certificate before the one that issued it. For a leaf L issued by a CA C,
            // compare(L, C) finds C's subject equal to L's issuer and returns -1, so L sorts
            // first. Unrelated certificates compare as 0, and any exception also yields 0.
            Comparator<String> c = new Comparator<String>() {
                public int compare(String alias1, String alias2) {
                    try {
                        X509Certificate cert1 = (X509Certificate) keyStore
                                .getCertificate(alias1);
                        X509Certificate cert2 = (X509Certificate) keyStore
                                .getCertificate(alias2);
                        if (cert1.getSubjectX500Principal() != null
                                && cert2.getSubjectX500Principal() != null) {
                            if (cert2.getSubjectX500Principal().getName()
                                    .equals(cert1.getIssuerX500Principal().getName())) {
                                return -1;
                            } else if (cert1.getSubjectX500Principal().getName()
                                    .equals(cert2.getIssuerX500Principal().getName())) {
                                return 1;
                            } else {
                                return 0;
                            }
                        } else {
                            // This branch compares self-issuance instead. A certificate whose
                            // issuer name differs from its subject name goes before one whose
                            // names match, and two such certificates tie.
                            if (cert2.getIssuerX500Principal() != null
                                    && !cert2.getSubjectX500Principal().getName()
                                    .equals(cert2.getIssuerX500Principal().getName())) {
                                if (cert1.getIssuerX500Principal() != null
                                        && !cert1.getSubjectX500Principal().getName()
                                        .equals(cert1.getIssuerX500Principal().getName())) {
                                    return 0;
                                } else {
                                    return 1;
                                }
                            } else {
                                return -1;
                            }
                        }
                    } catch (Exception e) {
                        return 0;
                    }
                }
            };
            // Collections.sort is stable, so aliases comparing as 0 keep the keystore's
            // enumeration order. Exceptions from sorting are printed and the list is still used.
            Collections.sort(aliases, c);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("SignUtil", "alias sorted: " + aliases);
        // Pick first alias
        return aliases.get(0);
    }

    /**
     * Load KeyStore from file using given password
     */
    private KeyStore loadKeyStore(File file, String pin) throws GenericException {
        // try-with-resources closes the stream whether loading succeeds or fails. pin must be
        // non-null because toCharArray is called on it.
        try (FileInputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, pin.toCharArray());

            return keyStore;
        } catch (IOException e) {
            // KeyStore.load reports an incorrect password as IOException, and a missing file
            // throws FileNotFoundException, so both map to ERROR_WITH_CERTIFICATE_PASSWORD.
            throw new ValidationFailedException(ErrorCode.ERROR_WITH_CERTIFICATE_PASSWORD, e);
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
            throw new ValidationFailedException(ErrorCode.ERROR_UNKNOWN, e);
        }
    }

    /**
     * The store's PIN is also used as the private key's password. Every failure while fetching the
     * key or signing is logged and rethrown as UnsupportedOperationException carrying only the
     * message.
     */
    public static byte[] signWithKey(KeyStore keyStore, String pin, byte[] data, String algorithm) {
        try {
            PrivateKey key = (PrivateKey) keyStore
                    .getKey(findSigningAlias(keyStore, true), pin.toCharArray());
            return CertificateUtils.sign(key, data, algorithm);
        } catch (Exception e1) {
            Log.e(P12SignProvider.class.getName(), e1.getLocalizedMessage(), e1);
            throw new UnsupportedOperationException(e1.getMessage());
        }
    }

    /**
     * List all alias in the Keystore object which are Private Key entries
     *
     * @param containsPKEntry Return only aliases holding PrivateKeyEntries
     * @return List of aliases of the object
     * @throws KeyStoreException if the KeyStore is not initialized
     */
    private static List<String> listAliases(KeyStore keyStore, boolean containsPKEntry) throws KeyStoreException {
        List<String> aliases = new ArrayList<String>();
        Enumeration<String> keyStoreAliases;

        keyStoreAliases = keyStore.aliases();
        while (keyStoreAliases.hasMoreElements()) {
            String alias = keyStoreAliases.nextElement();

            // Both callers pass true, so entries holding only a certificate never become signing
            // candidates.
            if (containsPKEntry && !keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                // Drop this key entry
                continue;
            }

            aliases.add(alias);
        }
        return aliases;
    }

    @Override
    public String getCertificateBody(Context context, CertificateInfo cert, String pin) throws GenericException {
        KeyStore keyStore = loadKeyStore(new File(cert.getPath()), pin);
        String certificatePem = getCertificatePem(keyStore);
        // Only the two marker strings are removed; the rest of the PEM text, including any line
        // breaks, is kept.
        String certificateBody = certificatePem.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "");
        // Storing the full PEM on cert is a side effect that callers of getCertificate and
        // SignFacade.prepareSignature also receive.
        cert.setPem(certificatePem);
        return certificateBody;
    }

    @Override
    public List<CertificateInfo> listCertificates(Context context) {
        List<CertificateInfo> certificateInfos = new ArrayList<>();

        // The HashSet merges directories only when their path strings are identical, and its
        // iteration order is unspecified, so results are not grouped in any fixed directory order.
        Set<File> paths = new HashSet<>();
        paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        paths.add(new File("/"));
        paths.add(new File("/mnt/sdcard/external_sd"));
        paths.add(Environment.getDataDirectory());
        paths.add(Environment.getDownloadCacheDirectory());
        paths.add(Environment.getExternalStorageDirectory());
        paths.add(Environment.getRootDirectory());

        for (File path : paths) {
            Log.i(tag, "Search in path: " + path.getAbsolutePath());
            // Only the top level of each directory is listed, not subfolders. listFiles returns
            // null for a missing or unreadable directory, which is then skipped.
            File[] files = path.listFiles();
            if (files != null) {
                for (File f : files) {
                    // The suffix test is case-sensitive: "id.p12" matches but "ID.P12" does not.
                    if (f.getName().endsWith(".p12") || f.getName().endsWith(".pfx")) {
                        Log.i(tag, "P12 find:" + f.getAbsolutePath());
                        String name = f.getName();
                        // The alias is the name before the last dot, so "my.cert.pfx" becomes
                        // "my.cert".
                        String alias = StringUtils.substringBeforeLast(name, ".");
                        CertificateInfo certificate = new CertificateInfo(alias, this);
                        certificate.setType(CertificateType.P12);
                        certificate.setPath(f.getPath());
                        certificateInfos.add(certificate);
                    }
                }
            }
        }
        return certificateInfos;
    }

}
