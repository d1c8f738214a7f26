/*
 * Contract for scanners that read module class resources into candidate API metadata. Its
 * closeResource releases file locks left open while reading.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.loadbalance.scan.metadata.ApiMetadata;

import java.io.IOException;
import java.util.List;

public interface VersionApiCandidate {
    /**
     * 解析候选API列表
     * @param moduleTargetMap 模块打包jar,含有目录结构的class文件 和class字节数组
     * @return 候选列表
     */
    List<ApiMetadata> resolver(List<DWTargetResource> moduleTargetMap) throws IOException;

    /**
     * 关闭读取文件过程中造成的文件的只读锁定
     */
    void closeResource();
}
