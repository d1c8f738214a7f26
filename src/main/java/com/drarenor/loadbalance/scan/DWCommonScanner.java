/*
 * Runs every injected VersionApiCandidate over the same list of target resources and merges their
 * results into one set. When there are no candidates it returns an empty set without looking at
 * the targets.
 */
package com.drarenor.loadbalance.scan;

import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.candidate.VersionApiCandidate;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.env.Environment;
import org.springframework.util.CollectionUtils;

public class DWCommonScanner {
    private Log log = LogFactory.getLog(DWCommonScanner.class);
    List<VersionApiCandidate> apiCandidates;

    /**
     * Only the candidate list is kept; the environment and helper arguments are accepted but not
     * stored.
     */
    public DWCommonScanner(Environment environment, List<VersionApiCandidate> apiCandidates, DWResourceHelper dwResourceHelper) {
        this.apiCandidates = apiCandidates;
    }

    public Set<ApiMetadata> scan(List<DWTargetResource> targetResourceList) throws Exception {
        // A null or empty candidate list returns at once, so targetResourceList is not read at all
        // in that case.
        if (CollectionUtils.isEmpty(apiCandidates)) {
            return new HashSet<>();
        }
        Set<ApiMetadata> versionPathSet = new HashSet<>();
        log.info("DWCommonScanner searchResultSize:" + targetResourceList.size());
        for (VersionApiCandidate apiCandidate : apiCandidates) {
            // Results go into a HashSet, so metadata that two candidates both report (equal by
            // ApiMetadata's equals and hashCode) appears only once.
            versionPathSet.addAll(apiCandidate.resolver(targetResourceList));
        }

        return versionPathSet;
    }
}
