/*
 * Lets an implementation supply an optional instance filter for a given context path.
 */
package com.drarenor.loadbalance.region;

import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.cloud.client.ServiceInstance;

public interface RegionSwitch {
    /**
     * An empty Optional means no filter is given for that path.
     */
    public Optional<Predicate<? super ServiceInstance>> getRegionPredicate(String contextPath);
}
