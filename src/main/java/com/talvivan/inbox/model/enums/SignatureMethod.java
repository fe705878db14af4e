package com.talvivan.inbox.model.enums;

/**
 * Clase que representa un método de firma
 */
public enum SignatureMethod {
	/**
	 * Constant names double as Gson wire values, so renaming one alters the JSON.
	 */
	PLATFORM, FORTRESS, PLATFORM_DIGITALIZED, COSIGN, SMS_OTP, MAIL_OTP
}
