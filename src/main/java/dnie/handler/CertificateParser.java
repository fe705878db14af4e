package dnie.handler;

import org.spongycastle.asn1.c1;
import org.spongycastle.asn1.e1;
import org.spongycastle.asn1.h1;
import org.spongycastle.asn1.k_2;
import org.spongycastle.asn1.n_2;
import org.spongycastle.asn1.w0;
import org.spongycastle.asn1.y0;

/**
 * Bouncy castle based DNIE certificate parser
 */

public class CertificateParser {

    private String issuer;
    private byte[] serialNumber;
    private String subject;

    public String getSubject() {
        return subject;
    }

    public void parse(w0 readData) {
        n_2 tbsCertificate = (c1) ((h1) ((c1) readData)
                .n(2)).j();

        n_2 secuencia = (c1) tbsCertificate
                .n(1);

        subject = ((c1) ((e1) secuencia
                .n(1)).n(0)).n(1)
                .toString();
        issuer = ((c1) ((e1) secuencia
                .n(4)).n(0)).n(1)
                .toString();

        k_2 serial = (y0) ((c1) tbsCertificate.n(0))
                .n(0);
        serialNumber = new byte[4];
        serialNumber[0] = serial.l()[2];
        serialNumber[1] = serial.l()[3];
        serialNumber[2] = serial.l()[0];
        serialNumber[3] = serial.l()[1];
    }

    public String getIssuer() {
        return issuer;
    }

    public byte[] getSerialNumber() {
        return serialNumber;
    }
}
