package com.talvivan.inbox.network.exceptions;

import com.talvivan.inbox.api.ErrorResponse;
import com.talvivan.lib.util.exceptions.NetworkException;

/**
 * A non-2xx reply of the inbox server, with the error body it sent.
 */
public class ServerException extends NetworkException {

    private final ErrorResponse errorResponse;

    public ServerException(ErrorResponse errorResponse) {
        super(errorResponse != null && errorResponse.getErrorCode() != null ? errorResponse.getErrorCode() : -1,
                errorResponse != null ? errorResponse.getErrorMessage() : null);
        this.errorResponse = errorResponse;
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }
}
