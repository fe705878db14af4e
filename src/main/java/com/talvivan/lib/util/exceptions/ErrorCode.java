/*
 * Enumerates the application's error conditions, each pairing a numeric code, a lookup key and an
 * English description. GenericException and its subclasses take a constant and copy its code and
 * key into their code and message, and fromCode maps a numeric string back to its constant. Codes
 * are distinct across constants but keys repeat, so a key alone cannot identify a constant.
 */
package com.talvivan.lib.util.exceptions;

public enum ErrorCode {

    ERROR_REVOKED_CERTIFICATE(107, "revocado", "Revoked certificate"),
    ERROR_EXPIRED_CERTIFICATE(104, "caducado", "Expired certificate"),
    ERROR_EXPIRED_INVALID_CERTIFICATE(105, "caducado", "Expired or invalid certificate"),
    ERROR_CA_NOT_SUPPORTED(101, "CA_notSupported", "CA not recognized by the system"),
    ERROR_CA_NOT_CONFIGURED(112, "CA_notSupported", "CA not configured in the system"),
    ERROR_CA_NOT_SUPPORTED_FNMT(111, "CA_notSupported", "FNMT: CA not recognized by the system"),
    ERROR_TALVIVAN_CONNECTION(0, "errorTalvivanConnection", "Network issue"),
    ERROR_WITH_CERTIFICATE(108, "unespecificCertificateError", "Unknown certificate status"),
    ERROR_UNKNOWN(1000, "unknown_error", "Unknown error"),
    ERROR_WITH_CERTIFICATE_PASSWORD(1001, "errorWithCertificatePassword", "The password of the certificate is not correct"),
    ERROR_WITH_SIGNATURE_POSITIONS(1002, "signaturePositionsError", "The signature drawing is added in a wrong position on the pdf"),
    ERROR_SMARTCARD_CONNECT(1010, "errorConnectSmartcard", "An error occurred while communicating with the smartcard (card related issue)."),
    ERROR_SMARTCARD_READER_CONNECT(1011, "errorSmartcardReaderConnect", "An error occurred while communicating with the smartcard reader (reader related issue)."),
    ERROR_SMARTCARD_WRONG_PIN(1012, "errorSmartcardWrongPin", "The password used is not correct. The smartcard could be blocked with wrong attempts"),
    ERROR_KEYCHAIN_CANCELED(1013, "keychain_cancel", "The user closed the keychain popup without selecting any certificate"),
    ERROR_WRONG_PARAMETERS(1014, "wrong_parameters", "One or more parameters are incorrect."),
    ERROR_REQUEST_TIMEOUT(408, "server_timeout", "The server timed out waiting for the request.");

    public final int code;
    private final String key;
    private final String description;

    ErrorCode(int code, String key, String description) {
        this.code = code;
        this.key = key;
        this.description = description;
    }

    /**
     * Parses the string on each loop pass and returns the constant with an equal code, or null if
     * none matches: "408" gives ERROR_REQUEST_TIMEOUT and "999" gives null; a non-numeric string
     * throws NumberFormatException.
     */
    public static ErrorCode fromCode(String code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.getCode() == Integer.parseInt(code)) {
                return errorCode;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString(){
        // Produces text such as "107: revocado. Revoked certificate" for
        // ERROR_REVOKED_CERTIFICATE.
        return code+": "+key+". "+description;
    }
}
