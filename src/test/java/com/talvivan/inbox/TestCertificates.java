package com.talvivan.inbox;

import android.os.Environment;

import com.talvivan.standin.Certificates;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/** A holder's PKCS#12 file in the device's Downloads folder, where the app looks for them. */
public final class TestCertificates {

    public static final String PIN = "1234";

    private TestCertificates() {
    }

    public static File p12(String name, String holder) throws Exception {
        KeyPair keys = Certificates.newKeyPair();
        X509Certificate certificate = Certificates.selfSigned(keys, holder);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("holder", keys.getPrivate(), PIN.toCharArray(), new Certificate[]{certificate});
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        File file = new File(folder, name + ".p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, PIN.toCharArray());
        }
        return file;
    }

    /** Ana's certificate: her national id in SERIALNUMBER, as the app and the platform read it. */
    public static File ana() throws Exception {
        return p12("ana", "CN=GARCIA LOPEZ ANA - 12345678Z, SERIALNUMBER=IDCES-12345678Z, GIVENNAME=Ana, SURNAME=Garcia Lopez, C=ES, O=Test CA");
    }
}
