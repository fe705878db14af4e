/*
 * Checked exception for event failures, constructed from an EventErrorCode.
 */
package com.talvivan.collect.exception;

public class EventException extends Exception {

    public EventException(EventErrorCode eventErrorCode) {

    }
}
