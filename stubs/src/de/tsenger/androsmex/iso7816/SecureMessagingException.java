package de.tsenger.androsmex.iso7816;

/** Stand-in for the androsmex library (not served here): a command or response not (un)protected. */
public class SecureMessagingException extends Exception {
    public SecureMessagingException(String message) {
        super(message);
    }

    public SecureMessagingException(Throwable cause) {
        super(cause);
    }
}
