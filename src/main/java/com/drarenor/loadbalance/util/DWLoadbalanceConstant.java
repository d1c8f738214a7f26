/*
 * Pairs configuration property names with their defaults for three caches (unregistered EAI
 * signatures, registered EAI signatures, product names) and for the names used to find a tenant id
 * from a route key or a token. Each cache has an initial size, a maximum entry count beyond which
 * entries are removed, and a retention time in milliseconds.
 */
package com.drarenor.loadbalance.util;

public class DWLoadbalanceConstant {

    //是否记录的开关
    public static final String DW_EAI_MDC_CACHE_ENABLE = "dw.eai.mdc.cache.enable";
    //未注册签名的缓存集合配置，初始数量
    public static final String DW_EAI_UNREGISTED_CACHE_INITAL = "dw.eai.unregisted.cache.inital";
    public static final int  DW_EAI_UNREGISTED_CACHE_INITAL_DEFAULT = 300;
    //未注册签名的缓存集合配置，最大保留数量，超过后将被删除
    public static final String DW_EAI_UNREGISTED_CACHE_MAX = "dw.eai.unregisted.cache.max";
    public static final int  DW_EAI_UNREGISTED_CACHE_MAX_DEFAULT = 600;
    //未注册签名的缓存集合配置，保留时间，单位毫秒
    public static final String DW_EAI_UNREGISTED_CACHE_MILLIS = "dw.eai.unregisted.cache.millis";
    /**
     * 30*60*1000 = 1,800,000 ms, thirty minutes; computed as int and widened to long.
     */
    public static final long DW_EAI_UNREGISTED_CACHE_MILLIS_DEFAULT = 30*60*1000;
    //已注册签名的缓存集合配置，初始数量
    public static final String DW_EAI_REGISTED_CACHE_INITAL = "dw.eai.registed.cache.inital";
    public static final int  DW_EAI_REGISTED_CACHE_INITAL_DEFAULT = 300;
    //已注册签名的缓存集合配置，最大保留数量，超过后将被删除
    public static final String DW_EAI_REGISTED_CACHE_MAX = "dw.eai.registed.cache.max";
    public static final int  DW_EAI_REGISTED_CACHE_MAX_DEFAULT = 600;
    //已注册签名的缓存集合配置，保留时间，单位毫秒
    public static final String DW_EAI_REGISTED_CACHE_MILLIS = "dw.eai.registed.cache.millis";
    /**
     * 12*60*60*1000 = 43,200,000 ms, twelve hours, still below Integer.MAX_VALUE although the
     * product is computed in int arithmetic.
     */
    public static final long DW_EAI_REGISTED_CACHE_MILLIS_DEFAULT = 12*60*60*1000;

    //ProdName标识缓存配置，初始数量
    public static final String  DW_MDC_PROD_NAME_CACHE_INITAL     = "dw.mdc.prod.name.cache.inital";
    public static final int  DW_MDC_PROD_NAME_CACHE_INITAL_DEFAULT  = 600;
    //ProdName标识缓存配置，最大保留数量，超过后将被删除
    public static final String  DW_MDC_PROD_NAME_CACHE_MAX         = "dw.mdc.prod.name.cache.max";
    /**
     * Allows 1800 entries, three times the initial 600.
     */
    public static final int  DW_MDC_PROD_NAME_CACHE_MAX_DEFAULT      = 1800;
    //ProdName标识缓存配置，保留时间，单位毫秒
    public static final String  DW_MDC_PROD_NAME_CACHE_MILLIS     = "dw.mdc.prod.name.cache.millis";
    public static final long DW_MDC_PROD_NAME_CACHE_MILLIS_DEFAULT  = 30*60*1000;

    //路由key获取tenantId的key key为路由key，value路由key对应的tenantId的key
    public static final String  DW_ROUTE_KEY_NAMES  = "routeKeyNames";
    /**
     * A single string holding two comma-joined names, "routerKey,Routerkey", differing only in
     * case.
     */
    public static final String  DW_ROUTE_KEY_NAMES_DEFAULT  = "routerKey," + "Routerkey";

    //token获取tenantId的key key为token，value token 对应的tenantId的key,数组
    public static final String  DW_token_KEY_NAMES  = "tokenNames";
    /**
     * Likewise holds two names joined by a comma rather than an array.
     */
    public static final String  DW_token_KEY_NAMES_DEFAULT  = "token," + "digi-middleware-auth-user";

}
