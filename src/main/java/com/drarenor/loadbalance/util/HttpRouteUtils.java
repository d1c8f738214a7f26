/*
 * Names shared by HTTP client routing: bean names for route planners and exec wrappers,
 * HttpContext attribute keys, configuration keys, and error codes with message prefixes for failed
 * instance lookup. The two helpers read a per-request flag and service name from an Apache
 * HttpContext, so these attributes must be set on the context before the helpers are consulted.
 */
package com.drarenor.loadbalance.util;

import org.apache.http.protocol.HttpContext;

public class HttpRouteUtils {

    //Default DW Http Route
    public static final String DEFAULT_HTTPCLIENT_ROUTE_PLAN = "dwDefaultHttpLoadbalanceRoute";
    public static final String ATTEMPT_HTTPCLIENT_ROUTE_PLAN = "dwAttemptHttpLoadbalanceRoute";

    public static final String DEFAULT_HTTPCLIENT_REROUTE_ROUTE_PLAN = "dwDefaultReRoutePlanner";

    public static final String ATTEMPT_HTTPCLIENT_REROUTE_ROUTE_PLAN = "dwAttemptReRoutePlanner";

    /**
     * Only a Boolean.TRUE value turns load balancing on; an absent attribute, false, or the string
     * "true" all give false.
     */
    public static boolean needLoadbalance(HttpContext context) {
        if (Boolean.TRUE.equals(context.getAttribute(HTTPCONTEXT_LOADBALANCE_FLAG_ATTRIBUTE_KEY))) {
            return true;
        }
        return false;
    }

    public static String getServiceName(HttpContext context) {
        // The unchecked cast throws ClassCastException if a non-String is stored under this key;
        // an absent key gives null.
        return (String) context.getAttribute(HTTPCONTEXT_LOADBALANCE_SERVICE_NAME_ATTRIBUTE);
    }

    //是否需要负载均衡的标志
    public static final String HTTPCONTEXT_LOADBALANCE_FLAG_ATTRIBUTE_KEY="dwhttp.isdecentralized";

    public static final String HTTPCONTEXT_LOADBALANCE_SERVICE_INSTANACE="dwloadbalance.service.instance";

    //LoadBalanceServiceNameAttr
    public static final String HTTPCONTEXT_LOADBALANCE_SERVICE_NAME_ATTRIBUTE="dwloadbalance.service.name";

    //LoadBalanceRequestAttr
    public static final String HTTPCONTEXT_LOADBALANCE_REQUEST_ATTRIBUTE="dwloadbalance.request";

    //NATACHA-DNS CLIENT NAME
    public static final String DW_LOADBALANCE_DNS_NAME="dwLoadbalanceDNS";

    //httpClient微服务化，路由模式配置
    public static final String DW_HTTPCLIENT_MODE_KEY="dwhttpClient.loadbalance.mode";

    public static final String DW_HTTPCLIENT_MODE_VALUE_AUTO="auto";

    //dwMainExecWrapper
    public static final String HTTPCLIENT_MAIN_EXEC_WRAPPER_NAME="dwMainExecWrapper";

    //dwMainExecWrapperDefaultFactory
    public static final String HTTPCLIENT_MAIN_EXEC_WRAPPER_DEFAULTFACTORY="dwDefaultMainExecWrapperFactory";

    /**
     * Codes pair with the messages below by position: 14002 when no instance exists, 14003 when no
     * instance offers the API, 14004 when none is in a suitable statemode; each message ends at
     * "named:" to be followed by a service name.
     */
    public static String INSTANCE_NOT_FOUND_ERROR_CODE="14002";
    public static String API_INSTANCE_NOT_FOUND_ERROR_CODE="14003";
    public static String STATEMODE_INSTANCE_NOT_FOUND_ERROR_CODE="14004";
    public static String INSTANCE_NOT_FOUND_ERROR_MESSAGE="no service instance named:";
    public static String API_INSTANCE_NOT_FOUND_ERROR_MESSAGE="no suitable api in service named:";
    public static String STATEMODE_INSTANCE_NOT_FOUND_ERROR_MESSAGE="no suitable statemode in service named:";

    public static String ORIGINAL_REQUEST_CONFIG = "original.request.config";

    public static String LOADBALANCE_REQUEST_CONFIG = "loadbalance.request.config";

    public static String REQUEST_SIZE_CHECK_KEY = "dap.request.size.check";
}
