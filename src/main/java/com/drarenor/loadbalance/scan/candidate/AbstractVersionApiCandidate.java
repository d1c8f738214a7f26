/*
 * Turns target resources into API metadata by loading their classes without class loading.
 * extractClass expands a resource (a class file, a jar on disk with its nested jars, or a
 * directory inside a jar) into per-class resources. resolver then reads each one's bytes, builds
 * Spring class metadata and passes it to the subclass's resolverPathRegex. Some class resources
 * are streams from an open JarFile, which is kept in currentJarFile, so closeResource must be
 * called only after those streams have been read.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.drarenor.loadbalance.scan.metadata.ApiMetadata;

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
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

public abstract class AbstractVersionApiCandidate implements VersionApiCandidate {
    private static Log log = LogFactory.getLog(AbstractVersionApiCandidate.class);
    private AntPathMatcher antPathMatcher = new AntPathMatcher();
    private MetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory();
    /**
     * Holds only the jar opened by the most recent extractClass call; another extract before
     * closeResource replaces it without closing the previous one, and the field is shared by every
     * caller of this instance.
     */
    public AtomicReference<JarFile> currentJarFile = new AtomicReference<JarFile>();

    /**
     * Returns the metadata for one class; prefix is the owning target's prefix.
     */
    public abstract List<ApiMetadata> resolverPathRegex(MetadataReader metadataReader, String prefix);

    @Override
    public List<ApiMetadata> resolver(List<DWTargetResource> targetResourceList) throws IOException {
        // Keyed by prefix plus class name, so a class found twice under the same prefix keeps only
        // the result from the last resource read.
        Map<String, List<ApiMetadata>> moduleApiMap = new HashMap<>(targetResourceList.size());
        // Targets whose prefix is null, empty or blank are skipped entirely.
        targetResourceList.stream().filter(targetResource -> StringUtils.hasText(targetResource.getPrefix()))
                .forEach(targetResource -> {
                    for (Resource resource : targetResource.getResources()) {
                        List<Resource> jarFileClassResouces = null;
                        try {
                            jarFileClassResouces = this.extractClass(resource);
                        } catch (IOException e) {
                            log.error("extractClass faile ", e);
                            // Closes any jar that was opened before the failure so it does not
                            // stay open.
                            closeResource();
                            continue;
                        }
                        for (Resource classResouce : jarFileClassResouces) {
                            MetadataReader metadataReader = null;
                            try (InputStream inputStream = classResouce.getInputStream()) {
                                byte[] bytes = IOUtils.toByteArray(inputStream);
                                // The whole class is buffered in memory because an
                                // InputStreamResource can be read only once and the metadata
                                // reader needs a resource it can open itself.
                                ByteArrayResource classbytesResource = new ByteArrayResource(bytes.clone());
                                metadataReader = getMetadataReaderFactory().getMetadataReader(classbytesResource);
                            } catch (Throwable e) {
                                log.error("getMetadataReader faile ", e);
                                continue;
                            }
                            // Example: prefix "a:" and class com.x.Foo give the key "a:com.x.Foo".
                            moduleApiMap.put(targetResource.getPrefix() + metadataReader.getClassMetadata().getClassName(),
                                    resolverPathRegex(metadataReader, targetResource.getPrefix()));
                        }
                        // Closing comes after every class of this resource has been read, because
                        // streams taken from the jar fail once it is closed.
                        closeResource();
                    }
                });

        // The per-class lists are flattened in map order, which is not the order of the targets.
        return moduleApiMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Returns an empty list for a missing resource, a directory, a file that is neither .jar nor
     * .class, or a URL whose protocol is neither file nor jar.
     */
    public List<Resource> extractClass(Resource resource) throws IOException {
        List<Resource> classResouceList = new ArrayList<>();
        if (resource.exists() && resource.getURL().getProtocol().equals("file") && !resource.getFile().isDirectory()) {
            log.debug("file resource :" + resource + " to extractClass class is " + resource.getClass() + " ");
            if (resource.getFilename().endsWith(".jar")) {
                log.debug("jar resource :" + resource + " to extractClass ");

                List<Resource> jarFileClassResouces = getJarFileClassResouces(resource);
                log.debug("jar resource :" + resource + "extractClass length: " + jarFileClassResouces.size());
                return jarFileClassResouces;
            } else if (resource.getFilename().endsWith(".class")) {
                classResouceList.add(resource);
            }
        } else if (resource.exists() && resource.getURL().getProtocol().equals("jar")) {
            log.debug("inner jar resource :" + resource + " to extractClass ");
            JarURLConnection jarUrlConnection = (JarURLConnection) resource.getURL()
                    .openConnection();
            // A jar of its own, not the shared cached one, since closeResource closes it.
            jarUrlConnection.setUseCaches(false);
            String entryName = jarUrlConnection.getEntryName();
            JarFile jarFile = jarUrlConnection.getJarFile();
            currentJarFile.set(jarFile);
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                if (this.getAntPathMatcher().match(entryName + "/**/*.class", jarEntry.getName())) {
                    // These streams stay tied to the open jar, which is released later by
                    // closeResource.
                    classResouceList.add(new InputStreamResource(jarFile.getInputStream(jarEntry)));
                }
            }
            log.debug("inner resource :" + resource + "extractClass length: " + classResouceList.size());
        }
        log.debug("resource :" + resource + " getclassLength:" + classResouceList.size());
        return classResouceList;
    }

    /**
     * Reads a jar on disk: its own class entries stay as streams on the open JarFile, while
     * classes inside nested jars are copied into memory by readStream.
     */
    private List<Resource> getJarFileClassResouces(Resource jarResource) throws IOException {
        List<Resource> classResourceList = new ArrayList<>();
        JarFile jarFile = new JarFile(jarResource.getFile());
        currentJarFile.set(jarFile);
        final Enumeration<JarEntry> entries = jarFile.entries();

        while (entries.hasMoreElements()) {
            final JarEntry jarEntry = entries.nextElement();
            // A nested jar cannot be opened as a JarFile, so it is read sequentially from the
            // outer jar's stream.
            if (jarEntry.getName().endsWith(".jar")) {
                readStream(jarFile.getInputStream(jarEntry), classResourceList);
            }
            if (jarEntry.getName().endsWith(".class")) {
                classResourceList.add(new InputStreamResource(jarFile.getInputStream(jarEntry)));
            }
        }
        return classResourceList;
    }

    /**
     * Copies the current zip entry. ZipInputStream returns -1 at the end of each entry, so reading
     * stops at the entry boundary. With a known size of 10000 the chunks are 4096, 4096 and 1808
     * bytes. A size of -1 means the size is not stored in the entry header, and the entry is then
     * copied one byte at a time.
     */
    private static byte[] copyStream(InputStream in, ZipEntry entry)
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        long size = entry.getSize();
        if (size > -1) {
            byte[] buffer = new byte[4096];
            int n = 0;
            long count = 0;
            while (-1 != (n = in.read(buffer)) && count < size) {
                baos.write(buffer, 0, n);
                count += n;
            }
        } else {
            int b;
            while ((b = in.read()) != -1) {
                baos.write(b);
            }
        }
        baos.close();
        return baos.toByteArray();
    }

    /**
     * Walks a zip stream entry by entry, appending in-memory class resources and recursing into
     * jars nested at any depth.
     */
    private List<Resource> readStream(InputStream jarFileInputStream, List<Resource> resourceList)
            throws IOException {
        ZipInputStream jarInputStream = new ZipInputStream(jarFileInputStream);
        ZipEntry jarEntry = null;

        while (true) {
            // a broken nested archive ends the scan of this stream
            try {
                if ((jarEntry = jarInputStream.getNextEntry()) == null) {
                    break;
                }
            } catch (Throwable th) {
                break;
            }
            if (jarEntry.getName().endsWith(".class")) {
                // An entry whose copy fails is skipped; the rest of the stream is still read.
                byte[] byteArray = new byte[0];
                try {
                    byteArray = copyStream(jarInputStream, jarEntry);
                } catch (IOException e) {
                    continue;
                }
                InputStreamResource inputStreamSource = new InputStreamResource(
                        new ByteArrayInputStream(byteArray));
                resourceList.add(inputStreamSource);
            } else if (jarEntry.getName().endsWith(".jar")) {
                byte[] byteArray = new byte[0];
                try {
                    byteArray = copyStream(jarInputStream, jarEntry);
                } catch (IOException e) {
                    continue;
                }

                // The nested jar is handled from its copied bytes, so its entries never share a
                // stream with the outer archive.
                readStream(new ByteArrayInputStream(byteArray), resourceList);
            }
        }
        // Closing a ZipInputStream also closes the stream it wraps, which here is an entry stream
        // of the outer jar or an in-memory array.
        jarInputStream.close();
        return resourceList;
    }

    /**
     * Final so that all subclasses share this caching factory, which keeps one metadata entry per
     * resource it reads.
     */
    public final MetadataReaderFactory getMetadataReaderFactory() {
        return this.metadataReaderFactory;
    }

    public AntPathMatcher getAntPathMatcher() {
        return this.antPathMatcher;
    }

    /**
     * Can be called more than once: the reference is cleared, so a second call does nothing, and a
     * close error is logged rather than thrown.
     */
    @Override
    public void closeResource() {
        JarFile jarFile = currentJarFile.get();
        if (jarFile != null) {
            try {
                jarFile.close();
            } catch (Throwable e) {
                log.error("close jarResouce error :" + jarFile);
            }
        }
        currentJarFile.set(null);

    }
}
