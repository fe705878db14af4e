/*
 * GenericException subtype whose constructors forward their arguments unchanged to the matching
 * superclass constructors.
 */
package com.talvivan.lib.util.exceptions;

public class NetworkException extends GenericException{



    public NetworkException(){
        super();

    }


    public NetworkException(int code, String message) {
        super(code, message);
    }

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(Throwable cause) {
        super(cause);
    }

}
