/*
 * Collects EAI service ids from interfaces that directly extend DWService. Each method annotated
 * with EAIService or EAICallback gives one EAIMetadata. Its id is the annotation's id attribute as
 * text. It is versionable when either the interface or that method carries DWVersionable. Any
 * other class yields an empty list.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.eai.EAICallback;
import com.drarenor.app.service.eai.EAIService;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.EAIMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.type.classreading.MetadataReader;

/**
 * getInterfaceNames lists only the direct superinterfaces, so an interface that reaches DWService
 * through another interface is not scanned here.
 */
public class DWEAIApiCandidate extends AbstractVersionApiCandidate {
    private Log log = LogFactory.getLog(DWEAIApiCandidate.class);

    @Override
    public List<ApiMetadata> resolverPathRegex(MetadataReader classMetadataReader, String rootPath) {
        List<ApiMetadata> apiMetadataList = new ArrayList<>();


        // 只处理DWService子类
        if(classMetadataReader.getClassMetadata().isInterface()
                && Arrays.stream(classMetadataReader.getClassMetadata().getInterfaceNames()).filter(interfaceName-> DWService.class.getName().equals(interfaceName))
                .findAny().isPresent()){

                // 查找所有的EAI service 方法
            apiMetadataList.addAll(getEaiServiceId(classMetadataReader, EAIService.class, "id",classMetadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName())));
            // Service ids and callback ids go into the same list, services first. A method
            // carrying both annotations therefore appears twice.
            apiMetadataList.addAll(getEaiServiceId(classMetadataReader, EAICallback.class, "id",classMetadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName())));

        }

        return apiMetadataList;
    }

    private List<ApiMetadata> getEaiServiceId(MetadataReader classMetadataReader, Class annotation, String attributeName,boolean versionAble){

        // versionAble is the class-level flag and is ORed with each method's own DWVersionable. A
        // method without it is still versionable when the interface has it.
        return classMetadataReader.getAnnotationMetadata()
                .getAnnotatedMethods(annotation.getName()).stream()
                .<ApiMetadata>map(methodMetadata -> {
                        // 获取注解参数
                        return new EAIMetadata(methodMetadata.getAnnotationAttributes(annotation.getName())
                                .get(attributeName).toString(),methodMetadata.isAnnotated(DWVersionable.class.getName())||versionAble);
                    }
                ).collect(Collectors.toList());
    }
}
