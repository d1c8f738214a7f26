/*
 * Holds metadata keys, configuration keys and path prefixes shared by the load balancing code,
 * plus two helpers: one returns the opposite region in a two-entry map, the other pulls version
 * paths out of instance metadata by matching keys against a pattern.
 */
package com.drarenor.loadbalance.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DWInstanceUtils {
    public final static String INSTANCE_VERSION = "version";//从启动参数获取版本 key
    public final static String VERSION_INFO_PREFIX = "dw-version-info";//版本信息前缀
    public final static String API_INFO_PREFIX = "api-info"; //api信息前缀
    public final static String VERSION_PATH = "path"; //版本内容路径
    public static final String API_ID="api-id";

    //eai配置
    public final static String EAI_RETRY_INTERVAL = "eai.hostRetryInterval"; //eai 重试间隔
    public final static String EAI_RETRY_TIMES = "eai.hostRetryTimes";//eai重试次数
    public final static String EAI_CONCURRENCE = "eai.hostConcurrence";//eai 最大并发数
    public final static String EAI_RESTFUL_PATH = "eai.restfulPath";//Restful 版 EIA 注册后缀
    public final static String EAI_CALLBACK_PATH = "eai.callbackPath";//Callback 版 EIA 注册后缀
    public final static String SERVICE_REGION = "STATEMODE";//服务所属舞台
    public final static String SERVICE_IMAGE = "APPIMAGENAME";//服务所属映像
    public final static String LOADBALANCE_VERSION = "loadbalance_version";//Loadbalance开启版本，判定是开启动态集中版本还是静态集中版本
    public final static String LOADBALANCE_VERSION_UNKNOWN = "unknown";//Loadbalance未开启版本，判定是开启动态集中版本还是静态集中版本
    /**
     * Backslash-escaped so that String.split treats it as a literal pipe, the separator
     * DWCommonApiMetadata.getInstanceApi writes between id and tags.
     */
    public static final String API_V2_SPILT = "\\|";
    public static final String SERVER_CONTEXT_PATH = "server_context_path";
    public final static String RESTFUL_SERVICE_PREFIX = "/restful/service/";
    public final static String RESTFUL_STANDARD_PREFIX = "/restful/standard/";
    public static String CURRENT_VERSION = "";
    public static String LOADBALANCE_V2_START_VERSION = "5.2.0.1068";
    public static final String SUPPORT_API_COMPRESS_VALUE = "true";
    public static final String SUPPORT_API_COMPRESS_KEY = "supportApiCompress";

    /**
     * 主动切换舞台的后缀
     */
    public static final String ACTIVE_REGION_SUFIX = "ar";

    /**
     * 根据租户直接切换舞台的后缀
     */
    public static final String TENANT_REGION_SUFIX = "tr";



    public static final String APOLLO_FILE_NAME_SPLIT = "_";
    /**
     * 最大实例数
     */
    public static final int MAX_INSTANCE = 1024;

    public static final Map<String, String> REGION_MAP = new HashMap<String, String>(){{
        put("a", "b");
        put("b", "a");
    }};

    /**
     * Returns "b" for "a" and "a" for "b"; any other key, or null, gives null.
     */
    public static String getPreRegion(String atciveRegion){
        return REGION_MAP.get(atciveRegion);
    }

    /***
     * 从服务实例的metadata中获取版本信息
     * @param metaData
     * @return
     */
    public static List<String> filterVersionedPath(Map<String, String> metaData){
        // A key must match the whole pattern: the prefix, any one character, one or more digits,
        // any one character, then "path"; the dots act as regex wildcards, so both
        // "dw-version-info.2.path" and "dw-version-info-2-path" match. Values come back in the
        // map's iteration order, and a null map throws NullPointerException.
        return metaData.entrySet().stream()
                .filter(entry->entry.getKey().matches("".concat(VERSION_INFO_PREFIX).concat(".\\d{1,}.").concat(VERSION_PATH)))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }
}
