/*
 * Unchecked service-not-found error for state mode. Its getErrorCode returns the state-mode
 * instance-not-found code from HttpRouteUtils.
 */
package com.drarenor.loadbalance.exception;

import com.drarenor.loadbalance.util.HttpRouteUtils;

/**
 * @ClassName DWStateModeServiceNotFoundException
 */
public class DWStateModeServiceNotFoundException extends DWServiceNotFoundException {


    public DWStateModeServiceNotFoundException(String message) {
        super(message);
    }

    @Override
    public String getErrorCode() {
        return HttpRouteUtils.STATEMODE_INSTANCE_NOT_FOUND_ERROR_CODE;
    }
}
