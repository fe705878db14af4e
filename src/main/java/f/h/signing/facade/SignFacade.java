/*
 * Static entry point that forwards signing work to the SignatureClient and SignatureManager
 * singletons and to the certificate providers. A certificate is chosen first (keychain picker, P12
 * scan or card list), can be filled in with prepareSignature, and is then passed with a PIN to a
 * sign method. After a successful sign or prepare call, a card-backed signer is notified through
 * disposeCard. Sign methods also clear the request's sensitive fields, and shutdown clears the
 * SignatureManager instance.
 */
package f.h.signing.facade;

import android.app.Activity;
import android.content.Context;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Looper;
import android.security.KeyChainAliasCallback;
import android.widget.FrameLayout;

import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;

import app.signature.SignatureManager;
import app.signature.model.Coordinate;
import app.signature.model.SignatureParams;
import f.h.signing.SignProvider;
import app.certificate.CertificateUtils;
import app.sdk.signing.core.client.SignatureClient;
import app.keychain.KeyChainProvider;
import app.keychain.util.KeyChainUtils;
import app.signing.model.SignatureRequest;
import app.signing.model.certificate.CertificateInfo;
import app.signing.model.certificate.CertificateType;
import app.smartcard.CardCallback;
import app.smartcard.CardManager;
import app.store.listener.EventListener;

import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Clase principal que hará llamada a las principales transacciones para la firma.
 */
public class SignFacade {

    /**
     * Destruimos la referencia de card cuando ya no sea necesario.
     */
    private static void disposeCard(CertificateInfo certificateInfo) {
        // Signers that do not implement CardCallback are left untouched.
        if (certificateInfo.getSigner() instanceof CardCallback) {
            CardCallback cardCallback = (CardCallback)certificateInfo.getSigner();
            cardCallback.onCardReady();
        }
    }

    /**
     * The card is notified and the request cleared only after authenticate returns. When it
     * throws, the exception propagates unchanged and neither step runs.
     */
    public static String signWithCertificate(Context context, SignatureRequest signatureRequest, CertificateInfo certificateInfo, String requestPin) throws GenericException {
        try {
            String signature = SignatureClient.getInstance().authenticate(context, signatureRequest, certificateInfo, requestPin);
            disposeCard(certificateInfo);
            signatureRequest.clearSensitiveFields();
            return signature;
        } catch (GenericException ex) {
            throw ex;
        }
    }

    /**
     * No CertificateInfo is involved here, so there is no card to notify. Only the request's
     * sensitive fields are cleared after a successful signature.
     */
    public static String signWithRequest(Context context, SignatureRequest signatureRequest, SignatureParams signatureParams) throws GenericException {
        try {
            String signature = SignatureClient.getInstance().performSignature(context, signatureRequest, signatureParams);
            signatureRequest.clearSensitiveFields();
            return signature;
        } catch (GenericException ex) {
            throw ex;
        }
    }

    /**
     * Vaciamos los campos sensibles que podremos encontrar en la instancia de la firma
     */
    public static void shutdown() {
        // getSdk fetches the SignatureManager singleton on each call. The null check skips
        // clearing when no instance is returned.
        if (getSdk() != null) {
            getSdk().clear();
        }
    }

    /**
     * Rellenamos la información para la firma.
     */
    public static SignatureParams prepareRequest(Context context, SignatureParams signatureParams) {
        // A null argument is replaced by a new SignatureParams, so callers must use the returned
        // object rather than their own reference.
        if (signatureParams == null) {
            signatureParams = new SignatureParams();
        }
        SignatureClient.getInstance().fillBiometricData(context, signatureParams, SignatureManager.getInstance(), null);
        return signatureParams;
    }

    /**
     * Pasamos la etiqueta nfc al gestor de tarjetas
     */
    public static void writeNfcCard(Context context, Tag tag, String can) {
        CardManager.setTag(context, tag, can);
    }

    /**
     * Proporciona la instancia del sdk.
     */
    public static SignatureManager getSdk() {
        return SignatureManager.getInstance();
    }

    /**
     * Muestra el sdk en el layout tras un retardo (50 ms por defecto).
     */
    public static void showDelayed(final FrameLayout frameLayout, final Activity activity, final Coordinate coordinate, Integer... integers) {
        // Only the first optional value is read. showDelayed(f, a, c) waits 50 ms, showDelayed(f,
        // a, c, 200) waits 200 ms, and any further values are ignored.
        int delay = integers.length > 0 ? integers[0] : 50;

        // Posting to the main looper makes start run on the UI thread even when this method is
        // called from another thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SignatureManager.getInstance().start(frameLayout, activity, coordinate);
            }
        }, delay);
    }

    /**
     * Llamando a este metodo abriremos al seleccionador de certificados del keychain
     */
    public static void chooseKeychainCertificate(Activity activity, final EventListener eventListener) {
        final KeyChainProvider keyChainProvider = new KeyChainProvider();
        // When the keychain is unavailable, the listener gets error code -1 right away and no
        // picker is shown.
        if (keyChainProvider.isKeyChainAvailable()) {
            KeyChainUtils.showAliasChooser(activity, new KeyChainAliasCallback() {
                @Override
                public void alias(String s) {
                    // A null alias means the picker was dismissed and is reported as
                    // ERROR_KEYCHAIN_CANCELED. Otherwise the alias serves as both the entry's name
                    // and its path.
                    if (s != null) {
                        CertificateInfo keyChainCertificate = new CertificateInfo(s, keyChainProvider);
                        keyChainCertificate.setType(CertificateType.KEYCHAIN);
                        keyChainCertificate.setPath(s);
                        eventListener.onEvent(keyChainCertificate);
                    } else {
                        eventListener.onError(ErrorCode.ERROR_KEYCHAIN_CANCELED.getCode(), ErrorCode.ERROR_KEYCHAIN_CANCELED.getKey());
                    }
                }
            });
        } else {
            eventListener.onError(-1, "Keychain not supported.");
        }
    }

    public static List<CertificateInfo> listP12Certificates(Context context) {
        return SignProvider.listP12Certificates(context);
    }

    public static List<CertificateInfo> listProviderCertificates(Context context) {
        return SignProvider.listProviderCertificates(context);
    }

    /**
     * Asks the certificate's own signer for the body using the PIN, parses it into the same
     * CertificateInfo, then notifies a card signer. The returned object is the argument itself,
     * now filled in.
     */
    public static CertificateInfo prepareSignature(Context context, CertificateInfo cert, String requestedPin) throws GenericException {
        CertificateUtils.parseCertificateInto(cert, cert.getSigner().getCertificateBody(context, cert, requestedPin));
        disposeCard(cert);
        return cert;
    }

    public static void setTrustManager(X509TrustManager x509TrustManager) {
        SignatureClient.getInstance().setTrustManager(x509TrustManager);
    }

    /**
     * Follows the same sequence as signWithCertificate but goes through SignatureClient.sign. Card
     * notification and clearing happen only when signing returns normally.
     */
    public static String signWithPin(Context context, SignatureRequest signatureRequest, CertificateInfo certificateInfo, String requestedPin) throws GenericException {
        try {
            String signature = SignatureClient.getInstance().sign(context, signatureRequest, certificateInfo, requestedPin);
            disposeCard(certificateInfo);
            signatureRequest.clearSensitiveFields();
            return signature;
        } catch (GenericException ex) {
            throw ex;
        }
    }
}
