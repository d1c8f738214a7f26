package com.drarenor.app.container.exceptions;

/**
 * Stand-in for the platform's runtime exception; subclasses give their error code.
 */
public class DWRuntimeException extends RuntimeException {

    public DWRuntimeException(String message) {
        super(message);
    }

    public String getErrorCode() {
        return null;
    }
}
