/*
 * Turns compiled Spring MVC controller classes into API entries with a path and tags. resolver
 * reads each class file into memory, builds a metadata reader from the base class factory and
 * hands it to resolverPathRegex. That method merges the class-level @RequestMapping paths and
 * methods with each mapped method's own, takes the path from a shortcut annotation when needed,
 * and computes tags once per method. buildApi then pairs every class path with every method path,
 * one entry each.
 */
package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.loadbalance.condition.ConditionalOnDWAPi;
import com.drarenor.loadbalance.constant.DWLoadbalanceConstant;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.metadata.compress.DWCommonApiMetadata;
import com.drarenor.loadbalance.util.APITagUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Active only when the ConditionalOnDWAPi condition for the controller API name holds.
 */
@ConditionalOnDWAPi(DWLoadbalanceConstant.CONTROLLER_API_NAME)
public class ControllerApiCandidateV2 extends AbstractApiCandidateV2<DWCommonApiMetadata> {
    private Log log = LogFactory.getLog(ControllerApiCandidateV2.class);
    private String[] pathAnnotationNameArrary = {GetMapping.class.getName(), PostMapping.class.getName(), PutMapping.class.getName(), DeleteMapping.class.getName()};
    /**
     * Maps a request method to the class name of its shortcut annotation, so a mapping with
     * exactly one method can be looked up, e.g. GET to GetMapping. Only these five methods have an
     * entry.
     */
    private Map<RequestMethod, String> requestMethodStringMap = new HashMap<RequestMethod, String>() {{
        put(RequestMethod.GET, GetMapping.class.getName());
        put(RequestMethod.POST, PostMapping.class.getName());
        put(RequestMethod.PUT, PutMapping.class.getName());
        put(RequestMethod.DELETE, DeleteMapping.class.getName());
        put(RequestMethod.PATCH, PatchMapping.class.getName());
    }};

