/*
 * SSLException subtype with only a no-argument constructor, carrying no message or cause.
 */
package custom.javax.net.ssl;

public class SSLKeyException extends SSLException {
    public SSLKeyException() {
        super();
    }
}
