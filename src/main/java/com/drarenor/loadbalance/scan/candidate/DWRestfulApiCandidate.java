/*
 * Turns each interface that directly extends DWService into restful service paths under
 * /restful/service/{rootPath}/. The interface name gives the resource segment. Each method
 * contributes paths built from its full name. When the name starts with an HTTP verb, it also
 * contributes paths built from the rest of the name after that verb. Method names come from
 * re-reading the class file with a MethodsMetadataReader, while the passed MetadataReader serves
 * the class-level checks. Every path is versionable when the interface or that method carries
 * DWVersionable.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.app.service.DWService;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.CommonApiMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.type.MethodMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.data.type.classreading.MethodsMetadataReader;
import org.springframework.data.type.classreading.MethodsMetadataReaderFactory;
import org.springframework.web.bind.annotation.RequestMethod;

public class DWRestfulApiCandidate extends AbstractVersionApiCandidate {

    private static Log log = LogFactory.getLog(DWRestfulApiCandidate.class);


    private static String REQUEST_PATH_PREFIX = "/restful/service/";

    /**
     * 资源接口方法中的请求类型前缀 用于拼接url
     */
    private static String[] REQUEST_TYPE_WITHOUT_POST = new String[]{RequestMethod.GET.toString().toLowerCase(),
            RequestMethod.POST.toString().toLowerCase(),
            RequestMethod.PATCH.toString().toLowerCase(),
            RequestMethod.PUT.toString().toLowerCase(),
            RequestMethod.DELETE.toString().toLowerCase()};

    /**
     * Kept per instance and reached through getMethodsMetadataReaderFactory, which
     * resolverPathRegex calls instead of reading the field directly.
     */
    MethodsMetadataReaderFactory methodsMetadataReaderFactory = new MethodsMetadataReaderFactory();

    @Override
    public List<ApiMetadata>  resolverPathRegex(MetadataReader metadataReader, String rootPath) {
        List<ApiMetadata> apiMetadataList = new ArrayList<>();

        // 只处理DWService子类
        if(metadataReader.getClassMetadata().isInterface()
                && Arrays.stream(metadataReader.getClassMetadata().getInterfaceNames()).filter(interfaceName-> DWService.class.getName().equals(interfaceName))
                .findAny().isPresent()){

            // 获取类名
            String[] classNameSplit = metadataReader.getClassMetadata().getClassName().split("\\.");
            // The simple name is the last dot-separated part, e.g. a.b.IUserService gives
            // IUserService.
            String intetfaceSimpleName = classNameSplit[classNameSplit.length - 1];

            // 如果接口名称为IxxxService 兼容restful资源路径
            String resourceRegexStr = "I[^a-z]\\S{1,}Service";
            String[] resourceArray = new String[]{};
            String[] resourcePathArray = null;
            if(intetfaceSimpleName.matches(resourceRegexStr)){
                String resouceName = intetfaceSimpleName.substring(1,intetfaceSimpleName.length()-7);
                resourcePathArray = new String[]{intetfaceSimpleName
                        ,resouceName,resouceName.substring(0,1).toLowerCase()+resouceName.substring(1)};
                resourceArray = new String[]{resouceName,resouceName.substring(0,1).toLowerCase()+resouceName.substring(1)};
            }else{
                // Names that do not match leave resourceArray empty. Such interfaces get no
                // verb-stripped paths, only full-method-name paths under the interface name.
                resourcePathArray = new String[]{intetfaceSimpleName};
            }

            // 如果类型上有版本控制 则类中所有方法设置为成版本控制
            boolean isAllVersionable = false;
            if(metadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName())){
                isAllVersionable = true;
            }

            // 重新读取类文件 获取class中methodmetadata
            MethodsMetadataReader methodsMetadataReader = null;

            try {
                // If the class cannot be re-read, the error is logged and the interface yields no
                // paths at all.
                methodsMetadataReader = getMethodsMetadataReaderFactory().getMetadataReader(metadataReader.getResource());
            } catch (IOException e) {
                log.error("read classMethodMetadata failure  module:" +rootPath + "className:"+metadataReader.getClassMetadata().getClassName(),e);
            }

            if(null!=methodsMetadataReader) {
                Set<MethodMetadata> methodMetadataSet = methodsMetadataReader.getMethodsMetadata().getMethods();
                for (MethodMetadata methodMetadata : methodMetadataSet) {

                    // Prefixes are tried in array order, and the break stops at the first match,
                    // so a method gets verb-stripped paths for one verb at most; getList gives the
                    // remainder List.
                    for (String requestTyep : REQUEST_TYPE_WITHOUT_POST) {
                        if (methodMetadata.getMethodName().startsWith(requestTyep)) {
                            String subMethod = methodMetadata.getMethodName().substring(requestTyep.length());
                            for(String resouce : resourceArray){
                                // replaceAll trims the trailing slash when the method name is just
                                // the verb, e.g. get on IUserService in module demo gives
                                // /restful/service/demo/User.
                                apiMetadataList.add(new CommonApiMetadata((REQUEST_PATH_PREFIX + rootPath + "/" + resouce + "/" + subMethod).replaceAll("/$", ""), isAllVersionable || methodMetadata.isAnnotated(DWVersionable.class.getName())));
                                // The lowercase-first variant is skipped for an empty remainder,
                                // where substring(0,1) could not run; getList adds .../User/list
                                // besides .../User/List.
                                if(StringUtils.isNotBlank(subMethod)){
                                    apiMetadataList.add(new CommonApiMetadata((REQUEST_PATH_PREFIX + rootPath + "/" + resouce + "/" + subMethod.substring(0,1).toLowerCase()+subMethod.substring(1))
                                            , isAllVersionable || methodMetadata.isAnnotated(DWVersionable.class.getName())));
                                }
                            }
                            break;
                        }
                    }

                    // 增加原方法名称的路径
                    for(String resouceNam : resourcePathArray) {
                        // Added for every method, verb or not: IUserService with getList gives
                        // .../IUserService/getList, .../User/getList and .../user/getList.
                        apiMetadataList.add(new CommonApiMetadata(REQUEST_PATH_PREFIX + rootPath + "/" + resouceNam + "/" + methodMetadata.getMethodName()
                                , isAllVersionable || methodMetadata.isAnnotated(DWVersionable.class.getName())));
                    }
                }
            }

        }

        return apiMetadataList;
    }


    MethodsMetadataReaderFactory getMethodsMetadataReaderFactory() {
        return methodsMetadataReaderFactory;
    }

}
