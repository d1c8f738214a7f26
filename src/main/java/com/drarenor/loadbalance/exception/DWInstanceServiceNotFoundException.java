/*
 * Unchecked service-not-found error for instances. Its getErrorCode returns the instance-not-found
 * code defined in HttpRouteUtils.
 */
package com.drarenor.loadbalance.exception;

import com.drarenor.loadbalance.util.HttpRouteUtils;

/**
 * @ClassName DWInstanceServiceNotFoundException
 */
public class DWInstanceServiceNotFoundException extends DWServiceNotFoundException {

    public DWInstanceServiceNotFoundException(String message) {
        super(message);
    }

    @Override
    public String getErrorCode() {
        return HttpRouteUtils.INSTANCE_NOT_FOUND_ERROR_CODE;
    }
}
