/*
 * Turns module class files, found on disk, in jars or in jars nested inside jars, into API
 * metadata through a subclass's resolverPathRegex. extractClass gathers class resources; those
 * streaming straight from an open jar must be consumed by resolver before closeResource closes
 * that jar. setEnvironment fills two static versioning flags shared by every instance. getTags
 * sums request-method and version tags, then lets a subclass adjust them in processBaseTages.
 */
package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.drarenor.loadbalance.util.APITagUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMethod;

public abstract  class AbstractApiCandidateV2<T extends DWAPiMetadata> implements DWApiCandidate<T> ,EnvironmentAware {
    private static Log log = LogFactory.getLog(AbstractApiCandidateV2.class);
    private AntPathMatcher antPathMatcher = new AntPathMatcher();
    /**
     * Static, so one reader factory serves all subclasses and instances.
     */
    private static MetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory();
    /**
     * 当前处理的jarFile 便于关闭文件句柄
     */
    public AtomicReference<JarFile> currentJarFile = new AtomicReference<>();

    // 是否开启版本化
    private static boolean appVersionAble =false;

    // api是否全部版本化
    private static boolean allVersionAble =false;

    /**
     * Reads a static flag set in setEnvironment, so once any instance enables it, it stays true
     * for every instance.
     */
    public boolean appVersionAble(){
        return appVersionAble;
    }

    public boolean allVersionAble(){
        return allVersionAble;
    }

    /**
     * 开启版本化需要配置dwappVersion 设置module对应版本项目
     * @param environment
     */
    @Override
    public void setEnvironment(Environment environment) {
        // appVersionAble turns on when dwappVersion is set to anything but default. Neither flag
        // is ever reset to false in this method.
        if(null!=environment.getProperty("dwappVersion")
                && !"default".equals(environment.getProperty("dwappVersion"))){
            appVersionAble = true;
        }
        // Checked after appVersionAble, so dwallVersionAble=true only takes effect with an active
        // dwappVersion. For example, dwallVersionAble=TRUE with dwappVersion=default leaves both
        // flags false.
        if("true".equalsIgnoreCase(environment.getProperty("dwallVersionAble"))
                && appVersionAble){
            allVersionAble = true;
        }
    }

    /**
     *子类处理资源路径
     * @param metadataReader class元数据
     * @param rootPath 模块根路径
     */
    public abstract List<T> resolverPathRegex(MetadataReader metadataReader, String rootPath);

