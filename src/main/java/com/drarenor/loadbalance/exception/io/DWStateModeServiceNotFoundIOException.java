/*
 * Checked IOException form of the state-mode service-not-found error. Each constructor passes a
 * message, a cause or both to its base class.
 */
package com.drarenor.loadbalance.exception.io;

/**
 * @ClassName DWStateModeServiceNotFoundIOException
 */
public class DWStateModeServiceNotFoundIOException extends DWServiceNotFoundIOException {

    public DWStateModeServiceNotFoundIOException(String message) {
        super(message);
    }

    public DWStateModeServiceNotFoundIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public DWStateModeServiceNotFoundIOException(Throwable cause) {
        super(cause);
    }
}
