/*
 * SSLException subtype with only a no-argument constructor, carrying no message or cause.
 */
package custom.javax.net.ssl;

public class SSLProtocolException extends SSLException {

    public SSLProtocolException() {
        super();
    }
}
