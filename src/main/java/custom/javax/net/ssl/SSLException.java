/*
 * Checked IOException subtype that can be created only without a message or cause.
 */
package custom.javax.net.ssl;

import java.io.IOException;

public class SSLException extends IOException {

    public SSLException() {
        super();
    }
}
