/*
 * Static holder for the load-balancing collaborators and settings used when routing requests;
 * setters fill it and any code in the process reads it. When multiple mode is on, the getters for
 * the discovery client, server list watcher, Nacos and DW discovery properties, metadata reactor
 * and naming proxy do not return their stored field. They ask the multiple load balancer client
 * factory for the instance belonging to the current namespace app, so those setters only take
 * effect in single mode. It also resolves a request's tenant id from headers: a configured route
 * key header wins, and otherwise a token header is passed to the tenant id service. init reads
 * configuration only if setEnvironment has already run.
 */
package com.drarenor.loadbalance.esp;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;
import com.drarenor.loadbalance.client.httpclient.DWMainExecWrapper;
import com.drarenor.loadbalance.client.httpclient.DWMainExecWrapperFactory;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.exception.io.DWServiceNotFoundIOException;
import com.drarenor.loadbalance.multiple.namespace.DWMultipleLoadBalancerClientFactory;
import com.drarenor.loadbalance.multiple.util.MutipleAppUtil;
import com.drarenor.loadbalance.service.TenantIdService;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.drarenor.loadbalance.watch.ServiceMetadataReactor;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.core.env.Environment;

public class ESPLoadBalanceUtil {
	
	private static Log log = LogFactory.getLog(ESPLoadBalanceUtil.class);
	
	/**
	 * Endpoint that the server-side eaiId search in ESPServerNameCacheUtil posts to, with the two
	 * keys below as request parameter names.
	 */
	public static final String EAI_SEARCH_URL = "/search/searchEaiServiceName";
	
	public static final String EAI_ID_SERACH_KEY = "eaiId";
	
	public static final String EAI_ID_SERACH_SERVICE_NAME_KEY = "onlyServiceName";

	
    private static DiscoveryClient discoveryClient;
    
    /**
     * Read by both dapLoadRoute overloads; when false they return false before any Nacos lookup is
     * made.
     */
    private static boolean loadBalanceEnable;
    
	//数据驱动地址重试间隔
	private static int eaiHostRetryInterval;
	
	//数据驱动地址调用失败次数阈值
	private static int eaiHostRetryTimes;
	
	private static HttpRoutePlanner dwRoutePlanner;
	
	private static NacosServerListWatcher nacosServerListWatcher;
	
	//数据驱动配置中心nacos
	private static NacosDiscoveryProperties discoveryProperties;
	
	private static String eaiRestfulPath;
	
	private static String eaiCallbackPath;
	
	private static ESPExecutorPoolProperties espExecutorPoolProperties;
	
	private static DWNamingClientProxy namingClientProxy;
	
	private static DWDiscoveryProperties dwDiscoveryProperties;
	
	private static TenantIdService tenantIdService;
	
	private static ServiceMetadataReactor serviceMetadataReactor;
	
	/**
	 * Defaults to true; when false, ESPServerNameCacheUtil writes no negative entries for eaiIds
	 * it could not find, so every miss searches Nacos again.
	 */
	private static boolean cacheUnregisteredService = true;
	
	public static boolean cacheAnonymous = true;

	private static HttpRoutePlanner dwRerouteRoutePlanner;
	
	public static DWMainExecWrapper dwMainExecWrapper;
	
	public static DWMainExecWrapperFactory dwMainExecWrapperFactory;
	
	/**
	 * Defaults to false, so the per-namespace getters return the stored fields until
	 * setMultiple(true) is called.
	 */
	private static boolean multiple = false;
	
	private static DWMultipleLoadBalancerClientFactory multipleLoadBalancerClientFactory;

	private static Environment environment;

	/**
	 * Last writer wins between init and setIgnoreMDC.
	 */
	private static boolean ignoreMDC = false;
	
	/**
	 * With no environment set this is a no-op and ignoreMDC keeps its current value; with one, a
	 * missing dw.eai.cache.ignoremdc property yields false.
	 */
	public static void init() {
		if (null != environment) {
			ignoreMDC = environment.getProperty("dw.eai.cache.ignoremdc", Boolean.class, false);
		}
	}

	public static boolean isMultiple() {
		return multiple;
	}

	public static void setMultiple(boolean multiple) {
		ESPLoadBalanceUtil.multiple = multiple;
	}

	private static DWMultipleLoadBalancerClientFactory getMultipleLoadBalancerClientFactory() {
		return multipleLoadBalancerClientFactory;
	}

	public static void setMultipleLoadBalancerClientFactory(
			DWMultipleLoadBalancerClientFactory multipleLoadBalancerClientFactory) {
		ESPLoadBalanceUtil.multipleLoadBalancerClientFactory = multipleLoadBalancerClientFactory;
	}

	public static DWMainExecWrapperFactory getDwMainExecWrapperFactory() {
		return dwMainExecWrapperFactory;
	}
	
