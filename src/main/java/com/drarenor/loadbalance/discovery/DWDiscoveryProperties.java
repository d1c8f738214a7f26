/*
 * Holds discovery and routing settings bound from the Spring environment through @Value
 * placeholders with defaults, plus scanned API metadata sets that other code stores here. Spring
 * injects the fields first and then calls afterPropertiesSet. That method splits the
 * comma-separated route key and token names into lists, which are null until then. The compressed
 * API set must be supplied through setApiSetV2 before initEaiApiSet copies its EAI-tagged entries
 * into eaiSetV2.
 */
package com.drarenor.loadbalance.discovery;

import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.drarenor.loadbalance.util.APITagUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;

public class DWDiscoveryProperties implements InitializingBean {

  /**
   * The #{null} default leaves port and ip null when the properties are absent, rather than
   * holding the placeholder text.
   */
  @Value("${dwdiscoveryPort:#{null}}")
  private String port;
  @Value("${dwdiscoveryIp:#{null}}")
  private String ip;
  /**
   * Falls back to "default", the same text as DWLoadbalanceConstant.DEFAULT_INSTANCE_VERSION.
   */
  @Value("${dwappVersion:default}")
  private String appVersion;

  @Value("${dwappDescribe:#{null}}")
  private String dwappDescribe;
  @Value("${dwdiscoveryWatchDelay:#{null}}")
  private String watchDelay;
  @Value("${appId:#{null}}")
  private String appid;
  @Value("${spring.application.name:#{null}}")
  private String springApplicationName;
  @Value("${dwdiscoveryUsername:#{null}}")
  private String username;
  @Value("${dwdiscoveryPassword:#{null}}")
  private String password;
  @Value("${dwdiscoveryNamespace:public}")
  private String namespace;
  /**
   * This initializer and the one on group only matter when the object is built outside Spring.
   * Injection replaces them with the property value or the identical fallback.
   */
  @Value("${dwdiscoveryClusterName:DEFAULT}")
  private String clusterName = "DEFAULT";
  @Value("${dwdiscoveryGroup:DEFAULT_GROUP}")
  private String group = "DEFAULT_GROUP";
  /**
   * Kept as text with "false" as the default; this class never parses it to a boolean.
   */
  @Value("${dwallVersionAble:false}")
  private String allVersionAble;
  /**
   * By default this holds two spellings of the router key name. afterPropertiesSet turns it into
   * routeKeyNamesList, giving [routerKey, Routerkey].
   */
  @Value("${routeKeyNames:routerKey,Routerkey}")
  private String routeKeyNames;
  @Value("${tokenNames:token,digi-middleware-auth-user}")
  private String tokenNames;
  /**
   * The trailing colon gives an empty default, so contextPath is not null after injection unless a
   * setter changes it.
   */
  @Value("${server.servlet.context-path:}")
  private String contextPath;

  @Value("${dw.eai.unregisted.cache.inital:200}")
  private int eai_unregisted_cache_inital;

  @Value("${dw.eai.unregisted.cache.max:600}")
  private long eai_unregisted_cache_max;

  /**
   * Read as milliseconds, as the property name suggests, 1800000 is 30 minutes for unregistered
   * EAI entries.
   */
  @Value("${dw.eai.unregisted.cache.millis:1800000}")
  private long eai_unregisted_cache_millis;

  @Value("${dw.eai.registed.cache.inital:300}")
  private int eai_registed_cache_inital;

  @Value("${dw.eai.registed.cache.max:600}")
  private long eai_registed_cache_max;

  /**
   * Read as milliseconds, 43200000 is 12 hours for registered EAI entries. Initial sizes are ints,
   * while maximums and lifetimes are longs.
   */
  @Value("${dw.eai.registed.cache.millis:43200000}")
  private long eai_registed_cache_millis;

  /**
   * The empty default leaves these Integer settings null unless configured, so callers must check
   * for null before unboxing.
   */
  @Value("${dwdiscoveryHeartBeatIntervalSec:}")
  private Integer heartBeatInterval;
  @Value("${dwdiscoveryHeartBeatTimeoutSec:}")
  private Integer heartBeatTimeout;
  @Value("${dwdiscoveryIpDeleteTimeoutSec:}")
  private Integer ipDeleteTimeout;

  /**
   * Null until afterPropertiesSet runs. After that it is never null, though it may be empty.
   */
  private List<String> routeKeyNamesList;

  private List<String> tokenNamesList;

  /**
   * Starts as an empty set, whereas apiSetV2 below stays null until setApiSetV2 is called.
   */
  private Set<ApiMetadata> apiSet = new HashSet<>();

  private Set<DWAPiMetadata> apiSetV2;

  /**
   * Filled only by initEaiApiSet. getEaiSetV2 hands out this same set rather than a copy, so
   * callers see later additions.
   */
  private Set<DWAPiMetadata> eaiSetV2 = new HashSet<>();

