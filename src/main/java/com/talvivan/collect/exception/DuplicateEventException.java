package com.talvivan.collect.exception;

/*
    Thrown in case of created event with registered eventId server side
 */
public class DuplicateEventException extends EventException {

    public DuplicateEventException() {
        // Always reports DUPLICATED_EVENT_ID; no constructor here takes another code.
        super(EventErrorCode.DUPLICATED_EVENT_ID);
    }
}
