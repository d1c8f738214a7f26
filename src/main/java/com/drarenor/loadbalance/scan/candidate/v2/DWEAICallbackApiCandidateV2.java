/*
 * Turns service interfaces into EAI callback entries, one per EAICallback-annotated method, keyed
 * by that annotation's id. Only interfaces that directly extend DWService are scanned. Every entry
 * is tagged with POST as its only request method.
 */
package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.eai.EAICallback;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.compress.DWCommonApiMetadata;
import com.drarenor.loadbalance.util.APITagUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.web.bind.annotation.RequestMethod;

public class DWEAICallbackApiCandidateV2 extends AbstractApiCandidateV2<DWCommonApiMetadata> {
    @Value("${dwallVersionAble:false}")
    private boolean allVersionAble;
    /**
     * Static set shared by all instances. Its single POST method is what getTags receives for each
     * callback.
     */
    private static Set<RequestMethod> allowMethods = new HashSet<RequestMethod>() {{
        add(RequestMethod.POST);
    }};

    @Override
    public List<DWCommonApiMetadata> resolverPathRegex(MetadataReader classMetadataReader, String rootPath) {
        List<DWCommonApiMetadata> apiMetadataList = new ArrayList<>();
        if (classMetadataReader.getClassMetadata().isInterface() && Arrays.stream(classMetadataReader.getClassMetadata().getInterfaceNames()).filter(interfaceName -> DWService.class.getName().equals(interfaceName)).findAny().isPresent()) {
            boolean classVersionAble = classMetadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName());
            apiMetadataList.addAll(getEaiServiceId(classMetadataReader, EAICallback.class, "id", classVersionAble));
        }
        return apiMetadataList;
    }


    private List<DWCommonApiMetadata> getEaiServiceId(MetadataReader classMetadataReader, Class annotation, String attributeName, boolean versionAble) {
        List<DWCommonApiMetadata> apiMetadataList = new ArrayList<>();
        // getAnnotatedMethods finds the callback methods. Each method's id is converted with
        // toString and paired with its own tags array.
        classMetadataReader.getAnnotationMetadata().getAnnotatedMethods(annotation.getName()).stream().forEach(methodMetadata -> {
            String id = methodMetadata.getAnnotationAttributes(annotation.getName()).get(attributeName).toString();
            // Needs the application switch, and then the global switch, the interface's
            // DWVersionable or the method's DWVersionable.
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
        // Rejects a null or empty array with IllegalArgumentException. Otherwise it adds
        // EAI_CALLBACK_VALUE to element 0 in place and returns that array.
        baseTags[0] += APITagUtils.EAI_CALLBACK_VALUE;
        return baseTags;
    }
}