    /**
     * 获取所有符合规范的接口资源路径
     * @param targetResourceList module下所有的class资源
     * @return
     * @throws IOException
     */
    @Override
    public List<T> resolver(List<DWTargetResource> targetResourceList) throws IOException {

        // 处理每个模块的 resource
        Map<String,List<T>> moduleApiMap = new HashMap<>();
        // Modules whose prefix is null, empty or blank are skipped entirely.
        targetResourceList.stream().filter(targetResource -> StringUtils.hasText(targetResource.getPrefix()))
                .forEach(targetResource->{
                    for(Resource resource : targetResource.getResources()){

                        try (InputStream inputStream = resource.getInputStream()) {
                            // 先读成字节数组再解析
                            // The stream is read fully once into bytes. Stream-backed resources
                            // cannot be read a second time.
                            byte[] bytes = IOUtils.toByteArray(inputStream);
                            Resource classbytesResource = new ByteArrayResource(bytes.clone());

                            MetadataReader metadataReader = getMetadataReaderFactory().getMetadataReader(classbytesResource);
                            // Results are keyed by prefix plus class name, so a class seen twice
                            // in one module keeps only the last result. Classes a subclass does
                            // not handle contribute an empty list.
                            moduleApiMap.put(targetResource.getPrefix()+metadataReader.getClassMetadata().getClassName(),resolverPathRegex(metadataReader,targetResource.getPrefix()));
                        } catch (Throwable e) {
                            // Any failure, even an Error, drops only this class; the scan
                            // continues with the next resource.
                            log.error("getMetadataReader faile ",e);
                        }
                    }
        });

        // The lists are flattened out of a HashMap, so the order of classes in the result is not
        // defined.
        return moduleApiMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * 根据resouce路径 获取所有的class文件resource
     * 递归查找所有的class resource
     * @param resource jar包的resource 或者jar包中文件的inputStream
     * @return
     * @throws IOException
     */
    public List<Resource> extractClass(Resource resource) throws IOException {

        List<Resource> classResouceList = new ArrayList<>();

        // Handles a file URL that is not a directory. Extensions other than .jar or .class yield
        // nothing, and a missing resource or another protocol ends with an empty list.
        if(resource.exists()
                && resource.getURL().getProtocol().equals("file")
                && !resource.getFile().isDirectory()){
            log.debug("file resource :"+resource+" to extractClass class is "+ resource.getClass()+" ");

            if(resource.getFilename().endsWith(".jar")){
                log.debug("jar resource :"+resource+" to extractClass ");

                List<Resource> jarFileClassResouces = getJarFileClassResouces(resource);
                log.debug("jar resource :"+resource+"extractClass length: " + jarFileClassResouces.size());

                classResouceList.addAll(jarFileClassResouces);
            }else if(resource.getFilename().endsWith(".class")){
                classResouceList.add(resource);
            }

        }else if(resource.exists() && resource.getURL().getProtocol().equals("jar")){
            log.debug("inner jar resource :"+resource+" to extractClass ");
            // jar中的jar class等资源
            JarURLConnection jarUrlConnection = (JarURLConnection)resource.getURL().openConnection();
            // A jar of its own, not the shared cached one, since closeResource closes it.
            jarUrlConnection.setUseCaches(false);
            // entryName is the path inside the jar that the URL points to. Only .class files under
            // it at any depth are kept, e.g. entry app matches app/x/Y.class.
            String entryName = jarUrlConnection.getEntryName();
            JarFile jarFile = jarUrlConnection.getJarFile();
            // Remembered so closeResource can close it. The resources added below stream from this
            // jar and must be read before then.
            currentJarFile.set(jarFile);
            Enumeration<JarEntry> entries = jarFile.entries();
            while(entries.hasMoreElements()){
                JarEntry jarEntry = entries.nextElement();
                if(getAntPathMatcher().match(entryName+"/**/*.class",jarEntry.getName())){
                    classResouceList.add(new InputStreamResource(jarFile.getInputStream(jarEntry)));
                }
            }
            log.debug("inner resource :"+resource+"extractClass length: " + classResouceList.size());
        }

        log.debug("resource :"+resource+" getclassLength:"+classResouceList.size());
        return classResouceList;
    }

    /**
     * Collects every .class entry of a jar on disk as a live entry stream. Classes inside nested
     * .jar entries are added as in-memory copies made by readStream.
     */
    private List<Resource> getJarFileClassResouces(Resource jarResource) throws IOException {
        List<Resource> classResourceList = new ArrayList<>();

        // Left open and stored in currentJarFile, because the class streams added below keep
        // reading from it until closeResource.
        JarFile jarFile = new JarFile(jarResource.getFile());
        currentJarFile.set(jarFile);
        Enumeration<JarEntry> entries = jarFile.entries();
        while(entries.hasMoreElements()){
            JarEntry jarEntry = entries.nextElement();

            // 内嵌jar 继续解压
            if(jarEntry.getName().endsWith(".jar")){
                // Nested jar classes are copied fully into byte arrays, so those resources do not
                // depend on this jar staying open.
                readStream(jarFile.getInputStream(jarEntry),classResourceList);
            }
            if(jarEntry.getName().endsWith(".class")){
                classResourceList.add(new InputStreamResource(jarFile.getInputStream(jarEntry)));
            }
        }

        return classResourceList;
    }

        /** 将InputStream转换成byte数组 */
        private static byte[] copyStream(InputStream in, ZipEntry entry) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // getSize is -1 when the entry does not record its size, which selects the
            // byte-by-byte branch.
            long size = entry.getSize();
            // 若有文件大小，则使用该大小作为限制条件
            if(size > -1)
            {
                byte[] buffer = new byte[4096];
                int n = 0;
                long count = 0;
                // Copies 4096-byte chunks until the entry ends or count reaches size. For size
                // 5000 it reads 4096, then 904, and the third read returns -1.
                while (-1 != (n = in.read(buffer)) && count < size)
                {
                    baos.write(buffer, 0, n);
                    count += n;
                }
            }
            else
            {
                while (true)
                {
                    // On a ZipInputStream, -1 marks the end of the current entry, so only this
                    // entry is copied.
                    int b = in.read();
                    if (b == -1)
                    {
                        break;
                    }
                    baos.write(b);
                }
            }
            baos.close();
            return baos.toByteArray();
        }
        /**
         * Walks a jar given as a stream. Each .class entry becomes an in-memory resource, and each
         * nested .jar entry is walked recursively, so classes at any depth end up in resourceList.
         */
        private List<Resource> readStream(InputStream jarFileInputStream, List<Resource> resourceList) throws IOException {
            ZipInputStream jarInputStream = new ZipInputStream(jarFileInputStream);
            byte[] byteArray = null;
            ZipEntry jarEntry = null;
            while (true) {
                try {
                    // An entry header that cannot be read ends the walk; entries already collected
                    // stay in the list.
                    if ((jarEntry = jarInputStream.getNextEntry()) == null) break;
                } catch (Throwable e) {
                    // 读取条目失败时结束解析
                    break;
                }
                if (jarEntry.getName().endsWith(".class")) {
                    byteArray = new byte[0];
                    try {
                        // A failed copy skips only this entry and moves on to the next one.
                        byteArray = copyStream(jarInputStream, jarEntry);
                    } catch (IOException e) {
                        continue;
                    }
                    InputStreamResource inputStreamSource = new InputStreamResource(new ByteArrayInputStream(byteArray));
                    resourceList.add(inputStreamSource);
                } else {

                    if (jarEntry.getName().endsWith(".jar")) {
                        byteArray = new byte[0];
                        try {
                            byteArray = copyStream(jarInputStream, jarEntry);
                        } catch (IOException e) {
                            continue;
                        }
                        // The nested jar's bytes are walked through a fresh stream over memory,
                        // adding to the same list.
                        readStream(new ByteArrayInputStream(byteArray), resourceList);
                    }
                }
            }
            // Closing the ZipInputStream also closes the stream it wraps: the outer jar's entry
            // stream or a byte array.
            jarInputStream.close();
            return resourceList;
        }

