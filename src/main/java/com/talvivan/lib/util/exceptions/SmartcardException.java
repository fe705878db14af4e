/*
 * GenericException subtype built empty or from an ErrorCode, optionally with a cause, forwarding
 * each to the superclass.
 */
package com.talvivan.lib.util.exceptions;

public class SmartcardException extends GenericException {


    public SmartcardException() {
        super();
    }


    public SmartcardException(ErrorCode errorType) {
        super(errorType);
    }

    public SmartcardException(ErrorCode errorType, Throwable cause) {
        super(errorType, cause);
    }

}
