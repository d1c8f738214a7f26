/*
 * Collects API metadata by passing the same target resource list to each configured candidate in
 * turn and merging every resolver's result into one set, so entries found by several candidates
 * collapse through their equals. A null or empty candidate list returns an empty set without
 * touching the resource list.
 */
package com.drarenor.loadbalance.scan.v2;

import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.candidate.v2.DWApiCandidate;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

/**
 * @Description:共通API元信息筛选类 V2
 */
public class DWCommonScannerV2 {
    private Log log = LogFactory.getLog(DWCommonScannerV2.class);
    List<DWApiCandidate> apiCandidates;

    public DWCommonScannerV2(List<DWApiCandidate> apiCandidates) {
        this.apiCandidates = apiCandidates;
    }

    public Set<DWAPiMetadata> scan(List<DWTargetResource> targetResourceList) throws Exception {
        // Runs before the size is logged, so a null resource list is not read when there are no
        // candidates.
        if(CollectionUtils.isEmpty(apiCandidates)){
            return new HashSet<>();
        }
        Set<DWAPiMetadata> versionPathSet = new HashSet<>();

        log.info("DWCommonScannerV2 searchResultSize:"+targetResourceList.size());
        // Any resolver exception propagates and discards the results gathered so far.
        for(DWApiCandidate apiCandidate:apiCandidates){
            versionPathSet.addAll(apiCandidate.resolver(targetResourceList));
        }
        return versionPathSet;
    }
}
