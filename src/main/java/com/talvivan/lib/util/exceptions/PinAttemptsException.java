package com.talvivan.lib.util.exceptions;

/**
 * Exception risen when the user types the smartcard PIN wrong. This Exception carries a number of PIN attempts.
 */
public class PinAttemptsException extends GenericException {

    int attempts = -1;

    /**
     * The message stays null here, and the code is always the wrong-PIN code.
     */
    public PinAttemptsException(int attempts){
        this.attempts = attempts;
        this.code = ErrorCode.ERROR_SMARTCARD_WRONG_PIN.getCode();
    }

    public PinAttemptsException(int attempts, String message){
        this.attempts = attempts;
        this.code = ErrorCode.ERROR_SMARTCARD_WRONG_PIN.getCode();
        this.message = message;
    }

    public int getAttempts(){
        return attempts;
    }
}