	public static void setDwMainExecWrapperFactory(DWMainExecWrapperFactory dwMainExecWrapperFactory) {
		ESPLoadBalanceUtil.dwMainExecWrapperFactory = dwMainExecWrapperFactory;
	}

	public static DiscoveryClient getDiscoveryClient() {
		// In multiple mode the factory must have been set first, otherwise this dereferences null.
		return isMultiple()? getMultipleLoadBalancerClientFactory().getInstance(MutipleAppUtil.getCurrentNameSpaceApp(), DiscoveryClient.class): discoveryClient;
	}

	public static void setDiscoveryClient(DiscoveryClient discoveryClient) {
		ESPLoadBalanceUtil.discoveryClient = discoveryClient;
	}

	/**
	 * Returns the same flag as isLoadBalanceEnable.
	 */
	public static boolean getloadBalanceEnable() {
		return loadBalanceEnable;
	}

	public static void setLoadBalanceEnable(boolean loadBalanceEnable) {
		ESPLoadBalanceUtil.loadBalanceEnable = loadBalanceEnable;
	}

	public static int getEaiHostRetryInterval() {
		return eaiHostRetryInterval;
	}

	public static void setEaiHostRetryInterval(int eaiHostRetryInterval) {
		ESPLoadBalanceUtil.eaiHostRetryInterval = eaiHostRetryInterval;
	}

	public static int getEaiHostRetryTimes() {
		return eaiHostRetryTimes;
	}

	public static void setEaiHostRetryTimes(int eaiHostRetryTimes) {
		ESPLoadBalanceUtil.eaiHostRetryTimes = eaiHostRetryTimes;
	}
	
	public static HttpRoutePlanner getDwRoutePlanner() {
		return dwRoutePlanner;
	}

	public static void setDwRoutePlanner(HttpRoutePlanner dwRoutePlanner) {
		ESPLoadBalanceUtil.dwRoutePlanner = dwRoutePlanner;
	}

	public static NacosServerListWatcher getNacosServerListWatcher() {
		return isMultiple()? getMultipleLoadBalancerClientFactory().getInstance(MutipleAppUtil.getCurrentNameSpaceApp(), NacosServerListWatcher.class): nacosServerListWatcher;
	}

	public static void setNacosServerListWatcher(NacosServerListWatcher nacosServerListWatcher) {
		ESPLoadBalanceUtil.nacosServerListWatcher = nacosServerListWatcher;
	}

	public static NacosDiscoveryProperties getDiscoveryProperties() {
		return isMultiple()? getMultipleLoadBalancerClientFactory().getInstance(MutipleAppUtil.getCurrentNameSpaceApp(), NacosDiscoveryProperties.class): discoveryProperties;
	}

	public static void setDiscoveryProperties(NacosDiscoveryProperties discoveryProperties) {
		ESPLoadBalanceUtil.discoveryProperties = discoveryProperties;
	}

	public static String getEaiRestfulPath() {
		return eaiRestfulPath;
	}

	public static void setEaiRestfulPath(String eaiRestfulPath) {
		ESPLoadBalanceUtil.eaiRestfulPath = eaiRestfulPath;
	}

	public static String getEaiCallbackPath() {
		return eaiCallbackPath;
	}

	public static void setEaiCallbackPath(String eaiCallbackPath) {
		ESPLoadBalanceUtil.eaiCallbackPath = eaiCallbackPath;
	}

	public static ESPExecutorPoolProperties getEspExecutorPoolProperties() {
		return espExecutorPoolProperties;
	}

	public static void setEspExecutorPoolProperties(ESPExecutorPoolProperties espExecutorPoolProperties) {
		ESPLoadBalanceUtil.espExecutorPoolProperties = espExecutorPoolProperties;
	}

	public static DWDiscoveryProperties getDwDiscoveryProperties() {
		return isMultiple()? getMultipleLoadBalancerClientFactory().getInstance(MutipleAppUtil.getCurrentNameSpaceApp(), DWDiscoveryProperties.class): dwDiscoveryProperties;
	}

	public static void setDwDiscoveryProperties(DWDiscoveryProperties dwDiscoveryProperties) {
		ESPLoadBalanceUtil.dwDiscoveryProperties = dwDiscoveryProperties;
	}

	public static boolean isLoadBalanceEnable() {
		return loadBalanceEnable;
	}
	
	public static TenantIdService getTenantIdService() {
		return tenantIdService;
	}

	public static void setTenantIdService(TenantIdService tenantIdService) {
		ESPLoadBalanceUtil.tenantIdService = tenantIdService;
	}

	public static ServiceMetadataReactor getServiceMetadataReactor() {
		return isMultiple()? getMultipleLoadBalancerClientFactory().getInstance(MutipleAppUtil.getCurrentNameSpaceApp(), ServiceMetadataReactor.class): serviceMetadataReactor;
	}

	public static void setServiceMetadataReactor(ServiceMetadataReactor serviceMetadataReactor) {
		ESPLoadBalanceUtil.serviceMetadataReactor = serviceMetadataReactor;
	}
	
