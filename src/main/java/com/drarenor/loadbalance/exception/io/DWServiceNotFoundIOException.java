/*
 * Checked, IOException-based root of the service-not-found IO errors. Each of the three
 * constructors forwards a message, a cause or both.
 */
package com.drarenor.loadbalance.exception.io;

import java.io.IOException;

/**
 * @ClassName DWServiceNotFoundIOException
 */
public class DWServiceNotFoundIOException extends IOException {


    public DWServiceNotFoundIOException(String message) {
        super(message);
    }

    public DWServiceNotFoundIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public DWServiceNotFoundIOException(Throwable cause) {
        super(cause);
    }

}
