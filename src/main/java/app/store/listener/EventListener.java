/*
 * Callback interface that receives a certificate event or an error code and message.
 */
package app.store.listener;

import app.signing.model.certificate.CertificateInfo;

public interface EventListener {

    void onEvent(CertificateInfo cert);

    void onError(int code, String message);

}