	/**
	 * Hook called with request details; it intentionally does nothing.
	 */
	public static void requestPostProcess(String reqId, String requestApp, String targetApp, String api, String tenantId) {
		//do nothing
	}
	
	public static String getESPRequestTenantId(Map<String,Object> headers) throws Exception {
		
		return getTenantId(headers);
		
	}
	/**
	 * Walks the header names in list order and returns the first non-blank value, converting it
	 * with toString. A missing header defaults to "", which is blank and skipped, and an explicit
	 * null value is skipped too. Example: names [routeKey, tenant] with headers {routeKey:" ",
	 * tenant:"t1"} gives "t1"; if no name yields a value the result is null.
	 */
	private static String getPriorityRequestHeader(Map<String,Object> headers,List<String> names) {
		
		for (String name : names) {
			Object headerObject = headers.getOrDefault(name,"");
			if(null == headerObject) {
				continue;
			}
			String header = headerObject.toString();
			if(StringUtils.isNotBlank(header)) {
				return header;
			}
		}
		
		return null;
	}
	private static String getRouteKey(Map<String,Object> headers) {
		
		// The header name list comes from the DW discovery properties, which in multiple mode are
		// those of the current namespace app.
		return getPriorityRequestHeader(headers, getDwDiscoveryProperties().getRouteKeyNamesList());
	}
	
	private static String getToken(Map<String,Object> headers) {
		
		return getPriorityRequestHeader(headers, getDwDiscoveryProperties().getTokenNamesList());
	}

	/**
	 * A route key header, when present, is used directly as the tenant id without calling the
	 * tenant id service. Otherwise the token, possibly null, is handed to the service and its
	 * answer is returned unchanged, which may itself be null.
	 */
	private static String getTenantId(Map<String,Object> headers) throws Exception {
		
			String tenantId = getRouteKey(headers);
			if(StringUtils.isNotBlank(tenantId)) {
				log.debug("esp request routeKey:" + tenantId);
				return tenantId;
			}
			
			String token = getToken(headers);
			// Only whether a token exists is logged, so the token value stays out of the logs.
			log.debug("esp request token present:" + StringUtils.isNotBlank(token));
			tenantId = getTenantIdService().getTenantId(token);
			
			return tenantId;
		
	}

	public static boolean isCacheUnregisteredService() {
		return cacheUnregisteredService;
	}

	public static void setCacheUnregisteredService(boolean cacheUnregisteredService) {
		ESPLoadBalanceUtil.cacheUnregisteredService = cacheUnregisteredService;
	}

	public static boolean isCacheAnonymous() {
		return cacheAnonymous;
	}

	public static void setCacheAnonymous(boolean cacheAnonymous) {
		ESPLoadBalanceUtil.cacheAnonymous = cacheAnonymous;
	}

	public static DWNamingClientProxy getNamingClientProxy() {
		return isMultiple()? getMultipleLoadBalancerClientFactory().getInstance(MutipleAppUtil.getCurrentNameSpaceApp(), DWNamingClientProxy.class): namingClientProxy;
	}

	public static void setNamingClientProxy(DWNamingClientProxy namingClientProxy) {
		ESPLoadBalanceUtil.namingClientProxy = namingClientProxy;
	}
	
	/**
	 * Asks the factory for a wrapper on every call, so setDwMainExecWrapperFactory must run before
	 * this; otherwise the call fails with a NullPointerException.
	 */
	public static DWMainExecWrapper getDwMainExecWrapper() {
		return dwMainExecWrapperFactory.getWrapper(true);
	}
	
	public static void setDwMainExecWrapper(DWMainExecWrapper dwMainExecWrapper) {
		ESPLoadBalanceUtil.dwMainExecWrapper = dwMainExecWrapper;
	}

	/**
	 * True for DWServiceNotFoundIOException and its subclasses; any other exception, or null,
	 * gives false.
	 */
	public static boolean retryServiceNoFound(Exception exception) {
		if (exception instanceof DWServiceNotFoundIOException) {
			return true;
		}
		return false;
	}
	
	public static HttpRoutePlanner getDwRerouteRoutePlanner() {
		return dwRerouteRoutePlanner;
	}

	public static void setDwRerouteRoutePlanner(HttpRoutePlanner dwRerouteRoutePlanner) {
		ESPLoadBalanceUtil.dwRerouteRoutePlanner = dwRerouteRoutePlanner;
	}

	public static Environment getEnvironment() {
		return environment;
	}

	public static void setEnvironment(Environment environment) {
		ESPLoadBalanceUtil.environment = environment;
	}

	public static boolean getIgnoreMDC() {
		return ignoreMDC;
	}

	public static void setIgnoreMDC(boolean ignoreMDC) {
		ESPLoadBalanceUtil.ignoreMDC = ignoreMDC;
	}
}
