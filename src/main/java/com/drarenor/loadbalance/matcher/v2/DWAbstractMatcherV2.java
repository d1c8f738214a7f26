/*
 * Gives V2 matchers a check that the first element of a tag array carries every bit of the version
 * flag.
 */
package com.drarenor.loadbalance.matcher.v2;

import com.drarenor.loadbalance.util.APITagUtils;

public abstract class DWAbstractMatcherV2 implements DWMatcherV2 {
    /**
     * 判断是否带了版本号
     */
    protected boolean isVersionAble(int[] tags) {
        int tag = tags[0];
        return APITagUtils.VERSION_VALUE == (tag & APITagUtils.VERSION_VALUE);
    }
}
