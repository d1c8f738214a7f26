package com.drarenor.loadbalance.dto;

import java.util.Map;

/**
 * Result of the service-name search: namespace id to "group@@service" names.
 */
public class SearchServiceResultDto {

    private Map<String, String[]> services;

    public Map<String, String[]> getServices() {
        return services;
    }
}
