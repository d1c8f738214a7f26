/*
 * Maps an eaiId to the name of the registered service whose Nacos metadata carries that eaiId as a
 * key, with Guava caches in front of the lookup. serarchEaiAppNameWithOrder is the cached entry
 * point: it returns null for a pair held in the negative cache, answers from the eaiId cache when
 * it can, and otherwise checks the preferred service first and then pages through the service
 * list. A found name is cached and watched, and a Nacos change event for that service drops every
 * eaiId cache entry listing it. The three init methods must run before any lookup, since the
 * caches start out null.
 */
package com.drarenor.loadbalance.esp;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.ListView;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;
import com.google.common.base.Joiner;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

public class ESPServerNameCacheUtil {
	
	private static Log log = LogFactory.getLog(ESPServerNameCacheUtil.class);
	
	/**
	 * Services that already have a change listener, so each service is watched at most once.
	 */
	private static Set<String> appNameSet = new CopyOnWriteArraySet<String>();

	/**
	 * Separates parts of cache keys and the group and service parts of Nacos event service names.
	 */
	public static final String SPLITER = "@@";
	
	private static final Joiner ANONYMOUS_JOINER = Joiner.on(SPLITER).skipNulls();
	
	/**
	 * eaiId to matching service names; cacheEaiId only ever writes one-element lists.
	 */
	public static Cache<String, List<String>> eaiIdCache;
	
	/**
	 * Negative cache keyed by getUnCachekey with the eaiId as value; presence alone means the
	 * lookup found nothing.
	 */
	public static Cache<String, String> unregistedCache;
	
	public static Cache<String, String> anonymousCache;
	
	/**
	 * Entries expire expireMillis after being written and are evicted once the size passes max.
	 */
	public static void initAnonymousCache(int inital, long max, long expireMillis) {
		anonymousCache = CacheBuilder.newBuilder()
				.initialCapacity(inital)
				.maximumSize(max)
				.expireAfterWrite(expireMillis, TimeUnit.MILLISECONDS)
				.build();
	}
	
	public static void initRegiestedCache(int inital, long max, long expireMillis) {
		eaiIdCache = CacheBuilder.newBuilder()
		.initialCapacity(inital)
		.maximumSize(max)
		.expireAfterWrite(expireMillis, TimeUnit.MILLISECONDS)
		.build();
	}
	
	public static void initUnRegiestedCache(int inital, long max, long expireMillis) {
		unregistedCache = CacheBuilder.newBuilder()
				.initialCapacity(inital)
				.maximumSize(max)
				.expireAfterWrite(expireMillis, TimeUnit.MILLISECONDS)
				.build();
	}
	
	/**
	 * 根据eaiId来寻找服务名
	 * @param serviceName eaiId
	 * @param proName 优先匹配的服务名,可为空
	 * @return 服务名
	 */
	public static String getServiceId(String serviceName, String proName) {
		
			return searchAppNameByEAIId(serviceName, proName);

	}
	
	public static String getAnonymousCatche(String serviceName, String tenantId) {
		
		return anonymousCache.getIfPresent(ANONYMOUS_JOINER.join(serviceName,tenantId));
	}
	public static void putAnonymousCatche(String serviceName, String tenantId, String prodName) {
		
		// A blank product name is not cached, so a later read stays a miss.
		if(StringUtils.isBlank(prodName)) {
			return;
		}
		anonymousCache.put(ANONYMOUS_JOINER.join(serviceName,tenantId),prodName);
		
	}
	/**
	 * A service matches when eaiId is a key of its metadata; values are ignored, and null or empty
	 * metadata never matches.
	 */
	public static boolean serviceMatchEaiId(Map<String,String> serviceMetadata,String eaiId) {
		
		if(CollectionUtils.isEmpty(serviceMetadata)) {
			return false;
		}
		Optional<Map.Entry<String, String>> apiOptional = serviceMetadata.entrySet().stream().filter(entry -> entry.getKey().equals(eaiId)).findAny();
			
		if(apiOptional.isPresent()) {
			return true;
		}
	
		return false;
	}
	
	public static boolean dapLoadRoute(String serviceName) { 
		// The && short-circuits, so with load balancing disabled no Nacos query is made.
		if((ESPLoadBalanceUtil.getloadBalanceEnable())&& StringUtils.isNotBlank(getServiceId(serviceName,null))) {
			return true;
		}
		return false;
	}
	
	public static boolean dapLoadRoute(String serviceName, String proName) {
		if((ESPLoadBalanceUtil.getloadBalanceEnable())&& StringUtils.isNotBlank(getServiceId(serviceName,proName))) {
			return true;
		}
		return false;
	}

