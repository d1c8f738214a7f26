/*
 * Turns registration on and prefixes the versioning and instance-match ids with "EAI|": id
 * "order.create" matches as "EAI|order.create" but registers under the bare id.
 */
package com.drarenor.loadbalance.scan.metadata;

/**
 *@Description:用于封装EAI 相关Api元信息
 */

public class EAIMetadata extends CommonApiMetadata {

    public EAIMetadata(String apiId, boolean versionAble) {
        super(apiId, versionAble, true);
    }

    @Override
    public String getRegisterId() {
        return super.getRegisterId();
    }

    @Override
    public String getInstanceMatchId() {
        return getVersionAbleId();
    }

    @Override
    public String getVersionAbleId() {
        return "EAI|" + getAPIid();
    }
}
