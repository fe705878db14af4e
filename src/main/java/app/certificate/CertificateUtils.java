/*
 * Turns DER certificate bytes into PEM text, makes signatures with a private key, and reads a
 * Base64 certificate body into a CertificateInfo. parseCertificateInto goes through parse and the
 * private attribute helper. Any parse failure, whether a bad certificate or bad Base64, reaches
 * the caller as a GenericException with ERROR_WITH_CERTIFICATE.
 */
package app.certificate;

import android.util.Base64;

import app.signing.model.certificate.CertificateInfo;

import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;

/**
 * PEM text, signatures and the fields the app reads from an X.509 certificate.
 */
public final class CertificateUtils {

    /**
     * Used by sign only when the caller passes a null algorithm name.
     */
    private static final String DEFAULT_ALGORITHM = "SHA1withRSA";

    private CertificateUtils() {
    }

    public static String toPem(byte[] der) {
        // Base64.DEFAULT breaks lines every 76 characters and ends its output with a newline, so
        // the END marker starts on its own line.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(der, Base64.DEFAULT)
                + "-----END CERTIFICATE-----\n";
    }

    /** PKCS#1 signature of the data; SHA1withRSA when no algorithm is given. */
    public static byte[] sign(PrivateKey key, byte[] data, String algorithm) throws GeneralSecurityException {
        // A fresh Signature per call means no state is shared between calls; an unknown algorithm
        // name throws NoSuchAlgorithmException.
        Signature signature = Signature.getInstance(algorithm == null ? DEFAULT_ALGORITHM : algorithm);
        // Must come before update, which throws on an uninitialized Signature.
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    public static X509Certificate parse(String base64Body) throws GeneralSecurityException {
        // Surrounding whitespace is trimmed first; malformed Base64 throws
        // IllegalArgumentException, which parseCertificateInto also catches.
        byte[] der = Base64.decode(base64Body.trim(), Base64.DEFAULT);
        // Bytes that are not a certificate raise CertificateException, a GeneralSecurityException.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * Fills subject and issuer (their common names), the serial number (hex), the owner (e-mail
     * address) and the thumbprint: the holder's national id, from the subject's SERIALNUMBER
     * attribute without a prefix such as "IDCES-".
     */
    public static void parseCertificateInto(CertificateInfo info, String base64Body) throws GenericException {
        try {
            X509Certificate certificate = parse(base64Body);
            // The encoded principals are re-read as X500Name so that attributes can be looked up
            // by OID.
            X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
            X500Name issuer = X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded());
            info.setSubject(attribute(subject, BCStyle.CN));
            info.setIssuer(attribute(issuer, BCStyle.CN));
            // The serial is uppercase hex without leading zeros, e.g. 255 gives "FF".
            info.setSerialNumber(certificate.getSerialNumber().toString(16).toUpperCase());
            info.setOwner(attribute(subject, BCStyle.EmailAddress));
            String id = attribute(subject, BCStyle.SERIALNUMBER);
            // Keeps the text after the last dash, e.g. "IDCES-12345678Z" gives "12345678Z"; with
            // no dash, lastIndexOf gives -1, so the whole value is kept.
            info.setThumbprint(id == null ? null : id.substring(id.lastIndexOf('-') + 1));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new GenericException(ErrorCode.ERROR_WITH_CERTIFICATE, e);
        }
    }

    /**
     * Returns null when the attribute is absent; with several matching RDNs, only the first value
     * of the first one is used.
     */
    private static String attribute(X500Name name, ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        // valueToString gives the string form used in X.500 names, so special characters such as
        // commas may come back escaped.
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }
}
