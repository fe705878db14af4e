/*
 * Base checked exception carrying an integer code, defaulting to -1, and its own message copy,
 * which getMessage returns in place of the superclass text. The ErrorCode constructors set both
 * from the constant's code and key.
 */
package com.talvivan.lib.util.exceptions;

public class GenericException extends Exception{

    int code = -1;
    String message = null;

    public GenericException(){
    }


    public GenericException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    public GenericException(ErrorCode errorType) {
        super(errorType.getKey());
        this.code = errorType.getCode();
        this.message = errorType.getKey();
    }

    public GenericException(ErrorCode errorType, Throwable cause) {
        super(errorType.getKey(), cause);
        this.code = errorType.getCode();
        this.message = errorType.getKey();
    }

    public GenericException(String message) {
        super(message);
        this.message = message;
    }

    public GenericException(Throwable cause) {
        super(cause);
        if (cause != null){
            // Takes the cause's own message, so getMessage yields null when the cause is null or
            // has no message.
            message = cause.getMessage();
        }

    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }



}
