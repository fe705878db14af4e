package com.talvivan.collect.exception;

/**
 * Reasons an event operation can fail, passed to EventException.
 */
public enum EventErrorCode {
    //There's no connectivity
    NETWORK_ERROR,

    //The eventId is already registered server side
    DUPLICATED_EVENT_ID,

    //No client id or client not configured properly server side
    CLIENT_UNCONFIGURED,

    SERVER_ERROR

}
