package custom.org.apache.harmony.security.asn1;

import java.io.IOException;

/**
 * ASN1 Generic exception.
 */
public class ASN1Exception extends IOException {

}
