/*
 * Enumerates the certificate modes that other code can choose between.
 */
package com.talvivan.inbox.model.enums;

public enum CertificateMode {
	ALL, CERTIFICATE_OTP_SMS, CERTIFICATE_ONLY, CERTIFICATE_BIOMETRICS
}
