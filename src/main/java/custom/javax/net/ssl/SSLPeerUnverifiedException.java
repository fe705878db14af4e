/*
 * SSLException subtype with only a no-argument constructor, so it carries no message.
 */
package custom.javax.net.ssl;

public class SSLPeerUnverifiedException extends SSLException {
    public SSLPeerUnverifiedException() {
        super();
    }
}
