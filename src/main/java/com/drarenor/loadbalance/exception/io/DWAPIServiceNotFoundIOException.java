/*
 * Checked IOException form of the API-level service-not-found error. Each constructor passes a
 * message, a cause or both to the base.
 */
package com.drarenor.loadbalance.exception.io;

/**
 * @ClassName DWAPIServiceNotFoundIOException
 */
public class DWAPIServiceNotFoundIOException extends DWServiceNotFoundIOException {

    public DWAPIServiceNotFoundIOException(String message) {
        super(message);
    }

    public DWAPIServiceNotFoundIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public DWAPIServiceNotFoundIOException(Throwable cause) {
        super(cause);
    }
}
