/*
 * Contract for API scanners: turn target resources into entries, build tag arrays from request
 * methods and a version flag, and release resources.
 */
package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.loadbalance.scan.candidate.DWTargetResource;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.springframework.web.bind.annotation.RequestMethod;

public interface DWApiCandidate<T> {
    List<T> resolver(List<DWTargetResource> targetResourceList) throws IOException;


    int[] getTags(Set<RequestMethod> requestMethods, boolean versionAble);

    void closeResource();

}
