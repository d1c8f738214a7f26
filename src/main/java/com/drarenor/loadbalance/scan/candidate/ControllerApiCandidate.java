/*
 * Finds Spring MVC controller paths in the scanned classes and reports them as path metadata, with
 * the servlet context path put in front. A class counts only if it has a class-level
 * RequestMapping. If the class is also DWVersionable, each class path becomes one wildcard entry.
 * Otherwise each mapped method yields one exact path per pair of class path and method path,
 * marked by whether that method is DWVersionable.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.loadbalance.condition.ConditionalOnDWAPi;
import com.drarenor.loadbalance.constant.DWLoadbalanceConstant;
import com.drarenor.loadbalance.scan.DWVersionable;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;
import com.drarenor.loadbalance.scan.metadata.CommonApiMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@ConditionalOnDWAPi(DWLoadbalanceConstant.CONTROLLER_API_NAME)
public class ControllerApiCandidate extends AbstractVersionApiCandidate {
    private Log log = LogFactory.getLog(ControllerApiCandidate.class);
    private String contextPath;
    /**
     * Methods are searched once per name in this order, so a method carrying two of these
     * annotations is reported once for each.
     */
    private String[] pathAnnotationNameArrary = new String[]{
            GetMapping.class.getName(),
            PostMapping.class.getName(),
            PutMapping.class.getName(),
            DeleteMapping.class.getName(),
            RequestMapping.class.getName()};

    public ControllerApiCandidate(ServerProperties serverProperties) {
        // An unset context path becomes the empty string, so the paths built below start at "/".
        this.contextPath = StringUtils.hasLength(serverProperties.getServlet().getContextPath()) ? serverProperties.getServlet().getContextPath() : "";
    }

    /**
     * Unlike the parent, this scans every target whether or not it has a prefix and does not merge
     * results by class name.
     */
    @Override
    public List<ApiMetadata> resolver(List<DWTargetResource> targetResourceList) throws IOException {
        List<ApiMetadata> metadataList = new ArrayList<>();
        // Every target is scanned, and its prefix is passed on unchanged even when it is null or
        // empty.
        targetResourceList.stream().forEach(targetResource -> {
            for (Resource resource : targetResource.getResources()) {
                log.info("ControllerApiCandidate resource:" + resource + " begin");
                List<Resource> jarFileClassResouces = null;
                try {
                    jarFileClassResouces = this.extractClass(resource);
                } catch (IOException e) {
                    log.error("extractClass faile  resource: " + resource.getDescription(), e);
                    closeResource();
                    continue;
                }
                for (Resource classResouce : jarFileClassResouces) {
                    MetadataReader metadataReader = null;
                    try (InputStream inputStream = classResouce.getInputStream()) {
                        byte[] bytes = IOUtils.toByteArray(inputStream);
                        ByteArrayResource classbytesResource = new ByteArrayResource(bytes.clone());
                        metadataReader = getMetadataReaderFactory().getMetadataReader(classbytesResource);
                    } catch (Throwable e) {
                        log.error("getMetadataReader faile resource:" + resource.getDescription() + "classResouce:" + classResouce.getDescription(), e);
                        continue;
                    }
                    // Results are appended without merging, so a class found in two resources is
                    // reported twice.
                    metadataList.addAll(resolverPathRegex(metadataReader, targetResource.getPrefix()));
                }
                // Each resource's jar is closed before the next resource is extracted, so
                // currentJarFile only ever refers to one open jar.
                closeResource();
                log.info("ControllerApiCandidate resource:" + resource + " end");
            }
        });
        return metadataList;
    }

    @Override
    public List<ApiMetadata> resolverPathRegex(MetadataReader metadataReader, String prefix) {
        // Classes without a class-level RequestMapping, such as controllers mapped only on their
        // methods, yield nothing.
        if (metadataReader.getAnnotationMetadata().hasAnnotation(RequestMapping.class.getName())) {
            List<ApiMetadata> apiMetadataList = new ArrayList<>();
            Map<String, Object> requestMappingAttributes = metadataReader.getAnnotationMetadata().getAnnotationAttributes(RequestMapping.class.getName());
            String[] mappedRootPaths = (String[]) requestMappingAttributes.get("path");
            // A class mapping without a path maps its methods from the root.
            String[] rootPathArray = mappedRootPaths.length == 0 ? new String[]{""} : mappedRootPaths;

            if (metadataReader.getAnnotationMetadata().hasAnnotation(DWVersionable.class.getName())) {
                for (String rootPath : rootPathArray) {
                    String apiPth = (contextPath + "/" + rootPath + "/**").replaceAll("/+", "/");
                    apiMetadataList.add(new CommonApiMetadata(apiPth));
                }
                return apiMetadataList;
            } else {
                for (String annotationName : pathAnnotationNameArrary) {
                    metadataReader.getAnnotationMetadata().getAnnotatedMethods(annotationName).stream()
                            .forEach(requestMethodMetadata -> {
                                Map<String, Object> handleAttributes = requestMethodMetadata.getAnnotationAttributes(annotationName);
                                String[] pathArray = null;
                                // Methods whose attributes come back null add no path.
                                if (handleAttributes != null) {
                                    pathArray = (String[]) handleAttributes.get("path");
                                    // A method mapping without a path serves the class path.
                                    pathArray = pathArray.length == 0 ? new String[]{""} : pathArray;
                                    for (String rootPath : rootPathArray) {
                                        for (String path : pathArray) {
                                            // Example: contextPath "/app", root "order" or
                                            // "/order" and method path "list" give
                                            // "/app/order/list", repeated slashes made one. An empty
                                            // method path gives "/app/order/", which is trimmed to
                                            // "/app/order" below.
                                            String registerPath = (contextPath + "/" + rootPath + "/" + path).replaceAll("/+", "/");
                                            registerPath = registerPath.endsWith("/") ? registerPath.substring(0, registerPath.length() - 1) : registerPath;
                                            // Example: empty contextPath, root and method path
                                            // give "/", which the trim above turns into "", and
                                            // this restores it to "/".
                                            if (!registerPath.startsWith("/")) {
                                                registerPath = "/" + registerPath;
                                            }
                                            // The flag is true only when the method itself carries
                                            // DWVersionable; the class is already known not to.
                                            apiMetadataList.add(new CommonApiMetadata(registerPath, requestMethodMetadata.isAnnotated(DWVersionable.class.getName())));
                                        }
                                    }
                                }
                            });
                }
            }
            return apiMetadataList;
        }
        return new ArrayList<>();
    }
}