	/**
	 * Uncached search. When no preferred name is given, or the preferred service lacks the eaiId,
	 * it may query the metadata of every service in the group.
	 */
	private static String searchAppNameByEAIId(String eaiId, String proName) {
		
		NacosDiscoveryProperties discoveryProperties = ESPLoadBalanceUtil.getDiscoveryProperties();
		DWNamingClientProxy namingHttpClientProxy = ESPLoadBalanceUtil.getNamingClientProxy();
		
		//尝试使用初始服务名进行路由
		if(StringUtils.isNotBlank(proName)) {
			
			Service service;
			try {
				// A failed query or a missing eaiId marks the pair unregistered before the full
				// scan, and the scan clears that mark if it finds another service.
				service = namingHttpClientProxy.queryService(proName, discoveryProperties.getGroup());
				if(serviceMatchEaiId(service.getMetadata(), eaiId)) {
					return proName;
				}
				cacheUnregistedEaiId(proName, eaiId);
			} catch (NacosException e) {
				log.error("query service metadata fail ", e);
				cacheUnregistedEaiId(proName, eaiId);
			}
			
		}
		
		//使用遍历nacos服务找服务名方式
		List<String> nameList = null;
		// Pages of 50 starting at page 1. With 120 services, pages 1 to 3 return 50, 50 and 20
		// names, and page 4 is empty and ends the loop. A null page after a query error also ends
		// it.
		Integer pageSize = 50;
		Integer pageNo = 1;
		do {
			nameList = getServiceList(pageNo, pageSize);
			if(!CollectionUtils.isEmpty(nameList)) {
	
				// Queries services one at a time and stops at the first match; a query error
				// counts as no match.
				Optional<String> anyService = nameList.stream().filter(serviceName ->{

					try {
						Service service = namingHttpClientProxy.queryService(serviceName, discoveryProperties.getGroup());
						return serviceMatchEaiId(service.getMetadata(), eaiId);
					} catch (NacosException e) {
						log.error("query service metadata fail ", e);
						return false;
					}
				}).findAny();
				if(anyService.isPresent()) {
					// proName may have been marked unregistered above; the eaiId is served elsewhere
					unregistedCache.invalidate(getUnCachekey(proName, eaiId));
					return anyService.get();
				}
				
			}
			pageNo++;
		}while(!CollectionUtils.isEmpty(nameList));
		
		// Reached only when no page held a match.
		if(ESPLoadBalanceUtil.isCacheUnregisteredService())
			cacheUnregistedEaiId(proName, eaiId);
		return null;
	}

	/**
	 * 通过中心服务寻找eaiId对应服务名
	 * @param eaiId
	 * @param appName 可为空
	 * @return eaiId对应的服务名 可能为空
	 * @throws NacosException 
	 */
	private static String searchEAIIdServerSide(String eaiId, String appName) throws NacosException {
		
		// The service name parameter is sent only when not blank, so the search is then not
		// limited to one service.
		Map<String, String> params = new HashMap<String, String>(16);
        params.put("namespaceId", ESPLoadBalanceUtil.getDwDiscoveryProperties().getNamespace());
        params.put("groupName", ESPLoadBalanceUtil.getDwDiscoveryProperties().getGroup());
        params.put(ESPLoadBalanceUtil.EAI_ID_SERACH_KEY,eaiId);
        if (StringUtils.isNotBlank(appName)) {
            params.put(ESPLoadBalanceUtil.EAI_ID_SERACH_SERVICE_NAME_KEY, appName);
        }
		
		return ESPLoadBalanceUtil.getNamingClientProxy().reqApi(ESPLoadBalanceUtil.EAI_SEARCH_URL,params,"POST");
	}
	
	/**
	 * Returns null on a NacosException and an empty list when there is no data; both end the
	 * paging loop in searchAppNameByEAIId.
	 */
	private static List<String> getServiceList( Integer pageNo, Integer pageSize){
		
		NacosDiscoveryProperties discoveryProperties = ESPLoadBalanceUtil.getDiscoveryProperties();
		ListView<String> serviceListView = null;

		try {
			serviceListView  = ESPLoadBalanceUtil.getNamingClientProxy().getServiceList(pageNo, pageSize,discoveryProperties.getGroup(),null);
		} catch (NacosException e) {
			log.error("get serviceListView fail namespace:" + discoveryProperties.getNamespace() + ",group:" + discoveryProperties.getGroup(),e);
			return null;
		}
		if(Objects.isNull(serviceListView) || CollectionUtils.isEmpty(serviceListView.getData())) {
			return new ArrayList<String>();
		}
		return serviceListView.getData();
	}
	
