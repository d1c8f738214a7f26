/*
 * Checked IOException form of the instance-level service-not-found error. Each constructor passes
 * a message, a cause or both to its base class.
 */
package com.drarenor.loadbalance.exception.io;

/**
 * @ClassName DWInstanceServiceNotFoundIOException
 */
public class DWInstanceServiceNotFoundIOException extends DWServiceNotFoundIOException {

    public DWInstanceServiceNotFoundIOException(String message) {
        super(message);
    }

    public DWInstanceServiceNotFoundIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public DWInstanceServiceNotFoundIOException(Throwable cause) {
        super(cause);
    }
}
