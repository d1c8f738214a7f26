/*
 * Turns service interfaces into EAI API entries keyed by the id of each EAIService-annotated
 * method rather than by a URI path. resolverPathRegex accepts an interface only when it directly
 * extends DWService. getEaiServiceId then builds one entry per annotated method, with POST as its
 * only request method.
 */
package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.eai.EAIService;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.compress.DWCommonApiMetadata;
import com.drarenor.loadbalance.util.APITagUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.web.bind.annotation.RequestMethod;

public class DWEAIApiCandidateV2 extends AbstractApiCandidateV2<DWCommonApiMetadata> {
    /**
     * Static and shared by every instance. Every entry from this class is tagged with POST alone.
     */
    private static Set<RequestMethod> allowMethods = new HashSet<RequestMethod>() {{
        add(RequestMethod.POST);
    }};

    @Override
    public List<DWCommonApiMetadata> resolverPathRegex(MetadataReader classMetadataReader, String rootPath) {
        List<DWCommonApiMetadata> apiMetadataList = new ArrayList<>();
        if (classMetadataReader.getClassMetadata().isInterface() && Arrays.stream(classMetadataReader.getClassMetadata().getInterfaceNames()).filter(interfaceName -> DWService.class.getName().equals(interfaceName)).findAny().isPresent()) {
            boolean classVersionAble = classMetadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName());
            apiMetadataList.addAll(getEaiServiceId(classMetadataReader, EAIService.class, "id", classVersionAble));
        }
        return apiMetadataList;
    }

    private List<DWCommonApiMetadata> getEaiServiceId(MetadataReader classMetadataReader, Class annotation, String attributeName, boolean versionAble) {
        List<DWCommonApiMetadata> apiMetadataList = new ArrayList<>();
        classMetadataReader.getAnnotationMetadata().getAnnotatedMethods(annotation.getName()).stream().forEach(methodMetadata -> {
            // The attribute value is turned into text with toString, and that text becomes the
            // entry's key.
            String id = methodMetadata.getAnnotationAttributes(annotation.getName()).get(attributeName).toString();
            // Versioned only if the application switch is on and at least one of the global
            // switch, the interface annotation or the method annotation is set.
            int[] tags = getTags(allowMethods, appVersionAble() && (allVersionAble() || versionAble || methodMetadata.isAnnotated(DWVersionable.class.getName())));
            apiMetadataList.add(new DWCommonApiMetadata(id, tags));
        });
        return apiMetadataList;
    }

    @Override
    public int[] processBaseTages(int[] baseTags) {
        if (ArrayUtils.isEmpty(baseTags)) {
            throw new IllegalArgumentException("tags must not be empty");
        }
        // Rejects a null or empty array. Otherwise it adds EAI_VALUE to element 0 in place and
        // returns the same array.
        baseTags[0] += APITagUtils.EAI_VALUE;
        return baseTags;
    }
}
