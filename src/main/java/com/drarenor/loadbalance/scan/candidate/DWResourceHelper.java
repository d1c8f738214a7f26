/*
 * Declares one lookup that turns a Spring Environment into the list of module target resources to
 * scan.
 */
package com.drarenor.loadbalance.scan.candidate;

import java.util.List;

import org.springframework.core.env.Environment;

public interface DWResourceHelper {

    /**
     * 获取module资源
     * @param environment
     *
     */
    List<DWTargetResource> getDWTargetResource(Environment environment);
}
