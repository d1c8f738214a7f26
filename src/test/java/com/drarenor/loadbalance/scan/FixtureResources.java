/*
 * Gives ScanV1Test and ScanV2Test one shared input: the fixture.api class files from every
 * classpath root, found with the classpath*: pattern and wrapped in a single DWTargetResource.
 */
package com.drarenor.loadbalance.scan;

import com.drarenor.loadbalance.scan.candidate.DWTargetResource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * The compiled classes of fixture.api, as one module with the prefix "fixture".
 */
public class FixtureResources {

    public static List<DWTargetResource> classes() throws IOException {
        return Collections.singletonList(new DWTargetResource("fixture",
                Arrays.asList(new PathMatchingResourcePatternResolver().getResources("classpath*:fixture/api/*.class"))));
    }
}