    @Override
    public List<DWCommonApiMetadata> resolverPathRegex(MetadataReader metadataReader, String rootPath) {
        List<DWCommonApiMetadata> apiMetadataList = new ArrayList<>();
        if (metadataReader.getAnnotationMetadata().hasAnnotation(RequestMapping.class.getName())) {
            Set<RequestMethod> classAllowMethod = new HashSet<>();
            Map<String, Object> classAttributes = metadataReader.getAnnotationMetadata().getAnnotationAttributes(RequestMapping.class.getName());
            // The class-level methods seed each method's allowMethod. An empty array adds nothing.
            RequestMethod[] classMethods = (RequestMethod[]) classAttributes.get("method");
            classAllowMethod.addAll(Arrays.asList(classMethods));

            // May be empty, in which case buildApi treats the class path as blank.
            String[] classPathArray = (String[]) classAttributes.get("path");

            // Read once and reused for every method, alongside each method's own DWVersionable.
            boolean classVersionAble = metadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName());

            metadataReader.getAnnotationMetadata().getAnnotatedMethods(RequestMapping.class.getName()).stream().forEach(methodMetadata -> {
                // Copied per method so that methods added for one handler do not carry over to the
                // next.
                Set<RequestMethod> allowMethod = new HashSet<>(classAllowMethod);
                Map<String, Object> methodAnnotationAttributes = methodMetadata.getAnnotationAttributes(RequestMapping.class.getName());
                String[] methodPathArray = (String[]) methodAnnotationAttributes.get("path");
                RequestMethod[] methods = (RequestMethod[]) methodAnnotationAttributes.get("method");
                // a single-method mapping without path may carry its path on the matching shortcut annotation
                if (ArrayUtils.isEmpty(methodPathArray) && methods.length == 1) {
                    // Example: methods {GET} gives the GetMapping name. Its attributes are null
                    // when the method lacks that exact annotation, and the code then falls through
                    // to the general case below.
                    String requestMethodString = requestMethodStringMap.get(methods[0]);
                    Map<String, Object> annotationAttributes = methodMetadata.getAnnotationAttributes(requestMethodString);
                    if (Objects.nonNull(annotationAttributes)) {
                        String[] methodPaths = (String[]) annotationAttributes.get("path");
                        allowMethod.add(methods[0]);
                        // Versioning needs the application switch, plus any one of the global
                        // switch, the class annotation or the method annotation.
                        int[] tags = getTags(allowMethod, appVersionAble() && (allVersionAble() || classVersionAble || methodMetadata.isAnnotated(DWVersionable.class.getName())));
                        apiMetadataList.addAll(buildApi(classPathArray, methodPaths, tags));
                        // Returns from the lambda only, so the loop continues with the next method
                        // and the general case is skipped for this one.
                        return;
                    }
                }
                // Union of the class and method methods. For example, class {} with method {GET,
                // POST} gives {GET, POST}, and both empty gives an empty set.
                allowMethod.addAll(Arrays.asList(methods));
                int[] tags = getTags(allowMethod, appVersionAble() && (allVersionAble() || classVersionAble || methodMetadata.isAnnotated(DWVersionable.class.getName())));

                apiMetadataList.addAll(buildApi(classPathArray, methodPathArray, tags));
            });
        }
        return apiMetadataList;
    }

    /**
     * Builds one entry per pair of class path and method path. An empty array becomes a single
     * blank path, so at least one entry is returned. Every entry gets the same tags array
     * instance.
     */
    private List<DWCommonApiMetadata> buildApi(String[] classPathArray, String[] methodPathArray, int[] tags) {
        if (ArrayUtils.isEmpty(classPathArray)) {
            classPathArray = new String[]{""};
        }
        if (ArrayUtils.isEmpty(methodPathArray)) {
            methodPathArray = new String[]{""};
        }
        List<DWCommonApiMetadata> apiMetadataList = new ArrayList<>();
        for (String classPath : classPathArray) {
            for (String methodPath : methodPathArray) {
                UriComponentsBuilder pathUriComponentsBuilder = UriComponentsBuilder.newInstance().path("/");
                // UriComponentsBuilder collapses repeated slashes, so class "user" with method
                // "list" builds //user/list, which comes out as /user/list.
                if (StringUtils.isNotBlank(classPath) && StringUtils.isNotBlank(methodPath)) {
                    pathUriComponentsBuilder.path("/").path(classPath).path("/").path(methodPath);
                } else if (StringUtils.isBlank(classPath)) {
                    // With a blank class path, "" and "list" give /list, and "" and "" give /.
                    pathUriComponentsBuilder.path("/").path(classPath).path("/").path(methodPath);
                } else {
                    // A non-blank class path with a blank method path keeps only the class path,
                    // e.g. /user rather than /user/.
                    pathUriComponentsBuilder.path("/").path(classPath);
                }
                DWCommonApiMetadata dwCommonApiMetadata = new DWCommonApiMetadata(pathUriComponentsBuilder.build().getPath(), tags);
                apiMetadataList.add(dwCommonApiMetadata);
            }
        }
        return apiMetadataList;
    }


    @Override
    public List<DWCommonApiMetadata> resolver(List<DWTargetResource> targetResourceList) throws IOException {
        List<DWCommonApiMetadata> metadataList = new ArrayList<>();
        targetResourceList.stream().forEach(targetResource -> {
            for (Resource resource : targetResource.getResources()) {
                log.info("ControllerApiCandidateV2 resource:" + resource + " begin");
                MetadataReader metadataReader = null;
                try (InputStream inputStream = resource.getInputStream()) {
                    // The whole class file is read into memory, the reader is built on a copy of
                    // those bytes, and the stream is closed when the try block ends.
                    byte[] bytes = IOUtils.toByteArray(inputStream);
                    ByteArrayResource classbytesResource = new ByteArrayResource(bytes.clone());
                    metadataReader = getMetadataReaderFactory().getMetadataReader(classbytesResource);
                    metadataList.addAll(resolverPathRegex(metadataReader, targetResource.getPrefix()));
                } catch (Throwable e) {
                    log.error("getMetadataReader faile resource:" + resource.getDescription() + "classResouce:" + resource.getDescription(), e);
                }
                log.info("ControllerApiCandidateV2 resource:" + resource + " end");
            }
        });
        return metadataList;
    }


    @Override
    public int[] processBaseTages(int[] baseTags) {
        if (ArrayUtils.isEmpty(baseTags)) {
            throw new IllegalArgumentException("tags must not be empty");
        }
        baseTags[0] += APITagUtils.COMMON_VALUE;
        return baseTags;
    }
}
