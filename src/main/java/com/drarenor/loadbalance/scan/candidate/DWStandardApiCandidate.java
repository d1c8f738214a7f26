/*
 * Builds /restful/standard/ paths for interfaces that carry DWRestfulService and directly extend
 * DWService. Each method annotated with DWRequestMapping yields one path. The path joins the
 * module root, the class-level mapping path and the method's mapping path. A path is versionable
 * when the interface or that method carries DWVersionable. Any other class, and any interface
 * method without DWRequestMapping, yields no path.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.restful.DWRequestMapping;
import com.drarenor.app.service.restful.DWRestfulService;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.CommonApiMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.type.MethodMetadata;
import org.springframework.core.type.classreading.MetadataReader;

public class DWStandardApiCandidate extends AbstractVersionApiCandidate{

    private static Log log = LogFactory.getLog(DWStandardApiCandidate.class);
    private static String REQUEST_PATH_PREFIX = "/restful/standard/";

    @Override
    public List<ApiMetadata> resolverPathRegex(MetadataReader metadataReader, String rootPath) {

        List<ApiMetadata> apiMetadataList = new ArrayList<>();

        // 只处理带@DWRestfulService注解的DWService子接口
        if(metadataReader.getClassMetadata().isInterface()
                && metadataReader.getAnnotationMetadata().hasAnnotation(DWRestfulService.class.getName())
                && Arrays.stream(metadataReader.getClassMetadata().getInterfaceNames()).filter(interfaceName-> DWService.class.getName().equals(interfaceName))
                .findAny().isPresent()){

            // Stays empty without a class-level DWRequestMapping, and the joined path then holds
            // two slashes: rootPath demo and method path list give /restful/standard/demo//list.
            String classRequestPath = "";
            if(metadataReader.getAnnotationMetadata().hasAnnotation(DWRequestMapping.class.getName())){
                Map<String,Object> classrequestMappingAttributes = metadataReader.getAnnotationMetadata().getAnnotationAttributes(DWRequestMapping.class.getName());
                classRequestPath = classrequestMappingAttributes.get("path").toString();
            }
            // class上是否有版本控制
            boolean classVersionPathFlag = false;
            if(metadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName())){
                classVersionPathFlag = true;
            }

            // Only methods annotated with DWRequestMapping are read; their path attribute is
            // appended through string concatenation.
            Set<MethodMetadata> annotatedMethods = metadataReader.getAnnotationMetadata().getAnnotatedMethods(DWRequestMapping.class.getName());
            for (MethodMetadata methodMetadata:annotatedMethods) {

                // Both branches build the same path text. They differ only in whether the method's
                // own DWVersionable is consulted.
                if(classVersionPathFlag){
                    // 只要类上有版本控制则所有prefix 设置成带版本控制
                    apiMetadataList.add(new CommonApiMetadata(REQUEST_PATH_PREFIX + rootPath + "/" + classRequestPath+"/"+methodMetadata.getAnnotationAttributes(DWRequestMapping.class.getName()).get("path"),true));
                }else {
                    apiMetadataList.add(new CommonApiMetadata(REQUEST_PATH_PREFIX + rootPath + "/" + classRequestPath+"/"+methodMetadata.getAnnotationAttributes(DWRequestMapping.class.getName()).get("path")
                            , methodMetadata.isAnnotated(DWVersionable.class.getName())));
                }

            }
        }
        return apiMetadataList;
    }
}