	public static String serarchEaiAppNameWithOrder(String eaiId, String proName) {
		
		if(StringUtils.isBlank(eaiId)) {
			throw new IllegalArgumentException("eaiId can't be empty");
		}
		
		// The negative cache is checked first, so a pair found missing returns null without a
		// Nacos query until that entry expires.
		if (isUnregisted(proName,eaiId)) {
			return null;
		}
		String searchedAppName = getFromCache(eaiId,proName);
		if(StringUtils.isNotBlank(searchedAppName)) {
			return searchedAppName;
		}else if (null == searchedAppName) {
			searchedAppName = getServiceId(eaiId,proName);
		}
		
		if(StringUtils.isNotBlank(searchedAppName)) {
			// Caching and watching happen only for a non-blank result.
			cacheEaiId(eaiId,searchedAppName);
			watchService(searchedAppName);
		}

		return searchedAppName;
	}

	/**
	 * Without proName the cache answers only when exactly one name is listed; with proName, only
	 * when that name is in the list. Example: with e1 cached as [svcA], getFromCache("e1", "svcB")
	 * returns null and the caller searches again.
	 */
	private static String getFromCache(String eaiId, String proName) {
		List<String> appNameList = eaiIdCache.getIfPresent(eaiId);
		if(CollectionUtils.isEmpty(appNameList)) {
			return null;
		}
		if(StringUtils.isBlank(proName)) {
			if(appNameList.size()==1) {
				return appNameList.get(0);
			}else {
				return null;
			}
		}
		
		if(appNameList.contains(proName)) {
			return proName;
		}else {
			return null;
		}
		
	}

	private static void cacheEaiId(String eaiId,String proName) {
		
		// An existing non-empty list is left untouched, so a second name found later for the same
		// eaiId is not added.
		List<String> appNameList = eaiIdCache.getIfPresent(eaiId);
		if(CollectionUtils.isEmpty(appNameList)) {
			if(StringUtils.isNotBlank(proName)) {
				appNameList = new CopyOnWriteArrayList<String>();
				appNameList.add(proName);
				eaiIdCache.put(eaiId, appNameList);
			}
		}
	}
	
	private static void watchService(String proName) {
		
		// The metadata task is added on every call, even when the service is already watched.
		ESPLoadBalanceUtil.getServiceMetadataReactor().addServiceMetadataTask(proName);
		// Added before registering, in one step with the check, and removed on NacosException, so
		// a later call tries the watch again.
		if(!appNameSet.add(proName)){
			return;
		}
		try {
			ESPLoadBalanceUtil.getNacosServerListWatcher().watch(proName, event ->{
				
				if(event instanceof NamingEvent) {
					
					log.info("nacos NamingEvent ServiceName:"+((NamingEvent) event).getServiceName() + ",clusters:" + ((NamingEvent) event).getClusters());
					// The event name may carry a group prefix, as in "group@@svcA"; taking the
					// last segment gives "svcA", and a name without a prefix is used as is.
					String[] groupServiceName = ((NamingEvent) event).getServiceName().split(SPLITER);
					String eventAppName = groupServiceName[groupServiceName.length -1];
					// Drops every eaiId whose list contains the changed service, so the next
					// lookup for those eaiIds searches Nacos again.
					eaiIdCache.asMap().entrySet().stream().forEach(entry ->{
						if(entry.getValue().contains(eventAppName)) {
							eaiIdCache.invalidate(entry.getKey());
						}
					});
				}
			});
		} catch (NacosException e) {
			log.error("NacosException fail to find watch nacos serviceName:" + proName,e);
			appNameSet.remove(proName);
		}
	}

	private static boolean isUnregisted(String proName,String eaiId) {
		
		if(null != unregistedCache.getIfPresent(getUnCachekey(proName,eaiId))) {
			return true;
		}
		return false;
	}
	private static void cacheUnregistedEaiId(String proName, String eaiId) {
		if(ESPLoadBalanceUtil.isCacheUnregisteredService())
			unregistedCache.put(getUnCachekey(proName,eaiId),eaiId);
	}
	public static String getUnCachekey(String proName,String eaiId) {
		// A blank proName gives "@@e1" and ("svcA", "e1") gives "svcA@@e1", so each preferred
		// service gets its own negative entry.
		return StringUtils.isBlank(proName)?(SPLITER + eaiId):(proName + SPLITER + eaiId);
	}
}
