/*
 * Property names and keys shared by the multiple-app code.
 */
package com.drarenor.loadbalance.multiple.util;

public class MutipleConstant {
    public static final String MUTIPLE_ENV_ENABLE = "dap.multiple-app-env";

    /**
     * Read by MultipleNacosAutoServiceRegistration as the port to register.
     */
    public static final String GROUP_APP_PORT_NAME = "spring.cloud.nacos.discovery.port";

    public static final String GROUP_GLOBAL_PROPERTYSOURCE_NAME = "group.global.propertySrouce.name";
}
