/*
 * Unchecked exception with no members, so callers need not declare it.
 */
package custom.org.apache.harmony.xnet.provider.jsse;

public class AlertException extends RuntimeException {


}
