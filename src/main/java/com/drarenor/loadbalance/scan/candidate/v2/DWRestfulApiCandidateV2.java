/*
 * Turns service interfaces that directly extend DWService into REST entries, one per method, with
 * the path /rootPath/InterfaceSimpleName/methodName. The class reader passed in only decides
 * whether the interface qualifies. The method list comes from a second reader that
 * MethodsMetadataReaderFactory builds over the same class resource.
 */
package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.app.service.DWService;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.compress.DWCommonApiMetadata;
import com.drarenor.loadbalance.util.APITagUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.type.MethodMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.data.type.classreading.MethodsMetadataReader;
import org.springframework.data.type.classreading.MethodsMetadataReaderFactory;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class DWRestfulApiCandidateV2 extends AbstractApiCandidateV2<DWCommonApiMetadata> {
    private static Log log = LogFactory.getLog(DWRestfulApiCandidateV2.class);
    /**
     * One factory per instance, returned by getMethodsMetadataReaderFactory.
     */
    MethodsMetadataReaderFactory methodsMetadataReaderFactory = new MethodsMetadataReaderFactory();

    @Override
    public List<DWCommonApiMetadata> resolverPathRegex(MetadataReader classMetadataReader, String rootPath) {
        List<DWCommonApiMetadata> apiMetadataList = new ArrayList<>();
        if (classMetadataReader.getClassMetadata().isInterface() && Arrays.stream(classMetadataReader.getClassMetadata().getInterfaceNames()).filter(interfaceName -> DWService.class.getName().equals(interfaceName)).findAny().isPresent()) {
            String[] classNameSplit = classMetadataReader.getClassMetadata().getClassName().split("\\.");
            // Takes the last segment after a dot, e.g. com.demo.IUserService gives IUserService.
            String intetfaceSimpleName = classNameSplit[classNameSplit.length - 1];
            boolean classVersionAble = classMetadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName());
            MethodsMetadataReader methodsMetadataReader = null;
            try {
                // A read failure is only logged. The reader then stays null and the interface
                // contributes no entries.
                methodsMetadataReader = getMethodsMetadataReaderFactory().getMetadataReader(classMetadataReader.getResource());
            } catch (IOException e) {
                log.error("read classMethodMetadata failure  module:" + rootPath + "className:" + classMetadataReader.getClassMetadata().getClassName(), e);
            }
            if (null != methodsMetadataReader) {
                // Every method the reader reports counts, annotated or not. Overloads share a
                // name, so they produce the same path, one entry each.
                for (MethodMetadata methodMetadata : methodsMetadataReader.getMethodsMetadata().getMethods()) {
                    // No request-method set is passed here. Versioning follows the same rule of
                    // application switch plus global switch, class annotation or method
                    // annotation.
                    int[] tags = getTags(null, appVersionAble() && (allVersionAble() || classVersionAble || methodMetadata.isAnnotated(DWVersionable.class.getName())));
                    // Example: rootPath demo, interface IUserService and method getUser give
                    // /demo/IUserService/getUser, with repeated slashes collapsed by the builder.
                    UriComponents uriComponents = UriComponentsBuilder.newInstance().path("/").path(rootPath).path("/").path(intetfaceSimpleName).path("/").path(methodMetadata.getMethodName()).build();
                    apiMetadataList.add(new DWCommonApiMetadata(uriComponents.getPath(), tags));
                }
            }
        }
        return apiMetadataList;
    }


    @Override
    public int[] processBaseTages(int[] baseTags) {
        if (ArrayUtils.isEmpty(baseTags)) {
            throw new IllegalArgumentException("tags must not be empty");
        }
        // Rejects null or empty input. Otherwise it adds RESTFUL_SERVICE_VALUE to element 0 in
        // place and returns the same array.
        baseTags[0] += APITagUtils.RESTFUL_SERVICE_VALUE;
        return baseTags;
    }

    MethodsMetadataReaderFactory getMethodsMetadataReaderFactory() {
        return methodsMetadataReaderFactory;
    }

}
