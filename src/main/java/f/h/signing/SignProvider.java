/*
 * Defines what each signing source must provide: listing certificates, reporting support and type,
 * signing bytes and returning a certificate. Two static helpers gather certificates, one from the
 * file-based provider and one from a card reader. Callers pick an entry from the returned
 * CertificateInfo lists and later pass it back with a password or PIN.
 */
package f.h.signing;

import android.content.Context;

import com.talvivan.lib.util.exceptions.GenericException;

import app.signing.model.certificate.CertificateInfo;
import f.h.signing.pkcs12.P12SignProvider;
import app.smartcard.CardManager;

import java.util.ArrayList;
import java.util.List;

public abstract class SignProvider {

    /**
     * Builds a new P12SignProvider on each call, whose isAvailable returns true, so the file scan
     * always runs. An empty list means no matching file was found.
     */
    public static List<CertificateInfo> listP12Certificates(Context context) {
        List<CertificateInfo> certs = new ArrayList<>();
        P12SignProvider p12SignProvider = new P12SignProvider();
        if (p12SignProvider.isAvailable()) {
            certs.addAll(p12SignProvider.listCertificates(context));
        }
        return certs;
    }

    /**
     * Returns an empty list when no reader is counted or CardManager yields no card. Otherwise the
     * card object acts as the provider for its own certificates.
     */
    public static List<CertificateInfo> listProviderCertificates(Context context) {
        List<CertificateInfo> certs = new ArrayList<>();
        if (CardManager.countReaders() > 0) {
            SignProvider card = CardManager.getCard(context);
            if (card != null) {
                certs.addAll(card.listCertificates(context));
            }
        }
        return certs;
    }

    public abstract List<CertificateInfo> listCertificates(final Context context);

    public abstract boolean isSupported();

    public abstract String getType();

    public abstract byte[] signData(Context context, CertificateInfo cert, String askForPassword, byte[] data, String algorithm) throws GenericException;

    public abstract String getCertificate(Context context, CertificateInfo cert, String askForPassword) throws GenericException;

    public abstract String getCertificateBody(Context context, CertificateInfo cert, String askForPassword) throws GenericException;

}
