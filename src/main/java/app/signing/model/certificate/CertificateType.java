/*
 * Certificate kinds stored through CertificateInfo's enum setType overload.
 */
package app.signing.model.certificate;

public enum CertificateType {

	P12, KEYCHAIN, DNIE_AUTH, DNIE_SIGN, CARTAO_AUTH, CARTAO_SIGN

}
