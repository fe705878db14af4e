/*
 * Checked exception declaring no members, so only the default constructor exists.
 */
package custom.org.apache.harmony.security;

public class InvalidFormatException extends Exception {

}
