package com.drarenor.app.service.restful;

/**
 * Stand-in for the platform's request methods.
 */
public enum DWRequestMethod {
    GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE
}
