/*
 * Holds four string settings, a host retry interval, a host retry count, a RESTful service path
 * and its callback path, as a plain mutable bean with getters and setters. Values are stored
 * exactly as given, with no parsing, defaults or validation, so any setting never set reads back
 * as null.
 */
package com.drarenor.loadbalance.esp;

public class DWEAIPropertiesBean {
	
	private String hostRetryInterval;
	
	private String hostRetryTimes;
	
	private String restfulServicePath;
	
	private String restfulServiceCallbackPath;

	public String getHostRetryInterval() {
		return hostRetryInterval;
	}

	public void setHostRetryInterval(String hostRetryInterval) {
		this.hostRetryInterval = hostRetryInterval;
	}

	public String getHostRetryTimes() {
		return hostRetryTimes;
	}

	public void setHostRetryTimes(String hostRetryTimes) {
		this.hostRetryTimes = hostRetryTimes;
	}

	public String getRestfulServicePath() {
		return restfulServicePath;
	}

	public void setRestfulServicePath(String restfulServicePath) {
		this.restfulServicePath = restfulServicePath;
	}

	public String getRestfulServiceCallbackPath() {
		return restfulServiceCallbackPath;
	}

	public void setRestfulServiceCallbackPath(String restfulServiceCallbackPath) {
		this.restfulServiceCallbackPath = restfulServiceCallbackPath;
	}
	
	
}
