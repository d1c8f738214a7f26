/*
 * Unchecked service-not-found error at the API level. Its getErrorCode returns the API
 * instance-not-found code from HttpRouteUtils.
 */
package com.drarenor.loadbalance.exception;

import com.drarenor.loadbalance.util.HttpRouteUtils;

/**
 * @ClassName DWAPIServiceNotFoundException
 * @Description Api级别 服务找不到异常
 */
public class DWAPIServiceNotFoundException extends DWServiceNotFoundException {


    public DWAPIServiceNotFoundException(String message) {
        super(message);
    }

    @Override
    public String getErrorCode() {
        return HttpRouteUtils.API_INSTANCE_NOT_FOUND_ERROR_CODE;
    }
}
