/*
 * Passed from DWResourceHelper to the API scanners. In the auto-configured helper, the prefix is a
 * scanned base package and the resources are its class files; the list is kept as passed.
 */
package com.drarenor.loadbalance.scan.candidate;

import java.util.List;

import org.springframework.core.io.Resource;

/**
 * A module's prefix and its class resources.
 */
public class DWTargetResource {

    private final String prefix;

    private final List<Resource> resources;

    public DWTargetResource(String prefix, List<Resource> resources) {
        this.prefix = prefix;
        this.resources = resources;
    }

    public String getPrefix() {
        return prefix;
    }

    public List<Resource> getResources() {
        return resources;
    }
}
