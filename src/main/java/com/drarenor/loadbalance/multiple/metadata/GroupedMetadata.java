/*
 * Holds the scan results for one app group: its group key plus two sets of API metadata, one from
 * the original scanner and one from the V2 scanner. MultipleAppInitializedListener fills one per
 * app and stores it in a property source.
 */
package com.drarenor.loadbalance.multiple.metadata;

import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.util.Set;

/**
 * group api metadata .
 * @see com.drarenor.loadbalance.scan.metadata.ApiMetadata
 *
 */
public class GroupedMetadata {

    private String group;

    private Set<ApiMetadata> apiSet;

    private Set<DWAPiMetadata> apiSetV2;

    public Set<ApiMetadata> getApiSet() {
        return apiSet;
    }

    public void setApiSet(Set<ApiMetadata> apiSet) {
        this.apiSet = apiSet;
    }

    public Set<DWAPiMetadata> getApiSetV2() {
        return apiSetV2;
    }

    public void setApiSetV2(Set<DWAPiMetadata> apiSetV2) {
        this.apiSetV2 = apiSetV2;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