    /**
     * 计算tag值
     * @param allowedMehods
     * @return
     */
    @Override
    public int[] getTags(Set<RequestMethod> allowedMehods, boolean versionAble){

        int tag = 0;
        // CollectionUtils.isEmpty covers both null and an empty set, and both mean every request
        // method is allowed.
        if(CollectionUtils.isEmpty(allowedMehods)){
            // 未指定请求方法时使用全部请求方法的tag
            tag = APITagUtils.ALL_REQUEST_METHOD;
        }else {
            for (RequestMethod requestMethod : allowedMehods) {
                // The set holds each method once and their tags are summed, e.g. GET and POST give
                // getRequestTag(GET) + getRequestTag(POST).
                tag += APITagUtils.getRequestTag(requestMethod);
            }
        }

        // The version value is added on top of the method tag, whether the methods were given or
        // defaulted to all.
        if(versionAble){
            // 版本化tag
            tag += APITagUtils.VERSION_VALUE;
        }
        // The single tag is wrapped in a one-element array and handed to the subclass, whose
        // result is what callers receive.
        return processBaseTages(new int[]{tag});
    }

    /**
     * 子类处理公共TAG处理
     * @param tags
     * @return
     */
    public abstract int[] processBaseTages(int[] tags);

    /**
     * Final and backed by the static field, so every subclass parses class bytes with the same
     * factory.
     */
    public final MetadataReaderFactory getMetadataReaderFactory(){
        return metadataReaderFactory;
    }

    /**
     * Per-instance matcher used for the entry patterns of jar URLs.
     */
    public AntPathMatcher getAntPathMatcher() {
        return antPathMatcher;
    }


    /**
     * 关闭jar句柄
     */
    @Override
    public void closeResource() {

        // Only the jar last stored by extractClass or getJarFileClassResouces is closed here.
        JarFile jarFile = currentJarFile.get();
        if(jarFile!=null ){
            try {
                jarFile.close();
            } catch (Throwable e) {
                // A close failure is only logged; the reference is still cleared below.
                log.error("close jarResouce error :"+jarFile);
            }
        }
        // Clearing the reference makes a repeat call do nothing until another jar is opened.
        currentJarFile.set(null);
    }
}
