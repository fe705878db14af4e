/*
 * Checked exception declaring no members, so only the default constructor exists.
 */
package custom.org.apache.harmony.security.fortress;

public class ExpansionFailedException extends Exception {

}
