/*
 * Unchecked base for service-not-found errors. It only passes a message to DWRuntimeException, and
 * its subclasses supply their own error codes.
 */
package com.drarenor.loadbalance.exception;

import com.drarenor.app.container.exceptions.DWRuntimeException;

/**
 * @ClassName DWServiceNotFoundException
 * @Description 服务不存在异常
 */
public class DWServiceNotFoundException extends DWRuntimeException {


    public DWServiceNotFoundException(String message) {
        super(message);
    }


}
