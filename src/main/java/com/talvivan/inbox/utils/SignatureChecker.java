package com.talvivan.inbox.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Tamper and debug checks of the running app.
 */
public final class SignatureChecker {

    private static final SignatureChecker INSTANCE = new SignatureChecker();

    private SignatureChecker() {
    }

    public static SignatureChecker getInstance() {
        return INSTANCE;
    }

    /** True when the installed package carries signing certificates, all of them alike. */
    public boolean isSignatureValid(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return false;
            }
            for (Signature signature : signatures) {
                if (!signature.equals(signatures[0])) {
                    return false;
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
