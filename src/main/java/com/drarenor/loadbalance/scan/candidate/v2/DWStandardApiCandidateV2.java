/*
 * Turns annotated REST service interfaces into entries whose path joins the root path, the
 * interface's DWRequestMapping path and each method's DWRequestMapping path. An interface
 * qualifies only if it has DWRestfulService and directly extends DWService. Each method's
 * DWRequestMethod values are converted to Spring RequestMethod values before its tags are
 * computed.
 */
package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.restful.DWRequestMapping;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.app.service.restful.DWRestfulService;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.compress.DWCommonApiMetadata;
import com.drarenor.loadbalance.util.APITagUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.core.type.MethodMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class DWStandardApiCandidateV2 extends AbstractApiCandidateV2<DWCommonApiMetadata> {

    @Override
    public List<DWCommonApiMetadata> resolverPathRegex(MetadataReader classMetadataReader, String rootPath) {
        List<DWCommonApiMetadata> apiMetadataList = new ArrayList<>();
        // All three tests must pass, otherwise the returned list is empty.
        if (classMetadataReader.getClassMetadata().isInterface() && classMetadataReader.getAnnotationMetadata().hasAnnotation(DWRestfulService.class.getName()) && Arrays.stream(classMetadataReader.getClassMetadata().getInterfaceNames()).filter(interfaceName -> DWService.class.getName().equals(interfaceName)).findAny().isPresent()) {
            // Stays blank when the interface has no DWRequestMapping, and the builder then
            // collapses the extra slash.
            String classRequestPath = "";
            if (classMetadataReader.getAnnotationMetadata().hasAnnotation(DWRequestMapping.class.getName())) {
                Map<String, Object> classrequestMappingAttributes = classMetadataReader.getAnnotationMetadata().getAnnotationAttributes(DWRequestMapping.class.getName());
                classRequestPath = classrequestMappingAttributes.get("path").toString();
            }
            boolean classVersionAble = classMetadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName());
            // Only methods that carry DWRequestMapping count. Other interface methods give no
            // entry.
            Set<MethodMetadata> annotatedMethods = classMetadataReader.getAnnotationMetadata().getAnnotatedMethods(DWRequestMapping.class.getName());
            for (MethodMetadata methodMetadata : annotatedMethods) {
                Map<String, Object> methodAttributes = methodMetadata.getAnnotationAttributes(DWRequestMapping.class.getName());
                String methodPath = methodAttributes.get("path").toString();
                // Example: rootPath demo, class path user and method path get give /demo/user/get.
                // With a blank class path, /demo//get collapses to /demo/get.
                UriComponents uriComponents = UriComponentsBuilder.newInstance().path("/").path(rootPath).path("/").path(classRequestPath).path("/").path(methodPath).build();
                DWRequestMethod[] dwRequestMethods = (DWRequestMethod[]) methodAttributes.get("method");
                // Versioned when the application switch is on and any of the global switch, the
                // class annotation or the method annotation applies.
                int[] tags = getTags(switchRequestMethod(dwRequestMethods), appVersionAble() && (allVersionAble() || classVersionAble || methodMetadata.isAnnotated(DWVersionable.class.getName())));
                apiMetadataList.add(new DWCommonApiMetadata(uriComponents.getPath(), tags));
            }
        }
        return apiMetadataList;
    }

    /**
     * Maps each value through APITagUtils.switchMethod into a set, so repeats collapse and an
     * empty array gives an empty set.
     */
    private Set<RequestMethod> switchRequestMethod(DWRequestMethod... dwRequestMethods) {
        Set<RequestMethod> requestMethodSet = new HashSet<>();
        for (DWRequestMethod dwRequestMethod : dwRequestMethods) {
            requestMethodSet.add(APITagUtils.switchMethod(dwRequestMethod));
        }
        return requestMethodSet;
    }

    @Override
    public int[] processBaseTages(int[] baseTags) {
        if (ArrayUtils.isEmpty(baseTags)) {
            throw new IllegalArgumentException("tags must not be empty");
        }
        // Rejects null or empty input. Otherwise it adds RESTFUL_STANDARD_VALUE to element 0 in
        // place and returns the same array.
        baseTags[0] += APITagUtils.RESTFUL_STANDARD_VALUE;
        return baseTags;
    }
}
