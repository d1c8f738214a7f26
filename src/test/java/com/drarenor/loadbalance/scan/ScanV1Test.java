/*
 * Tests the version-1 scan, using the controller, EAI, restful and standard candidates, over the
 * fixture classes. The classes are read as class files, from a jar file, and from a jar: URL of a
 * package inside that jar. The tests check which API ids come out and which are marked for
 * registration, that the controller candidate joins the context path with class and method paths,
 * and that a class file's stream is closed after reading.
 */
package com.drarenor.loadbalance.scan;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.drarenor.loadbalance.scan.candidate.ControllerApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWEAIApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWRestfulApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWStandardApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

class ScanV1Test {

    /**
     * Each call builds new candidates and a new scanner, so nothing carries over between scans.
     */
    private static Set<ApiMetadata> scan(List<DWTargetResource> resources) throws Exception {
        return new DWCommonScanner(null, Arrays.asList(new ControllerApiCandidate(new ServerProperties()),
                new DWEAIApiCandidate(), new DWRestfulApiCandidate(), new DWStandardApiCandidate()), null).scan(resources);
    }

    @Test
    void readsApisFromClassFiles() throws Exception {
        Set<ApiMetadata> apis = scan(FixtureResources.classes());

        // Only the EAI ids are marked for registration. The V1 scan does not report /stock/count,
        // which the V2 scan in ScanV2Test does find.
        assertThat(apis).extracting(ApiMetadata::getAPIid, ApiMetadata::getRegister).contains(
                tuple("/order/list", false), tuple("/order/save", false), tuple("/stock/**", false),
                tuple("order.create", true), tuple("order.created", true), tuple("versioned.run", true),
                tuple("/restful/service/fixture/Order/list", false),
                tuple("/restful/service/fixture/order/List", false),
                tuple("/restful/service/fixture/IOrderService/createOrder", false),
                tuple("/restful/standard/fixture/order/list", false)).doesNotContain(tuple("/stock/count", false));
        // No environment is given here, yet versioned.run is marked versionable.
        assertThat(apis.stream().filter(api -> api.getAPIid().equals("versioned.run")).findAny().get().getVersionAble())
                .isTrue();
    }

    @Test
    void readsApisFromAJar(@TempDir Path dir) throws Exception {
        File jar = dir.resolve("module.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("fixture/api/"));
            for (Resource resource : FixtureResources.classes().get(0).getResources()) {
                out.putNextEntry(new JarEntry("fixture/api/" + resource.getFilename()));
                // getFile works only because FixtureResources finds the classes as plain files on
                // the file system.
                out.write(Files.readAllBytes(resource.getFile().toPath()));
            }
        }

        Set<ApiMetadata> apis = scan(Collections.singletonList(
                new DWTargetResource("fixture", Collections.singletonList(new FileSystemResource(jar)))));

        assertThat(apis).extracting(ApiMetadata::getAPIid, ApiMetadata::getRegister).contains(
                tuple("order.create", true), tuple("/order/list", false),
                tuple("/restful/standard/fixture/order/list", false));

        // A package in a jar, by a jar: URL: the scan closes the jar it opened, not the shared one.
        URL packageUrl = new URL("jar:" + jar.toURI() + "!/fixture/api");
        // Opening the connection first puts the JarFile into the JDK's cache for jar: URLs, so a
        // scan through the same URL is handed this same instance.
        JarFile shared = ((JarURLConnection) packageUrl.openConnection()).getJarFile();
        assertThat(scan(Collections.singletonList(new DWTargetResource("fixture",
                Collections.singletonList(new UrlResource(packageUrl)))))).extracting(ApiMetadata::getAPIid)
                .contains("order.create", "/order/list");
        // getEntry on a closed JarFile throws IllegalStateException, so a non-null entry shows
        // that the cached jar is still open after the scan.
        assertThat(shared.getEntry("fixture/api/OrderController.class")).isNotNull();
    }

    @Test
    void joinsContextClassAndMethodPaths() throws Exception {
        ServerProperties serverProperties = new ServerProperties();
        // With the context path /app, every expected id below starts with /app.
        serverProperties.getServlet().setContextPath("/app");

        List<ApiMetadata> apis = new ControllerApiCandidate(serverProperties).resolver(Collections.singletonList(
                new DWTargetResource("fixture", Arrays.asList(new PathMatchingResourcePatternResolver()
                        .getResources("classpath*:fixture/paths/*.class")))));

        assertThat(apis).extracting(ApiMetadata::getAPIid).contains("/app/shop/items", "/app/shop", "/app/ping");
    }

    @Test
    void closesEachClassFileItReads() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        // The subclass wraps the first fixture class file so that closing its stream sets the
        // flag.
        Resource classFile = new FileSystemResource(FixtureResources.classes().get(0).getResources().get(0).getFile()) {
            @Override
            public InputStream getInputStream() throws IOException {
                return new FilterInputStream(super.getInputStream()) {
                    @Override
                    public void close() throws IOException {
                        closed.set(true);
                        super.close();
                    }
                };
            }
        };

        // The candidate's resolver is called directly, without the scanner.
        new ControllerApiCandidate(new ServerProperties())
                .resolver(Collections.singletonList(new DWTargetResource("fixture", Collections.singletonList(classFile))));

        // If the resolver left the stream open, the flag would stay false.
        assertThat(closed).isTrue();
    }
}
