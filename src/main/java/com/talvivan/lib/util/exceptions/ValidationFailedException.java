/*
 * GenericException subtype built empty or from an ErrorCode with a cause, both forwarded to the
 * superclass.
 */
package com.talvivan.lib.util.exceptions;

public class ValidationFailedException extends GenericException {

    public ValidationFailedException() {
        super();

    }

    public ValidationFailedException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
