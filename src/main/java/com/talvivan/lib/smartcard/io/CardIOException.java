package com.talvivan.lib.smartcard.io;

import java.io.IOException;

/**
 * An <code>IOException</code> when the application fails to perform
 * a transaction with the smart card.
 */
public class CardIOException extends IOException {

    /**
     * creates a simple exception with the specified detail message.
     *
     * @param message The detail message.
     */
    public CardIOException(String message) {
        super(message);
    }

    /**
     * creates an exception with the specified detail message and an exception that led to this exception
     *
     * @param message  The detail message.
     * @param cause    The previously occured exception.
     */
    public CardIOException(String message, Throwable cause) {
        // The cause's toString is folded into the message, so it shows even where only getMessage
        // is printed.
        super(message + ": " + cause);
        // IOException(String) does not record a cause, so this attaches it once.
        initCause(cause);
    }

}
