/*
 * Adapts a DnieSession to the SignProvider contract. It offers an authentication entry and a
 * signing certificate entry labelled with the card's personal data, and returns either certificate
 * as Base64 with a PEM copy stored on the CertificateInfo. It signs by hashing with SHA-256 and
 * sending the digest to the card after a PIN check. The CardChannel is used directly only to
 * re-read the ATR, after failures and when the card becomes ready. PinAttemptsException passes
 * through unchanged, while other card failures become SmartcardException or GenericException.
 */
package smartcard.dnie;

import android.content.Context;
import android.util.Log;

import f.h.signing.SignProvider;
import app.signing.model.certificate.CertificateInfo;
import app.signing.model.certificate.CertificateType;
import app.sign.types.SignatureAlgorithm;
import app.smartcard.CardCallback;
import app.smartcard.CardChannel;

import com.talvivan.lib.smartcard.io.CardIOException;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;
import com.talvivan.lib.util.exceptions.PinAttemptsException;
import com.talvivan.lib.util.exceptions.SmartcardException;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class DnieCardHandler extends SignProvider implements ApduCommands, CardCallback {

    private DnieSession session;
    private CardChannel listener;
    private CardData cardData;

    /**
     * The session check is always true inside a constructor, so a new DnieSession is created every
     * time. listener is set before getCardData runs, so it stays set if that read throws. cardData
     * is then null, and listCertificates returns an empty list.
     */
    public DnieCardHandler(CardChannel listener, Context context, boolean cacheEnabled) {
        try {
            if (this.session == null) {
                session = new DnieSession(listener, context, cacheEnabled);
            }
            this.listener = listener;
            this.cardData = session.getCardData();
        } catch (Exception e) {
            cardData = null;
            Log.w("CCHandler", "ERROR initializing Dnie implementation", e);
        }
    }

    /**
     * Verifies the PIN for the chosen key only when needPin is set, then returns that certificate
     * as Base64. CardIOException maps to ERROR_SMARTCARD_CONNECT, and every other exception except
     * PinAttemptsException maps to ERROR_SMARTCARD_READER_CONNECT.
     */
    private String fetchCertificate(boolean auth, String pin, boolean needPin) throws GenericException {
        try {
            if (needPin) {
                if (auth) {
                    session.verifyPin(pin, DnieSession.PinType.AUTENTICACAO);
                } else {
                    session.verifyPin(pin, DnieSession.PinType.ASSINATURA);
                }
            }
            if (auth) {
                return session.getAuthCertificate();
            } else {
                return session.getSignCertificate();
            }
        } catch (PinAttemptsException e) {
            // For card errors other than a wrong PIN, verifyPin sets this count to -1 or 0.
            String intentos = e.getAttempts() + "";
            Log.i("CCHandler", "Invalid pin for smartcard, remaining attemps: " + intentos);
            throw e;
        } catch (CardIOException e) {
            Log.e("CCHandler", e.getLocalizedMessage(), e);
            throw new SmartcardException(ErrorCode.ERROR_SMARTCARD_CONNECT, e);
        } catch (Exception e) {
            Log.e("CCHandler", e.getLocalizedMessage(), e);
            throw new SmartcardException(ErrorCode.ERROR_SMARTCARD_READER_CONNECT, e);
        }
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public String getType() {
        return "smartcard";
    }

    @Override
    public List<CertificateInfo> listCertificates(Context context) {
        // Both entries share one label of name, address and alias, differing only in prefix and
        // CertificateType, and both refer back to this provider.
        List<CertificateInfo> lista = new ArrayList<>();
        try {
            if (cardData != null) {
                // AUTENTICACION
                String name = "(Cartao,Autenticação) " + cardData.getName() + " " + cardData.getAddress() + " - " + cardData.getAlias();
                CertificateInfo certInfo = new CertificateInfo(name, this);
                certInfo.setType(CertificateType.CARTAO_AUTH);
                lista.add(certInfo);
                // FIRMA
                name = "(Cartao,Assinatura) " + cardData.getName() + " " + cardData.getAddress() + " - " + cardData.getAlias();
                certInfo = new CertificateInfo(name, this);
                certInfo.setType(CertificateType.CARTAO_SIGN);
                lista.add(certInfo);
            }
        } catch (Exception e) {
            // An exception leaves the list with whatever entries were added before it.
            Log.w("CCHandler", "Unable to retrieve certificates from DNIE", e);
        }
        return lista;
    }

    @Override
    public byte[] signData(Context context, CertificateInfo certificateInfo, String password,
                           byte[] data, String algorithm) throws GenericException {
        // Any failure in hashing, the PIN check or key selection, including null data or a null
        // password, re-reads the ATR. A failed re-read is only logged, and the error is rethrown
        // as GenericException carrying the original message only.
        byte[] hashSHA256;
        try {
            // The digest is always SHA-256; the algorithm argument only chooses the value passed
            // on to session.signData.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data, 0, data.length);
            hashSHA256 = md.digest();
            session.verifyPin(password, DnieSession.PinType.ASSINATURA);
            session.selectKey(DnieSession.PinType.ASSINATURA);
        } catch (PinAttemptsException e) {
            throw e;
        } catch (Exception e) {
            try {
                listener.readAtr();
            } catch (CardIOException e1) {
                Log.e("CCHandler", e1.getLocalizedMessage(), e1);
            }
            throw new GenericException(e.getMessage());
        }
        // Realizamos la operación de firma:
        SignatureAlgorithm sgnAlgorithm;
        try {
            sgnAlgorithm = SignatureAlgorithm.valueOf(algorithm);
        } catch (Exception e) {
            // Unknown or missing algorithm name falls back to SHA1withRSA
            sgnAlgorithm = SignatureAlgorithm.SHA1withRSA;
        }
        try {
            // A failure in the card exchange re-reads the ATR the same way before rethrowing.
            return session.signData(hashSHA256, certificateInfo, sgnAlgorithm);
        } catch (Exception e) {
            try {
                listener.readAtr();
            } catch (CardIOException e1) {
                Log.e("CCHandler", e1.getLocalizedMessage(), e1);
            }
            throw new GenericException(e.getMessage());
        }
    }

    @Override
    public String getCertificate(Context context, CertificateInfo certInfo, String pin) throws GenericException {
        // CARTAO_AUTH reads the authentication certificate and any other type reads the signing
        // certificate, after verifying the matching PIN. The PEM copy goes onto certInfo, and the
        // bare Base64 body is returned.
        String b64Body = fetchCertificate(certInfo.getType() == CertificateType.CARTAO_AUTH, pin, true);
        certInfo.setPem("-----BEGIN CERTIFICATE-----\n" +
                b64Body +
                "\n-----END CERTIFICATE-----");
        return b64Body;
    }

    @Override
    public String getCertificateBody(Context context, CertificateInfo certInfo, String pin) throws GenericException, PinAttemptsException {
        // Same as getCertificate except that no PIN is verified, so the pin argument never reaches
        // the card.
        String b64Body = fetchCertificate(certInfo.getType() == CertificateType.CARTAO_AUTH, null, false);
        certInfo.setPem("-----BEGIN CERTIFICATE-----\n" +
                b64Body +
                "\n-----END CERTIFICATE-----");
        return b64Body;
    }

    @Override
    public void onCardReady() {
        try {
            // A failed ATR read is only logged.
            listener.readAtr();
        } catch (CardIOException e1) {
            Log.e(DnieCardHandler.class.getCanonicalName(), e1.getLocalizedMessage(), e1);
        }
    }
}
