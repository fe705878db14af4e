/*
 * SSLException subtype with only a no-argument constructor, so it carries no message.
 */
package custom.javax.net.ssl;

public class SSLHandshakeException extends SSLException {


    public SSLHandshakeException() {
        super();
    }
}
