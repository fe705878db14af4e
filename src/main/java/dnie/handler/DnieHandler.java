/*
 * Presents a DNIe smartcard as a signing provider. A constructor picks a manager by whether a PIN
 * value is present and by session type, then loads the card's certificate info once.
 * listCertificates offers two entries built from that info, and the entry's type later decides
 * whether the authentication or the signing certificate is read. signData hashes locally and sends
 * only the digest to the manager. On failure, certificate reads and signing call onCardReady to
 * reset the session before the error reaches the caller.
 */
package dnie.handler;

import android.content.Context;
import android.util.Log;

import app.nfc.pace.NfcPaceSession;
import app.sign.types.SignatureAlgorithm;
import app.signing.model.certificate.CertificateInfo;
import app.signing.model.certificate.CertificateType;
import app.smartcard.CardCallback;
import app.smartcard.CardChannel;
import com.talvivan.lib.smartcard.io.CardIOException;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;
import com.talvivan.lib.util.exceptions.SmartcardException;
import f.h.signing.SignProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler for DNI type smartcards
 */
public class DnieHandler extends SignProvider implements DnieConstants, CardCallback {

    protected SmartcardData certInfo;
    protected BaseDnieManager dnieManager;
    protected CardChannel card;

    public DnieHandler(CardChannel session, Context context, String pin, boolean cacheResults) {
        initialize(session, context, pin, cacheResults);
    }

    /**
     * usePACE true passes an empty PIN, which still takes the PACE branch in initialize; false
     * passes null, which selects the plain BaseDnieManager.
     */
    public DnieHandler(CardChannel session, Context context, boolean usePACE, boolean cacheResults) {
        initialize(session, context, usePACE ? "" : null, cacheResults);
    }