  public String getPort() {
    return port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public Set<ApiMetadata> getApiSet() {
    return apiSet;
  }

  public void setApiSet(Set<ApiMetadata> apiSet) {
    this.apiSet = apiSet;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  public String getAppid() {
    return appid;
  }

  public void setAppid(String appid) {
    this.appid = appid;
  }

  public String getSpringApplicationName() {
    return springApplicationName;
  }

  public void setSpringApplicationName(String springApplicationName) {
    this.springApplicationName = springApplicationName;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  public String getGroup() {
    return group;
  }

  public String getDwappDescribe() {
    return dwappDescribe;
  }

  public void setDwappDescribe(String dwappDescribe) {
    this.dwappDescribe = dwappDescribe;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public String getWatchDelay() {
    return watchDelay;
  }

  public void setWatchDelay(String watchDelay) {
    this.watchDelay = watchDelay;
  }

  public String getAllVersionAble() {
    return allVersionAble;
  }

  public void setAllVersionAble(String allVersionAble) {
    this.allVersionAble = allVersionAble;
  }

  public String getRouteKeyNames() {
    return routeKeyNames;
  }

  public void setRouteKeyNames(String routeKeyNames) {
    this.routeKeyNames = routeKeyNames;
  }

  public String getTokenNames() {
    return tokenNames;
  }

  public void setTokenNames(String tokenNames) {
    this.tokenNames = tokenNames;
  }

  public List<String> getRouteKeyNamesList() {
    return routeKeyNamesList;
  }

  public void setRouteKeyNamesList(List<String> routeKeyNamesList) {
    this.routeKeyNamesList = routeKeyNamesList;
  }

  public List<String> getTokenNamesList() {
    return tokenNamesList;
  }

  public void setTokenNamesList(List<String> tokenNamesList) {
    this.tokenNamesList = tokenNamesList;
  }

  public Set<DWAPiMetadata> getApiSetV2() {
    return apiSetV2;
  }

  public void setApiSetV2(Set<DWAPiMetadata> apiSetV2) {
    this.apiSetV2 = apiSetV2;
  }

  public Set<DWAPiMetadata> getEaiSetV2() {
    return eaiSetV2;
  }

  /**
   * Precondition: apiSetV2 must be set first, or the stream call fails on null. For each entry,
   * the first tag is masked with APITagUtils.EAI_VALUE and with EAI_CALLBACK_VALUE, and the entry
   * is kept when the sum is positive. Only tags[0] is inspected, so an empty tags array throws.
   * The method only adds to eaiSetV2 and never clears it, so a repeat call keeps earlier entries
   * and duplicates collapse through the set.
   */
  public void initEaiApiSet() {
    apiSetV2.stream()
      .filter(dwaPiMetadata -> {
        int tag = dwaPiMetadata.getTags()[0];
        return (tag & APITagUtils.EAI_VALUE) + (tag & APITagUtils.EAI_CALLBACK_VALUE) > 0;
      })
      .forEach(dwaPiMetadata -> eaiSetV2.add(dwaPiMetadata));
  }

  /**
   * Prefers appId when it is non-blank, which rules out null, empty and whitespace-only values.
   * Otherwise it returns spring.application.name, which is itself null when unset.
   */
  public String getRegisterName() {
    if (StringUtils.isNotBlank(appid)) {
      return appid;
    }
    return springApplicationName;
  }

  public String getContextPath() {
    return contextPath;
  }

  public void setContextPath(String contextPath) {
    this.contextPath = contextPath;
  }

  public int getEai_unregisted_cache_inital() {
    return eai_unregisted_cache_inital;
  }

  public long getEai_unregisted_cache_max() {
    return eai_unregisted_cache_max;
  }

  public long getEai_unregisted_cache_millis() {
    return eai_unregisted_cache_millis;
  }

  public int getEai_registed_cache_inital() {
    return eai_registed_cache_inital;
  }

  public long getEai_registed_cache_max() {
    return eai_registed_cache_max;
  }

  public long getEai_registed_cache_millis() {
    return eai_registed_cache_millis;
  }

  public Integer getHeartBeatInterval() {
    return heartBeatInterval;
  }

  public void setHeartBeatInterval(Integer heartBeatInterval) {
    this.heartBeatInterval = heartBeatInterval;
  }

  public Integer getHeartBeatTimeout() {
    return heartBeatTimeout;
  }

  public void setHeartBeatTimeout(Integer heartBeatTimeout) {
    this.heartBeatTimeout = heartBeatTimeout;
  }

  public Integer getIpDeleteTimeout() {
    return ipDeleteTimeout;
  }

  public void setIpDeleteTimeout(Integer ipDeleteTimeout) {
    this.ipDeleteTimeout = ipDeleteTimeout;
  }

  /**
   * Covers the scalar connection fields up to allVersionAble. The name lists, API sets, cache
   * settings and heartbeat settings are left out.
   */
  @Override
  public String toString() {
    return "DWDiscoveryProperties{" + "port='" + port + '\'' + ", ip='" + ip + '\'' + ", appVersion='" + appVersion
        + '\'' + ", dwappDescribe='" + dwappDescribe + '\'' + ", watchDelay='" + watchDelay + '\'' + ", appid='" + appid
        + '\'' + ", springApplicationName='" + springApplicationName + '\'' + ", username='" + username + '\''
        + ", password='" + password + '\'' + ", namespace='" + namespace + '\'' + ", clusterName='" + clusterName + '\''
        + ", group='" + group + '\'' + ", allVersionAble='" + allVersionAble + '\'' + '}';
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // 将routerKey 转成 数组
    if (StringUtils.isBlank(routeKeyNames)) {
      routeKeyNamesList = new ArrayList<>();
    } else {
      routeKeyNamesList = Arrays.stream(routeKeyNames.split(","))
        .collect(Collectors.toList());
    }
    // 将tokenNamse 转成 数组
    if (StringUtils.isBlank(tokenNames)) {
      tokenNamesList = new ArrayList<>();
    } else {
      tokenNamesList = Arrays.stream(tokenNames.split(","))
        .collect(Collectors.toList());
    }
  }

}
