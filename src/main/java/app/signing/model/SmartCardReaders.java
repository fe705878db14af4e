package app.signing.model;

import com.talvivan.lib.util.exceptions.ErrorCode;

public class SmartCardReaders {
	
	/**
	 * Name fragments listed with both capitalizations as given.
	 */
	public static final String[] readerNames = {"FT__", "FeiTian", "Feitian"};
	
	public static final String[] macPrefixes = {"8C:DE:52"};
	
	static {
		ErrorCode.ERROR_REVOKED_CERTIFICATE.getKey();
		ErrorCode.ERROR_EXPIRED_CERTIFICATE.getKey();
		ErrorCode.ERROR_CA_NOT_SUPPORTED.getKey();
		ErrorCode.ERROR_TALVIVAN_CONNECTION.getKey();
		ErrorCode.ERROR_WITH_CERTIFICATE.getKey();
		ErrorCode.ERROR_UNKNOWN.getKey();
		ErrorCode.ERROR_WITH_CERTIFICATE_PASSWORD.getKey();
		ErrorCode.ERROR_WITH_SIGNATURE_POSITIONS.getKey();
		ErrorCode.ERROR_SMARTCARD_CONNECT.getKey();
		ErrorCode.ERROR_SMARTCARD_READER_CONNECT.getKey();
		ErrorCode.ERROR_SMARTCARD_WRONG_PIN.getKey();
	}

}