    private DnieHandler initialize(CardChannel session, Context context, String pin, boolean cacheResults) {
        // Any non-null PIN, including one given to the PIN constructor, selects the PACE managers;
        // the PIN itself is forwarded only to NfcDnieManager.
        boolean usePace = pin != null;
        try {
            if (dnieManager == null) {
                if (usePace) {
                    // DNIe manager for pace
                    if (session instanceof NfcPaceSession) {
                        dnieManager = new NfcDnieManager((NfcPaceSession) session, context, pin, cacheResults);
                    } else {
                        dnieManager = new DnieManager(session, context, cacheResults);
                    }
                } else { // NO PACE managers
                    dnieManager = new BaseDnieManager(session, context, cacheResults);
                }
            }
            this.card = session;
            // If building the manager or loading this info fails, certInfo stays null and
            // listCertificates returns an empty list instead of throwing.
            certInfo = dnieManager.loadCertificateInfo();
        } catch (Exception e) {
            certInfo = null;
            Log.w("DnieHandler", "ERROR initializing Dnie implementation", e);
        }
        return this;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public String getType() {
        return "smartcard";
    }

    /**
     * Resets the manager session, and for NFC also the channel, then re-reads the ATR. A
     * CardIOException is only logged, so the error paths that call this still throw their own
     * exception.
     */
    @Override
    public void onCardReady() {
        try {
            dnieManager.resetSession();
            if (dnieManager instanceof NfcDnieManager) {
                ((NfcDnieManager)dnieManager).resetChannel();
            }
            card.readAtr();
        } catch (CardIOException exception) {
            Log.e("DnieHandler", exception.getLocalizedMessage(), exception);
        }
    }

    @Override
    public List<CertificateInfo> listCertificates(Context context) {
        ArrayList<CertificateInfo> certificates = new ArrayList<CertificateInfo>();
        try {
            if (certInfo != null) {
                // The first entry uses the holder name and becomes the authentication certificate;
                // the second uses the alias and becomes the signing certificate.
                CertificateInfo issuedCert = new CertificateInfo(certInfo.getName() + " (DNIe)", this);
                issuedCert.setType(CertificateType.DNIE_AUTH);
                CertificateInfo aliasCert = new CertificateInfo(certInfo.getAlias() + " (DNIe)", this);
                aliasCert.setType(CertificateType.DNIE_SIGN);
                certificates.add(issuedCert);
                certificates.add(aliasCert);
            }
        } catch (Exception e) {
            Log.w("DnieHandler", "Unable to retrieve certificates from DNIE", e);
        }
        return certificates;
    }

    @Override
    public byte[] signData(Context context, CertificateInfo certificateInfo, String pin, byte[] dataToSign, String algorithmName) throws GenericException {
        try {
            byte[] dataSignDigest;
            SignatureAlgorithm algorithm;
            try {
                // An unknown name makes valueOf throw, which falls back to SHA1withRSA. A known
                // name other than the three SHA-2 variants keeps its algorithm value but is hashed
                // with SHA-1. For example, "SHA384withRSA" yields a 48-byte digest.
                algorithm = SignatureAlgorithm.valueOf(algorithmName);
                if (algorithm == SignatureAlgorithm.SHA256withRSA) {
                    dataSignDigest = org.apache.commons.codec.digest.DigestUtils.sha256(dataToSign);
                } else if (algorithm == SignatureAlgorithm.SHA384withRSA) {
                    dataSignDigest = org.apache.commons.codec.digest.DigestUtils.sha384(dataToSign);
                } else if (algorithm == SignatureAlgorithm.SHA512withRSA) {
                    dataSignDigest = org.apache.commons.codec.digest.DigestUtils.sha512(dataToSign);
                } else { // defaults
                    dataSignDigest = org.apache.commons.codec.digest.DigestUtils.sha1(dataToSign);
                }
            } catch (Exception exception) { // defaults
                algorithm = SignatureAlgorithm.SHA1withRSA;
                dataSignDigest = org.apache.commons.codec.digest.DigestUtils.sha1(dataToSign);
            }

            return dnieManager.signData(dataSignDigest, certificateInfo, algorithm);
        } catch (Exception e) {
            // Any failure in hashing or signing resets the card, and only the original message is
            // carried into the GenericException.
            onCardReady();
            throw new GenericException(e.getMessage());
        }
    }

    @Override
    public String getCertificate(Context context, CertificateInfo certificateInfo, String pin) throws GenericException {
        // Only DNIE_AUTH reads the authentication certificate; every other type reads the signing
        // certificate.
        boolean isAuth = certificateInfo.getType() == CertificateType.DNIE_AUTH;
        String certificateString = readCertificate(isAuth, pin, true);

        // The PEM armour is stored on certificateInfo, while the caller gets the bare certificate
        // text.
        certificateInfo.setPem("-----BEGIN CERTIFICATE-----\n" +
                certificateString + "\n-----END CERTIFICATE-----");
        return certificateString;
    }

    protected String readCertificate(boolean isAuth, String pin, boolean verifyPin) throws GenericException {
        try {
            // The session is reset before each read, so a new PIN check is made against a fresh
            // session.
            dnieManager.resetSession();
            // With verifyPin false the PIN check is skipped and the certificate is read directly;
            // a failed check throws instead of returning.
            if (!verifyPin || dnieManager.verifyPin(pin, certInfo, isAuth)) {
                Log.i("DnieHandler", "DNIe Pin Verified");
                String result;
                if (isAuth) {
                    result = dnieManager.getAuthCertificate();
                } else {
                    result = dnieManager.getSignature();
                }
                // For NFC managers, the card is reset after a successful
                // authentication-certificate read.
                if (dnieManager instanceof NfcDnieManager && isAuth) {
                    onCardReady();
                }
                return result;
            } else {
                throw new SmartcardException(ErrorCode.ERROR_SMARTCARD_READER_CONNECT);
            }
        } catch (GenericException genericException) {
            onCardReady();
            throw genericException;
        } catch (CardIOException cardException) {
            onCardReady();
            throw new SmartcardException(ErrorCode.ERROR_SMARTCARD_CONNECT, cardException);
        }
    }

    @Override
    public String getCertificateBody(Context context, CertificateInfo certificateInfo, String pin) throws GenericException {
        boolean isAuth = certificateInfo.getType() == CertificateType.DNIE_AUTH;
        // Special method to return certificate body without requiring pin
        String certificateString = readCertificate(isAuth, null, false);

        certificateInfo.setPem("-----BEGIN CERTIFICATE-----\n" +
                certificateString + "\n-----END CERTIFICATE-----");
        return certificateString;
    }
}
