/*
 * Runs when a class carrying DWPathScan is processed by Spring's import mechanism. It collects the
 * packages to scan, merges them with any already in the environment, and publishes the merged list
 * as a new highest-priority property source. It then imports both controller candidate classes in
 * every case. Spring calls setEnvironment before selectImports, so the environment is set by the
 * time the merge runs.
 */
package com.drarenor.loadbalance.scan;

import com.drarenor.loadbalance.scan.candidate.ControllerApiCandidate;
import com.drarenor.loadbalance.scan.candidate.v2.ControllerApiCandidateV2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.StandardAnnotationMetadata;
import org.springframework.util.CollectionUtils;

public class DWImportSelector implements ImportSelector, EnvironmentAware {
    private final static String SCAN_PATHS_PROPERTY_SOURCE_NAME = "drarenor.service.path.version.scan.property";
    public final static String SCAN_PATHS_KEY = "drarenor.service.path.version.scan.packages";

    private Environment environment;

    @Override
    public String[] selectImports(AnnotationMetadata annotationMetadata) {
        AnnotationAttributes annoAttrs = AnnotationAttributes.fromMap(
                annotationMetadata.getAnnotationAttributes(DWPathScan.class.getName()));

        String[] basePackages = annoAttrs.getStringArray("basePackage");

        // With no basePackage given, the package of the annotated class is used, but only when the
        // metadata is reflection-based and can return that class.
        if (basePackages.length == 0 && StandardAnnotationMetadata.class.isInstance(annotationMetadata)) {
            basePackages = new String[]{((StandardAnnotationMetadata) annotationMetadata).getIntrospectedClass().getPackage().getName()};
        }
        // Only a ConfigurableEnvironment accepts new property sources; with any other environment
        // the packages are not published, but the imports are still returned.
        if (ConfigurableEnvironment.class.isInstance(this.getEnvironment())) {
            ConfigurableEnvironment configEnv = (ConfigurableEnvironment) this.getEnvironment();

            // An earlier run's list is read back here, so several DWPathScan classes add up their
            // packages instead of replacing each other.
            List prePropertyList = configEnv.getProperty(SCAN_PATHS_KEY, List.class);
            // The HashSet drops duplicate packages, and the published list follows hash order
            // rather than declaration order.
            Set<String> packageSet = new HashSet<>();

            if (!CollectionUtils.isEmpty(prePropertyList)) {
                prePropertyList.stream().forEach(o -> packageSet.add(o.toString()));
            }
            LinkedHashMap<String, Object> propertyMap = new LinkedHashMap<>();
            List<String> packageList = new ArrayList<>();
            for (String basePackage : basePackages) {
                packageSet.add(basePackage);
            }
            packageList.addAll(packageSet);
            propertyMap.put(SCAN_PATHS_KEY, packageList);
            MapPropertySource propertySource = new MapPropertySource(SCAN_PATHS_PROPERTY_SOURCE_NAME, propertyMap);
            // addFirst puts this source ahead of all others, so reading SCAN_PATHS_KEY returns the
            // merged list even if application properties also define it.
            configEnv.getPropertySources().addFirst(propertySource);
        }

        // Both candidate classes are imported whether or not any packages were found.
        return new String[]{ControllerApiCandidate.class.getName(), ControllerApiCandidateV2.class.getName()};
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Environment getEnvironment() {
        return this.environment;
    }
}
