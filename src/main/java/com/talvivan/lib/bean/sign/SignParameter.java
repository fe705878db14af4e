package com.talvivan.lib.bean.sign;

/** The policy parameters a digitalized or biometric signature needs, under the keys the platform reads. */
public enum SignParameter {
    DIGITALIZED_SIGN_ALIAS, DIGITALIZED_SIGN_PASS, DIGITALIZED_SIGN_HELP_TEXT,
    DIGITALIZED_SIGN_BIOMETRIC_ALIAS, DIGITALIZED_SIGN_BIOMETRIC_PASS, DIGITALIZED_SIGN_BIOMETRIC_CRYPTO_PEM;

    public String getKey() {
        return name();
    }
}
