/*
 * Pulls the subject, issuer and a four-byte serial number out of a decoded ASN.1 structure by
 * fixed positions. parse must run before the getters, which return null until it does.
 */
package dnie.handler;

import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.ASN1TaggedObject;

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

    /**
     * Every step casts an element found at a fixed index, so input of another shape fails with a
     * ClassCastException or an index error rather than a partial result.
     */
    public void parse(ASN1Primitive readData) {
        ASN1Sequence tbsCertificate = (ASN1Sequence) ((ASN1TaggedObject) ((ASN1Sequence) readData)
                .getObjectAt(2)).getObject();

        ASN1Sequence secuencia = (ASN1Sequence) tbsCertificate
                .getObjectAt(1);

        // Subject and issuer come from the second element of the first entry in the sets at
        // indexes 1 and 4 of this sequence, rendered with toString.
        subject = ((ASN1Sequence) ((ASN1Set) secuencia
                .getObjectAt(1)).getObjectAt(0)).getObjectAt(1)
                .toString();
        issuer = ((ASN1Sequence) ((ASN1Set) secuencia
                .getObjectAt(4)).getObjectAt(0)).getObjectAt(1)
                .toString();

        ASN1OctetString serial = (ASN1OctetString) ((ASN1Sequence) tbsCertificate.getObjectAt(0))
                .getObjectAt(0);
        // The two 2-byte halves of the first four octets are swapped, so octets 0A 0B 0C 0D give
        // 0C 0D 0A 0B; fewer than four octets throws.
        serialNumber = new byte[4];
        serialNumber[0] = serial.getOctets()[2];
        serialNumber[1] = serial.getOctets()[3];
        serialNumber[2] = serial.getOctets()[0];
        serialNumber[3] = serial.getOctets()[1];
    }

    public String getIssuer() {
        return issuer;
    }

    public byte[] getSerialNumber() {
        return serialNumber;
    }
}
